package zalnebex.com.alarmtimer.element;

import android.graphics.Rect;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One calendar day. No serialVersionUID is declared, so adding or removing a field changes the
 * serialized form.
 */
public class DayData implements Serializable, Cloneable {

    public long mId = -1;

    // アラームID
    public long mAlarmId = -1;

    // 日付表示
    public boolean mIsDateDisplay = true;

    // 対象年月日
    public Calendar mCalendar;

    // 週No
    public int mWeekNumber;

    // 曜日No
    public int mDayNumber;

    // 日付の文字表示X値
    public float mDayTextX;

    // 日付の文字表示Y値
    public float mDayTextY;

    // 選択時点矩形保持. Worked out again on each draw, and left out when serialized, as Rect is not
    // Serializable.
    public transient Rect mSelectDayRect;

    public DayData() {}

    @Override
    public Object clone() {
        Object obj = null;
        try {
            // Shallow copy. mCalendar and mSelectDayRect stay shared, so moving the copy's date or
            // rect also changes the original.
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        return obj;
    }
}
