/*
 * Bundles the alarm app's shared helpers: themed dialogs, conversions between clock strings,
 * weekday bit masks, millisecond counts and display text, list sorting, tone playback, repeating
 * timers, and notification channels and permissions. An instance holds state that several methods
 * share. One MediaPlayer serves playMusic, stopMusic, setVolume and the ringtone dialog. The
 * location dialog's views and result are updated by GPS and geocoder callbacks until dismissal
 * clears them. There is also the week mask being edited, and maps of timers keyed by the index
 * startTimer returns. Most dialogs read the theme index from AlarmSharedPreferences, pick colors
 * and drawables from typed arrays by that index, and report back through the small listener
 * interfaces declared here.
 */
package zalnebex.com.alarmtimer.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ForegroundInfo;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import zalnebex.com.alarmtimer.AlarmActivity;
import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.AlarmElement;
import zalnebex.com.alarmtimer.element.ChoiceItem;
import zalnebex.com.alarmtimer.element.DayData;
import zalnebex.com.alarmtimer.element.LatLng;
import zalnebex.com.alarmtimer.element.MusicElement;
import zalnebex.com.alarmtimer.fragment.MiniCalendarlDialogFragment;
import zalnebex.com.alarmtimer.service.TimerService;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;
import zalnebex.com.alarmtimer.widget.MultiChoiceAdapter;
import zalnebex.com.alarmtimer.widget.SingleChoiceAdapter;
import zalnebex.com.alarmtimer.widget.StyleAdapter;

import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_PATH;
import static zalnebex.com.alarmtimer.util.AlarmCode.EDIT_DIALOG_ALARM_CLOCK;
import static zalnebex.com.alarmtimer.util.AlarmCode.EDIT_DIALOG_MESSAGE;
import static zalnebex.com.alarmtimer.util.AlarmCode.EDIT_DIALOG_RINGTONE_TIME;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_TIMER;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_ID;
import static zalnebex.com.alarmtimer.util.AlarmCode.PERMISSION_REQUEST_CODE_LOCATION;
import static zalnebex.com.alarmtimer.util.AlarmCode.PERMISSION_REQUEST_CODE_POST_NOTIFICATIONS;
import static zalnebex.com.alarmtimer.util.AlarmCode.PERMISSION_REQUEST_CODE_STORAGE;
import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_MONTH;
import static zalnebex.com.alarmtimer.util.AlarmCode.REQUEST_TIMER_LIST;
import static zalnebex.com.alarmtimer.util.AlarmCode.SONG_ORDER_ARTIST;
import static zalnebex.com.alarmtimer.util.AlarmCode.SONG_ORDER_NAME;
import static zalnebex.com.alarmtimer.util.AlarmCode.TIMER_PATH;

public class CommUtil {
    private final String TAG = CommUtil.class.getName();
    private final boolean DBG = false;
    private final boolean VDBG = false;
    private Context mContext;
    /**
     * Location source for the location dialog, created once per instance; the dialog's start
     * button calls startGPS on it, and its cancel button, OK, Cancel and dismiss paths each call
     * cancelGPS.
     */
    private GpsLocation mGpsLoction;
    /**
     * Button layouts understood by createDialog; TYPE_DIALOG_OK_CANCEL_OTHER has no case of its
     * own and reaches the default branch, which adds negative, positive and neutral buttons.
     */
    public static final int TYPE_DIALOG_OK_CANCEL = 1;
    public static final int TYPE_DIALOG_OK = 2;
    public static final int TYPE_DIALOG_CANCEL = 3;
    public static final int TYPE_DIALOG_OK_CANCEL_OTHER = 4;
    /**
     * Working copy of what the location dialog will report: seeded from the arguments, overwritten
     * by a geocoded fix, and completed with the typed label and range when OK is pressed.
     */
    private class GpsResult {
        double mLongitude;
        double mLatitude;
        String mAddress;
        String mLabel;
        int mRange;
    }
    /**
     * Non-null only while a location dialog is open; the async geocoder result and
     * locationDialogGpsCancel both return early when it is null.
     */
    private GpsResult mGpsResult;
    /**
     * Address text view of the latest location dialog; unlike the progress bar and the two
     * buttons, it is not cleared on dismiss.
     */
    private TextView mRingtoneLocation;
    /**
     * Single player shared by every playback call, so starting a new tone replaces the one already
     * playing.
     */
    private MediaPlayer mPlayer;
    /**
     * Index last tapped in the ringtone dialog; read when OK is pressed.
     */
    private int mCheckPosition = 0;
    /**
     * The four maps share keys: each index from startTimer maps to its Timer, its TimerTask, a
     * main-thread Handler and, after the first tick, the Runnable that handler was given. The
     * TimerTask writes mRunnable on the timer's background thread while the stop methods read and
     * clear the maps from the caller's thread.
     */
    private ConcurrentHashMap<Integer, Timer> mTimer = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, TimerTask> mTimerTask = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, Handler> mHandler = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, Runnable> mRunnable = new ConcurrentHashMap<>();
    /**
     * Next key to hand out; it grows by one per startTimer call and goes back to 0 only when
     * stopTimer() clears every stored timer.
     */
    private int mTimerIndex = 0;

    /**
     * Views of the open location dialog; set when it is built and cleared on dismiss so late
     * callbacks can tell it has closed.
     */
    private ProgressBar mProgressBar;
    private ImageView mGpsCancelBtn;
    private View mGpsStartBtn;
    /**
     * Hour, minute and second pickers of the number clock dialog; the OK handler reads them from
     * this field, so a second dialog opened before the first closes takes them over.
     */
    private NumberPicker[] mNumberPicker = new NumberPicker[3];
    /**
     * Week bit mask being edited in createWeekChoiceDialog: bit 0x01 is the first list row and
     * 0x40 the seventh.
     */
    private int mValueWeek;
    /**
     * Creates one GpsLocation and one MediaPlayer that live as long as this instance.
     */
    public CommUtil(Context context) {
        mContext = context;
        mGpsLoction = new GpsLocation(mContext);
        mPlayer = new MediaPlayer();
    }

    /**
     * Splits an hours:minutes:seconds string into three ints; a null string gives null. The split
     * and the indexing run outside the try, so a string with fewer than three colon-separated
     * parts throws. A part that fails to parse stops the parsing and leaves it and later parts at
     * 0: "07:30:x" gives {7, 30, 0}.
     */
    public static int[] convertClockTime(String time) {
        if (time == null) {
            return null;
        }
        String[] timeSplit = time.split(":");
        String strHour = timeSplit[0];
        String strMinute = timeSplit[1];
        String strSecond = timeSplit[2];
        int[] mTime = new int[]{0, 0, 0};
        try {
            mTime[0] = Integer.valueOf(strHour);
            mTime[1] = Integer.valueOf(strMinute);
            mTime[2] = Integer.valueOf(strSecond);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mTime;
    }

    /**
     * Places the clock time on today's date and returns true only when it is strictly later than
     * now. Milliseconds are cleared on both sides, so with now at 08:00:00.700 the clock
     * "08:00:00" counts as equal and gives false, while "08:00:01" gives true.
     */
    public boolean isToday(String clock) {
        Calendar cal = Calendar.getInstance();
        cal.clear(Calendar.MILLISECOND);
        int[] timeSplit = convertClockTime(clock);
        Calendar clockCal = Calendar.getInstance();
        clockCal.set(Calendar.HOUR_OF_DAY, timeSplit[0]);
        clockCal.set(Calendar.MINUTE, timeSplit[1]);
        clockCal.set(Calendar.SECOND, timeSplit[2]);
        clockCal.clear(Calendar.MILLISECOND);

        if (clockCal.getTimeInMillis() > cal.getTimeInMillis()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns a weekday bit mask into a comma-separated list of day names, from bit 0x01 for Sunday
     * to 0x40 for Saturday. Any value of 0x7f or more, including the mask with all seven bits set,
     * gives null, and 0 gives an empty string. For 0x05 the loop finds 0x01 and 0x04 and returns
     * the Sunday and Tuesday names joined by ", ".
     */
    public String convertWeek(int week) {
        if (week >= 0x7f) {
            return null;
        }
        StringBuilder str = new StringBuilder();
        int mask = 0x01;
        // week & mask is either 0 or the single bit being tested, so each pass matches at most one
        // case.
        for (int mWeek = 0; mWeek < 7; mWeek++) {
            String addText = null;
            switch (week & mask) {
                case 0x01:
                    addText = mContext.getString(R.string.week_sunday);
                    break;
                case 0x02:
                    addText = mContext.getString(R.string.week_monday);
                    break;
                case 0x04:
                    addText = mContext.getString(R.string.week_tuesday);
                    break;
                case 0x08:
                    addText = mContext.getString(R.string.week_wednesday);
                    break;
                case 0x10:
                    addText = mContext.getString(R.string.week_thursday);
                    break;
                case 0x20:
                    addText = mContext.getString(R.string.week_friday);
                    break;
                case 0x40:
                    addText = mContext.getString(R.string.week_saturday);
                    break;
                default:
                    break;
            }
            if (addText != null) {
                if (str.length() > 0) {
                    str.append(", ");
                }
                str.append(addText);
            }

            mask = mask << 1;
        }
        return str.toString();
    }

    /**
     * Formats each date's calendar and joins the results with ", ". Month repeats use the day-only
     * pattern and every other type uses the month-and-day pattern; both patterns come from string
     * resources and use the default locale. A null or empty list gives null.
     */
    public String convertDates(int type, ArrayList<DayData> mDate) {
        if (mDate == null || mDate.size() == 0) {
            return null;
        }
        SimpleDateFormat sdf;
        if (type == REPEATE_TYPE_MONTH) {
            sdf = new SimpleDateFormat(mContext.getString(R.string.format_day_1));
        } else {
            sdf = new SimpleDateFormat(mContext.getString(R.string.format_month_day_1));
        }

        StringBuilder mDates = new StringBuilder();
        for (int index = 0; index < mDate.size(); index++) {
            String str = sdf.format(mDate.get(index).mCalendar.getTime());
            if (index == 0) {
                mDates.append(str);
            } else {
                mDates.append(", ").append(str);
            }
        }
        return mDates.toString();
    }

    /**
     * Returns the dates on which the alarm time still lies ahead. Each calendar is cloned before
     * the clock time is applied, so the stored DayData objects keep their own times, and the
     * returned list holds those same objects. A null or empty date list gives null; if every date
     * has passed, the result is an empty list.
     */
    public ArrayList<DayData> getTodayAfterDates(AlarmElement mElement) {
        if (mElement.mDateList == null || mElement.mDateList.size() == 0) {
            return null;
        }
        Calendar now = Calendar.getInstance();
        now.clear(Calendar.MILLISECOND);
        int[] timeSplit = convertClockTime(mElement.mAlarmClock);
        ArrayList<DayData> mList = new ArrayList<>();
        for (int index = 0; index < mElement.mDateList.size(); index++) {
            Calendar cal = (Calendar) mElement.mDateList.get(index).mCalendar.clone();
            cal.set(Calendar.HOUR_OF_DAY, timeSplit[0]);
            cal.set(Calendar.MINUTE, timeSplit[1]);
            cal.set(Calendar.SECOND, timeSplit[2]);
            cal.clear(Calendar.MILLISECOND);
            // Strictly later only: as in isToday, a date whose alarm second equals the current
            // second is dropped.
            if (cal.getTimeInMillis() > now.getTimeInMillis()) {
                mList.add(mElement.mDateList.get(index));
            }
        }
        return mList;
    }

    /**
     * Shows three wheels, hours 0–23 and minutes and seconds 0–59, preset from time[0], time[1]
     * and time[2]. OK passes the three wheel values to the listener and closes; Cancel or a tap
     * outside just closes.
     */
    public void createNumberClockDialog(int time[], onTimePickerListener listener) {
        int mTheme = new AlarmSharedPreferences(mContext).getColorNumber();
        final View dialog = LayoutInflater.from(mContext).inflate(R.layout.dialog_number_clock, null);
        AlertDialog.Builder dialog_list = new AlertDialog.Builder(mContext);
        dialog_list.setView(dialog);
        final Dialog mDialog = dialog_list.create();
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
        // With the decor background transparent, the visible background is the themed drawable set
        // on number_clock_root below.
        mDialog.getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));

        // The theme index picks one entry from each typed array; the second argument of getColor
        // or getResourceId is the fallback when that entry holds no value.
        int colorAccent = mContext.getResources().obtainTypedArray(R.array.colorAccent).getColor(mTheme, mContext.getColor(R.color.colorPrimary1));
        int colorAccent2 = mContext.getResources().obtainTypedArray(R.array.colorAccent2).getColor(mTheme, mContext.getColor(R.color.colorAccent1));
        int numberImg = mContext.getResources().obtainTypedArray(R.array.number_picture).getResourceId(mTheme, R.drawable.btn_back_new_1);
        int btnImg = mContext.getResources().obtainTypedArray(R.array.item_ripple_underLine).getResourceId(mTheme, R.drawable.item_ripple_new_1);
        int backImg = mContext.getResources().obtainTypedArray(R.array.ic_style_background).getResourceId(mTheme, R.drawable.btn_back_1);

        dialog.findViewById(R.id.number_clock_root).setBackgroundResource(backImg);
        ((TextView)dialog.findViewById(R.id.number_clock_title)).setTextColor(colorAccent2);
        mNumberPicker[0] = (NumberPicker) dialog.findViewById(R.id.time_number_1);
        mNumberPicker[1] = (NumberPicker) dialog.findViewById(R.id.time_number_2);
        mNumberPicker[2] = (NumberPicker) dialog.findViewById(R.id.time_number_3);

        TextView[] title = new TextView[3];
        title[0] = (TextView) dialog.findViewById(R.id.time_text_1);
        title[1] = (TextView) dialog.findViewById(R.id.time_text_2);
        title[2] = (TextView) dialog.findViewById(R.id.time_text_3);
        // Only the first caption is replaced here; the other two keep the text from the layout.
        title[0].setText(R.string.number_picker_title_12);

        ((ConstraintLayout)dialog.findViewById(R.id.number_picture_view)).setBackgroundResource(btnImg);
        // The first picker is hours and keeps 23 as its maximum; from the second picker on, the
        // loop raises the limit to 59.
        int maxValue = 23;
        for (int index = 0; index < mNumberPicker.length; index++) {
            if (index != 0) maxValue = 59;
            mNumberPicker[index].setMinValue(0);
            mNumberPicker[index].setMaxValue(maxValue);
            mNumberPicker[index].setWrapSelectorWheel(true);
            mNumberPicker[index].setValue(time[index]);
            mNumberPicker[index].setTextSize(mContext.getResources().getDimension(R.dimen.number_picker_text_size_1));
            mNumberPicker[index].setTextColor(colorAccent);
            mNumberPicker[index].setBackgroundResource(numberImg);
            // Pads every shown value to two digits, so 7 appears as 07.
            mNumberPicker[index].setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format("%02d", value);
                }
            });
            title[index].setTextColor(colorAccent2);
        }
        TextView okBtn = (TextView) dialog.findViewById(R.id.number_clock_number_yes);
        TextView noBtn = (TextView) dialog.findViewById(R.id.number_clock_number_no);
        int btnEnabled = mContext.getResources().obtainTypedArray(R.array.btn_ripple_enable_1).getResourceId(mTheme, R.drawable.btn_ripple_new_1);

        okBtn.setTextColor(colorAccent);
        noBtn.setTextColor(colorAccent);
        okBtn.setBackgroundResource(btnEnabled);
        noBtn.setBackgroundResource(btnEnabled);
        // The pickers are read at click time, so the listener gets whatever the wheels show when
        // OK is tapped.
        okBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTimeSet(mNumberPicker[0].getValue(), mNumberPicker[1].getValue(), mNumberPicker[2].getValue());
            }
            mDialog.dismiss();
        });
        noBtn.setOnClickListener(v -> {
            mDialog.dismiss();
        });
    }

    /**
     * Builds an input dialog whose contents depend on mode. The ringtone-time mode works in
     * seconds and shows minutes when the value divides evenly by 60. The message mode edits free
     * text taken from top, and the alarm-clock mode shows value1:value2 as a clock and edits
     * value3. Any other mode edits value1 with the given unit. OK passes the raw text and the
     * checked radio button id, which is -1 when no button is checked, so callers parse the text
     * themselves.
     */
    public void createEditDailog(int mode, int title, int unit, int value1, int value2, int value3, String top, onEditListener mListener) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View view = inflater.inflate(R.layout.dialog_edit, null);
        AlertDialog.Builder dialog_list = new AlertDialog.Builder(mContext);
        TextView title_text = view.findViewById(R.id.dialog_edit_title);
        title_text.setText(mContext.getString(title));
        TextView unit_text = view.findViewById(R.id.dialog_unit);
        TextView time_text = view.findViewById(R.id.dialog_clock_time);
        EditText edit_text = view.findViewById(R.id.dialog_edit_text);

        RadioGroup mRadioGroup = view.findViewById(R.id.dialog_time_choice);
        RadioButton mMinuteBtn = null;
        RadioButton mSecondBtn = null;

        // default comes first in the source, but Java still matches every case label before it, so
        // only modes outside the three named ones take this branch.
        switch (mode) {
            default:
                time_text.setVisibility(View.GONE);
                // Zero or a negative value leaves the field empty instead of showing 0.
                if (value1 <= 0) {
                    edit_text.setText(null);
                } else {
                    edit_text.setText(String.valueOf(value1));
                }
                edit_text.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
                unit_text.setText(mContext.getString(unit));
                break;
            case EDIT_DIALOG_RINGTONE_TIME:
                time_text.setVisibility(View.GONE);
                mRadioGroup.setVisibility(View.VISIBLE);
                mMinuteBtn = view.findViewById(R.id.dialog_radio_minute);
                mSecondBtn = view.findViewById(R.id.dialog_radio_second);
                // These listeners only change the unit label; the number in the field is not
                // converted, so the caller tells minutes from seconds by the radio id passed to
                // onComplete.
                mMinuteBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            unit_text.setText(R.string.dialog_unit_minute);
                        }
                    }
                });
                mSecondBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            unit_text.setText(R.string.dialog_unit_second);
                        }
                    }
                });
                // Seconds are shown as minutes when they divide evenly: 120 checks Minute and
                // shows 2, while 90 checks Second and shows 90. A value of 0 also divides evenly
                // and shows as 0 minutes.
                int value = value1;
                if (value % 60 == 0) {
                    mMinuteBtn.setChecked(true);
                    unit_text.setText(R.string.dialog_unit_minute);
                    value = value / 60;
                } else {
                    mSecondBtn.setChecked(true);
                    unit_text.setText(R.string.dialog_unit_second);
                }
                edit_text.setText(String.valueOf(value));
                edit_text.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
                break;
            case EDIT_DIALOG_MESSAGE:
                time_text.setVisibility(View.GONE);
                unit_text.setVisibility(View.GONE);
                // setFilters replaces any filters the layout declared, so the message text gets no
                // practical length limit.
                edit_text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Integer.MAX_VALUE) });
                edit_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_3));
                edit_text.setText(top);
                edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case EDIT_DIALOG_ALARM_CLOCK:
                // format_hour_minute_2 is filled with value1 and value2 as hour and minute; only
                // value3 is editable.
                time_text.setText(mContext.getString(R.string.format_hour_minute_2, value1, value2));
                edit_text.setText(String.valueOf(value3));
                edit_text.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
                unit_text.setText(mContext.getString(unit));
                break;
        }
        // The text and radio id are read when OK is pressed; the AlertDialog closes itself after
        // the button handler returns.
        dialog_list.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String str = edit_text.getText().toString();
                if (mListener != null) {
                    mListener.onComplete(str, mRadioGroup.getCheckedRadioButtonId());
                }
            }
        });
        dialog_list.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        dialog_list.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialog_list.setView(view);
        AlertDialog dialog = dialog_list.create();
        int mTheme = new AlarmSharedPreferences(mContext).getColorNumber();
        int colorAccent = mContext.getResources().obtainTypedArray(R.array.colorAccent).getColor(mTheme, mContext.getColor(R.color.colorPrimary1));
        int colorAccent2 = mContext.getResources().obtainTypedArray(R.array.colorAccent2).getColor(mTheme, mContext.getColor(R.color.colorPrimary2));

        // The decor gets colorAccent as its background and the texts get colorAccent2; the radio
        // buttons were looked up only in ringtone-time mode, hence the null check.
        dialog.getWindow().getDecorView().setBackgroundColor (colorAccent);
        title_text.setTextColor(colorAccent2);
        unit_text.setTextColor(colorAccent2);
        time_text.setTextColor(colorAccent2);
        if (mMinuteBtn != null && mSecondBtn != null) {
            mMinuteBtn.setTextColor(colorAccent2);
            mSecondBtn.setTextColor(colorAccent2);
        }
        edit_text.setTextColor(colorAccent2);

        // Touching outside does not close this dialog, so input is dropped only through Cancel or
        // Back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Opens the location picker with the current address, label, range and coordinates. The start
     * button begins a GPS search, and a successful fix is turned into an address on a background
     * thread and stored in mGpsResult. OK stops GPS, takes the label and range from the fields and
     * reports all five values. Its views and result live in fields of this instance, so only the
     * latest location dialog is tracked.
     */
    public void createLocationDialog(String address, String label, int range, double longitude, double latitude, onRingToneLocationListener mListener) {
        // A fresh result object per dialog keeps an earlier dialog's geocoded address out of this
        // one.
        mGpsResult = new GpsResult();
        mGpsResult.mAddress = address;
        mGpsResult.mLabel = label;
        mGpsResult.mRange = range;
        mGpsResult.mLongitude = longitude;
        mGpsResult.mLatitude = latitude;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View view = inflater.inflate(R.layout.dialog_location, null);
        AlertDialog.Builder dialog_list = new AlertDialog.Builder(mContext);
        final TextView text = view.findViewById(R.id.dialog_description);
        ImageView mImage = view.findViewById(R.id.dialog_more_less_btn);
        // Tapping the title toggles the description between shown and hidden and swaps the
        // more/less icon to match.
        view.findViewById(R.id.dialog_title_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (text.getVisibility() == View.GONE) {
                    text.setVisibility(View.VISIBLE);
                    mImage.setImageResource(R.drawable.ic_less);
                } else {
                    text.setVisibility(View.GONE);
                    mImage.setImageResource(R.drawable.ic_more);
                }
            }
        });

        mRingtoneLocation = view.findViewById(R.id.dialog_address_text);
        // With no address the view shows a centred hint; with one it shows the address vertically
        // centred. The GPS callbacks and locationDialogGpsCancel reuse these same two looks.
        if (address == null || address.isEmpty()) {
            mRingtoneLocation.setText(R.string.hint_location_get);
            mRingtoneLocation.setGravity(Gravity.CENTER);
            mRingtoneLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_4));
        } else {
            mRingtoneLocation.setText(address);
            mRingtoneLocation.setGravity(Gravity.CENTER_VERTICAL);
            mRingtoneLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_2));
        }

        mProgressBar = view.findViewById(R.id.dialog_progress);
        mGpsCancelBtn = view.findViewById(R.id.dialog_gps_cancel);
        mGpsStartBtn = view.findViewById(R.id.dialog_gps_btn);
        // Disables itself while a search runs so startGPS is not called twice; the location
        // callback enables it again whatever the outcome.
        mGpsStartBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mGpsStartBtn.setEnabled(false);
                mGpsLoction.startGPS();
                mProgressBar.setVisibility(View.VISIBLE);
                mGpsCancelBtn.setVisibility(View.VISIBLE);
                mRingtoneLocation.setText(R.string.hint_location_searching);
                mRingtoneLocation.setGravity(Gravity.CENTER);
                mRingtoneLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_4));
            }
        });
        mGpsCancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                locationDialogGpsCancel();
            }
        });
        // Replaces any listener an earlier dialog set on the shared GpsLocation. A failed fix goes
        // through locationDialogGpsCancel, which restores the previous address or the hint.
        mGpsLoction.setLocationListener(new GpsLocation.LocationListener() {
            @Override
            public void onLocationChanged(Location location, int error) {
                mGpsStartBtn.setEnabled(true);
                if (error == GpsLocation.REASON_SUCCESS) {
                    // The geocoder lookup runs in doInBackground, off the main thread, and
                    // onPostExecute then updates the views on the main thread.
                    new AsyncTask<Void, Void, Address>() {

                        @Override
                        protected Address doInBackground(Void... voids) {
                            Locale locale = Locale.getDefault();
                            Geocoder geocoder = new Geocoder(mContext, locale);

                            List<Address> list = null;

                            try {
                                // Asks for at most one address; an exception and an empty list
                                // both end as a null result, which onPostExecute reports with a
                                // toast.
                                list = geocoder.getFromLocation(
                                        location.getLatitude(),
                                        location.getLongitude(), 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                            if (list != null && list.size() > 0) {
                                Address address = list.get(0);
                                return address;
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Address aVoid) {
                            // A dialog closed meanwhile has let go of its views and result.
                            if (mGpsResult == null) return;
                            // Spinner and cancel button are hidden whatever the lookup returned.
                            mGpsCancelBtn.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.GONE);
                            // Only a resolved address replaces the stored values, so the reported
                            // longitude and latitude are those of the geocoded address, not of the
                            // raw fix.
                            if (aVoid != null) {
                                String mAddress = getAddressLine(aVoid);
                                mGpsResult.mAddress = mAddress;
                                mGpsResult.mLongitude = aVoid.getLongitude();
                                mGpsResult.mLatitude = aVoid.getLatitude();

                                mRingtoneLocation.setText(mAddress);
                                mRingtoneLocation.setGravity(Gravity.CENTER_VERTICAL);
                                mRingtoneLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_2));
                                mRingtoneLocation.setTextColor(mContext.getColor(android.R.color.white));
                            } else {
                                String msg = mContext.getString(R.string.message_err_change_address);
                                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute();
                } else {
                    locationDialogGpsCancel();
                }
            }
        });

        final EditText edit_text_1 = view.findViewById(R.id.dialog_edit_text_1);
        edit_text_1.setText(label);
        final EditText edit_text_2 = view.findViewById(R.id.dialog_edit_text_2);
        // A range of 0 or less leaves the field empty.
        if (range > 0) {
            edit_text_2.setText(String.valueOf(range));
        }

        dialog_list.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // GPS is stopped here and again by the dismiss listener that follows.
                mGpsLoction.cancelGPS();
                if (mListener != null) {
                    mGpsResult.mLabel = edit_text_1.getText().toString();
                    // An empty or non-numeric range makes Integer.valueOf throw and is reported as
                    // 0.
                    try {
                        mGpsResult.mRange = Integer.valueOf(edit_text_2.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        mGpsResult.mRange = 0;
                    }
                    // With a null listener nothing is reported and the typed label and range are
                    // discarded.
                    mListener.onComplete(mGpsResult.mAddress, mGpsResult.mLabel, mGpsResult.mRange, mGpsResult.mLongitude, mGpsResult.mLatitude);
                }
            }
        });

        dialog_list.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mGpsLoction.cancelGPS();
            }
        });

        dialog_list.setView(view);
        AlertDialog dialog = dialog_list.create();
        // Back still closes the dialog; only outside touches are blocked.
        dialog.setCanceledOnTouchOutside(false);
        // Clearing these fields on dismiss makes locationDialogGpsCancel and a late geocoder result
        // do nothing once the dialog has closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mGpsLoction.cancelGPS();
                mGpsResult = null;
                mGpsStartBtn = null;
                mGpsCancelBtn = null;
                mProgressBar = null;
            }
        });
        dialog.show();
    }

    /**
     * Stops the GPS search and returns the dialog to its idle look: start button enabled, spinner
     * and cancel button hidden, and the stored address or the hint shown again. An address keeps
     * its earlier gravity here; only text and size are reset.
     */
    public void locationDialogGpsCancel() {
        if (mGpsLoction == null || mGpsResult == null || mGpsStartBtn == null
                 || mGpsCancelBtn == null || mProgressBar == null || mRingtoneLocation == null) {
            return;
        }
        mGpsLoction.cancelGPS();
        mGpsStartBtn.setEnabled(true);
        mGpsCancelBtn.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        if (mGpsResult.mAddress == null || mGpsResult.mAddress.isEmpty()) {
            mRingtoneLocation.setText(R.string.hint_location_get);
            mRingtoneLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_4));
        } else {
            mRingtoneLocation.setText(mGpsResult.mAddress);
            mRingtoneLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_2));
        }
    }
    /**
     * A tap previews the tone 500 ms later, if the dialog is still open. OK reports mCheckPosition,
     * the last tapped index, which starts at selectItem. Closing the dialog in any way stops
     * playback.
     */
    public Dialog createRingtoneChoiceDialog(int title, ArrayList<MusicElement> mList, int selectItem, onChoiceListener mListener) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View view = inflater.inflate(R.layout.dialog_choice_ringtone, null);
        TextView titles = view.findViewById(R.id.list_title);
        titles.setText(title);
        androidx.appcompat.app.AlertDialog.Builder dialog_list = new androidx.appcompat.app.AlertDialog.Builder(mContext);
        dialog_list.setView(view);
        final Dialog dialog = dialog_list.create();
        ListView listView = view.findViewById(R.id.list_view);

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(mContext);
        mCheckPosition = selectItem;
        ArrayList<ChoiceItem> mItems = new ArrayList<>();
        // Only titles go into the list; the MusicElement list is kept for the preview, which looks
        // the tapped index up in it again.
        for (int index = 0; index < mList.size(); index++) {
            ChoiceItem item = new ChoiceItem();
            item.mName = mList.get(index).mTitle;
            if (index == selectItem) {
                item.mSelected = true;
            } else {
                item.mSelected = false;
            }
            mItems.add(item);
        }
        adapter.setLists(mItems);
        listView.setAdapter(adapter);

        int mTheme = new AlarmSharedPreferences(mContext).getColorNumber();
        int colorAccent = mContext.getResources().obtainTypedArray(R.array.colorAccent).getColor(mTheme, mContext.getColor(R.color.colorPrimary1));
        int colorAccent2 = mContext.getResources().obtainTypedArray(R.array.colorAccent2).getColor(mTheme, mContext.getColor(R.color.colorPrimary2));

        // Window and title colors follow the theme; the title reverses the two accents,
        // colorAccent text on a colorAccent2 background.
        dialog.getWindow().getDecorView().setBackgroundColor (colorAccent);
        titles.setTextColor(colorAccent);
        titles.setBackgroundColor(colorAccent2);

        adapter.setOnClickListener(new SingleChoiceAdapter.OnClickListener() {
            @Override
            public void onItemClick(View v, ChoiceItem mItem, int index1) {
                adapter.setSelected(index1);
                adapter.notifyDataSetChanged();
                mCheckPosition = index1;
                // Each tap posts its own delayed preview; playMusic stops and resets the shared
                // player first, so quick taps end with only the last tapped tone playing.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!dialog.isShowing()) return;
                        MusicElement element = mList.get(index1);
                        // Previews play at full volume, without looping and without an end
                        // listener.
                        playMusic(element.mUri, 1.0f, false, null);
                    }
                }, 500);
            }
        });
        TextView btn1 = view.findViewById(R.id.dialog_btn_ok);
        TextView btn2 = view.findViewById(R.id.dialog_btn_cancel);
        btn1.setTextColor(colorAccent2);
        btn2.setTextColor(colorAccent2);

        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onComplete(mCheckPosition);
                }
                mPlayer.stop();
                dialog.dismiss();
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.stop();
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                mPlayer.stop();
            }
        });

        dialog.show();
        return dialog;
    }
    /**
     * Shows a list with one row preselected. A tap marks the row and, 500 ms later, reports its
     * index and closes, so the user briefly sees the choice. There is no OK button; a tap outside
     * closes without reporting. Each tap posts its own delayed report. The shown dialog is
     * returned.
     */
    public Dialog createSingleChoiceDialog(int title, String[] mItem, int selectItem, onChoiceListener mListener) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_choice, null);
        TextView titles = view.findViewById(R.id.list_title);
        titles.setText(title);
        androidx.appcompat.app.AlertDialog.Builder dialog_list = new androidx.appcompat.app.AlertDialog.Builder(mContext);
        dialog_list.setView(view);
        final Dialog dialog = dialog_list.create();
        ListView listView = view.findViewById(R.id.list_view);

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(mContext);
        ArrayList<ChoiceItem> mItems = new ArrayList<>();
        for (int index = 0; index < mItem.length; index++) {
            ChoiceItem item = new ChoiceItem();
            item.mName = mItem[index];
            if (index == selectItem) {
                item.mSelected = true;
            } else {
                item.mSelected = false;
            }
            mItems.add(item);
        }
        adapter.setLists(mItems);
        listView.setAdapter(adapter);

        int mTheme = new AlarmSharedPreferences(mContext).getColorNumber();
        int colorAccent = mContext.getResources().obtainTypedArray(R.array.colorAccent).getColor(mTheme, mContext.getColor(R.color.colorPrimary1));
        int colorAccent2 = mContext.getResources().obtainTypedArray(R.array.colorAccent2).getColor(mTheme, mContext.getColor(R.color.colorPrimary2));

        dialog.getWindow().getDecorView().setBackgroundColor (colorAccent);
        titles.setTextColor(colorAccent);
        titles.setBackgroundColor(colorAccent2);

        adapter.setOnClickListener(new SingleChoiceAdapter.OnClickListener() {
            @Override
            public void onItemClick(View v, ChoiceItem mItem, int index1) {
                adapter.setSelected(index1);
                adapter.notifyDataSetChanged();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onComplete(index1);
                        }
                        dialog.dismiss();
                    }
                }, 500);
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    /**
     * Shows a confirmation dialog with message meg and an optional checkbox. icon, neg, pos, neut
     * and check are resource ids; icon is used only when positive, and check only when show is
     * true. One dialogClick receives every button, told apart by its which argument. Touching
     * outside does not close it.
     */
    public Dialog createDialog(String title, String meg, int icon, int neg, int pos, int neut, int check, int type, boolean show, DialogInterface.OnClickListener dialogClick, CompoundButton.OnCheckedChangeListener checkClick) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(title);
        if (icon > 0) {
            dialog.setIcon(icon);
        }

        final View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_confirm, null);
        TextView text = view.findViewById(R.id.dialog_message);
        CheckBox checkBox = view.findViewById(R.id.dialog_check);
        text.setText(meg);
        if (!show) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(check);
        }
        // The checkbox listener is attached even when the box is hidden; a hidden box cannot be
        // toggled by the user.
        checkBox.setOnCheckedChangeListener(checkClick);

        dialog.setView(view);
        // TYPE_DIALOG_OK_CANCEL_OTHER and any unknown type reach default and get all three
        // buttons, so neut must then be a valid string id.
        switch (type) {
            case TYPE_DIALOG_OK_CANCEL:
                dialog.setNegativeButton(neg, dialogClick);
                dialog.setPositiveButton(pos, dialogClick);
                break;
            case TYPE_DIALOG_OK:
                dialog.setPositiveButton(pos, dialogClick);
                break;
            case TYPE_DIALOG_CANCEL:
                dialog.setNegativeButton(neg, dialogClick);
                break;
            default:
                dialog.setNegativeButton(neg, dialogClick);
                dialog.setPositiveButton(pos, dialogClick);
                dialog.setNeutralButton(neut, dialogClick);
                break;
        }

        Dialog mDialog = dialog.create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
        return mDialog;
    }

    /**
     * OK result of createEditDailog: the raw field text and the checked radio id.
     */
    public interface onEditListener {
        void onComplete(String str, int which);
    }

    /**
     * OK result of createLocationDialog; range is 0 when its field could not be parsed.
     */
    public interface onRingToneLocationListener {
        void onComplete(String address, String label, int range, double longitude, double latitude);
    }

    /**
     * Index of the chosen item from the list, single-choice, ringtone and style dialogs.
     */
    public interface onChoiceListener {
        void onComplete(int index);
    }

    /**
     * Dates confirmed in the mini calendar fragment.
     */
    public interface onDateChoiceListener {
        void onComplete(ArrayList<DayData> mList);
    }

    /**
     * Values of the three wheels in createNumberClockDialog.
     */
    public interface onTimePickerListener {
        void onTimeSet(int hour, int minute, int second);
    }

    public interface onComListener {
        void onComplete();
    }


    /**
     * Week bit mask from createWeekChoiceDialog; the third button sends 0x7f.
     */
    public interface onWeekChoiceListener {
        void onComplete(int value);
    }

    /**
     * Called through playMusic's completion listener when a non-looping tone ends.
     */
    public interface onMusicListener {
        void onPlayEnd();
    }

    /**
     * Called on the main thread at each tick of a startTimer timer.
     */
    public interface OnTimerListener {
        void onTimeout();
    }

    /**
     * Shows the string array with resource id id as a plain list; a tap reports its index and
     * closes. No row is preselected.
     */
    public void createListDialog(int title, int id, onChoiceListener mListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        String[] item =mContext.getResources().getStringArray(id);

        builder.setItems(item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onComplete(which);
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Edits a weekday mask in a multi-choice list. value preselects rows, from 0x01 for the first
     * row to 0x40 for the seventh, and taps set or clear the matching bit in mValueWeek. OK
     * reports the edited mask and Cancel reports nothing. The third button reports 0x7f, all seven
     * bits, whatever was ticked; convertWeek gives null for that value.
     */
    public void createWeekChoiceDialog(int value, onWeekChoiceListener mListener) {
        mValueWeek = value;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View view = inflater.inflate(R.layout.dialog_choice_ringtone, null);
        TextView titles = view.findViewById(R.id.list_title);
        titles.setText(R.string.item_title_week);
        androidx.appcompat.app.AlertDialog.Builder dialog_list = new androidx.appcompat.app.AlertDialog.Builder(mContext);
        dialog_list.setView(view);
        final Dialog dialog = dialog_list.create();
        ListView listView = view.findViewById(R.id.list_view);

        MultiChoiceAdapter adapter = new MultiChoiceAdapter(mContext);
        ArrayList<ChoiceItem> mItems = new ArrayList<>();
        // The string array must hold at least seven entries, since the loop indexes it from 0 to
        // 6.
        String[] timeSplit = mContext.getResources().getStringArray(R.array.week_choice_list);
        for (int index = 0; index < 7; index++) {
            ChoiceItem item = new ChoiceItem();
            item.mName = timeSplit[index];
            mItems.add(item);
        }

        // Same bit walk as convertWeek: value 0x05 ticks rows 0 and 2, and bits above 0x40 are
        // ignored.
        int checkWeek = 0x01;
        for (int index = 0; index < 7; index++) {
            switch (checkWeek & value) {
                case 0x01:
                    mItems.get(0).mSelected = true;
                    break;
                case 0x02:
                    mItems.get(1).mSelected = true;
                    break;
                case 0x04:
                    mItems.get(2).mSelected = true;
                    break;
                case 0x08:
                    mItems.get(3).mSelected = true;
                    break;
                case 0x10:
                    mItems.get(4).mSelected = true;
                    break;
                case 0x20:
                    mItems.get(5).mSelected = true;
                    break;
                case 0x40:
                    mItems.get(6).mSelected = true;
                    break;
                default:
                    break;
            }
            checkWeek = checkWeek << 1;
        }
        adapter.setLists(mItems);
        listView.setAdapter(adapter);

        int mTheme = new AlarmSharedPreferences(mContext).getColorNumber();
        int colorAccent = mContext.getResources().obtainTypedArray(R.array.colorAccent).getColor(mTheme, mContext.getColor(R.color.colorPrimary1));
        int colorAccent2 = mContext.getResources().obtainTypedArray(R.array.colorAccent2).getColor(mTheme, mContext.getColor(R.color.colorPrimary2));

        dialog.getWindow().getDecorView().setBackgroundColor (colorAccent);
        titles.setTextColor(colorAccent);
        titles.setBackgroundColor(colorAccent2);

        adapter.setOnClickListener(new MultiChoiceAdapter.OnClickListener() {
            @Override
            public void onItemClick(View v, ChoiceItem mItem, int position) {
                adapter.setSelected(position);
                adapter.notifyDataSetChanged();
                // Row position maps to bit 1 << position; a position outside 0–6 gives 0 and
                // leaves the mask unchanged.
                int change = 0x00;
                switch (position) {
                    case 0:
                        change = 0x01;
                        break;
                    case 1:
                        change = 0x02;
                        break;
                    case 2:
                        change = 0x04;
                        break;
                    case 3:
                        change = 0x08;
                        break;
                    case 4:
                        change = 0x10;
                        break;
                    case 5:
                        change = 0x20;
                        break;
                    case 6:
                        change = 0x40;
                        break;
                    default:
                        break;
                }
                // Whether the bit is set or cleared follows mItem.mSelected as it stands after
                // adapter.setSelected: ticking row 1 on mask 0x05 gives 0x07, and unticking row 0
                // then gives 0x06.
                if (mItem.mSelected) {
                    mValueWeek = mValueWeek | change;
                } else {
                    mValueWeek = mValueWeek & (~change);
                }
            }
        });

        TextView btn1 = view.findViewById(R.id.dialog_btn_ok);
        TextView btn2 = view.findViewById(R.id.dialog_btn_cancel);
        TextView btn3 = view.findViewById(R.id.dialog_btn_other);

        btn3.setVisibility(View.VISIBLE);
        btn1.setTextColor(colorAccent2);
        btn2.setTextColor(colorAccent2);
        btn3.setTextColor(colorAccent2);

        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onComplete(mValueWeek);
                }
                dialog.dismiss();
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onComplete(0x7f);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void createMiniCalendarDialog(int mode, AppCompatActivity activity,
                                         ArrayList<DayData> mList,
                                         onDateChoiceListener mListener) {
        // The fragment gets mode and the preselected dates; confirmed dates come back through
        // onFixed to mListener.
        final MiniCalendarlDialogFragment dialog = MiniCalendarlDialogFragment.newInstance(mode, mList);
        dialog.setOnFixedListener(new MiniCalendarlDialogFragment.OnFixedListener() {
            @Override
            public void onFixed(ArrayList<DayData> mList) {
                if (mListener != null) {
                    mListener.onComplete(mList);
                }
            }
        });
        dialog.setOnDestoryListener(new MiniCalendarlDialogFragment.OnDestoryListener() {
            @Override
            public void onDestory() {

            }
        });

        // An empty tag is passed, so the fragment is not found by a meaningful tag later.
        dialog.show(activity.getSupportFragmentManager(), "");
    }

    /**
     * Resolves a theme attribute and reads its color through typedValue.resourceId, so the
     * attribute must refer to a color resource rather than a literal color value.
     */
    public int getAttrColor(Context context, int attrid) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrid, typedValue, true);
        return context.getColor(typedValue.resourceId);
    }

    /**
     * Sorts in place by time, earliest first, and returns the same list; null is returned
     * unchanged. A pair with a null entry compares as equal.
     */
    public static ArrayList<Calendar> SortCalendar(ArrayList<Calendar> mList) {
        if (mList != null) {
            Collections.sort(mList, new Comparator<Calendar>() {
                @Override
                public int compare(Calendar calendar, Calendar t1) {
                    long dateOne, dateTwo, differance;
                    int diffInt;

                    if (calendar == null || t1 == null) {
                        return 0;
                    }
                    dateOne = calendar.getTimeInMillis();
                    dateTwo = t1.getTimeInMillis();
                    differance = dateOne - dateTwo;
                    diffInt = (int) differance;
                    // The sign comes from comparing the longs directly; diffInt keeps the cast
                    // difference only when the times are equal, where it is 0.
                    if (dateOne > dateTwo) {
                        diffInt = 1;
                    } else if (dateOne < dateTwo) {
                        diffInt = -1;
                    }
                    return diffInt;
                }
            });
        }
        return mList;
    }

    /**
     * Same ordering as SortCalendar, keyed on each DayData's calendar; a null calendar compares as
     * equal.
     */
    public static ArrayList<DayData> SortDayData(ArrayList<DayData> mList) {
        if (mList != null) {
            Collections.sort(mList, new Comparator<DayData>() {
                @Override
                public int compare(DayData day1, DayData day2) {
                    long dateOne, dateTwo, differance;
                    int diffInt;

                    if (day1.mCalendar == null || day2.mCalendar == null) {
                        return 0;
                    }
                    dateOne = day1.mCalendar.getTimeInMillis();
                    dateTwo = day2.mCalendar.getTimeInMillis();
                    differance = dateOne - dateTwo;
                    diffInt = (int) differance;
                    if (dateOne > dateTwo) {
                        diffInt = 1;
                    } else if (dateOne < dateTwo) {
                        diffInt = -1;
                    }
                    return diffInt;
                }
            });
        }
        return mList;
    }

    /**
     * Sorts timers in place by mMillsCurrent, smallest first, with equal values comparing as 0.
     */
    public static ArrayList<TimerService.TimerControl> SortTimerCounter(ArrayList<TimerService.TimerControl> mList) {
        if (mList != null) {
            Collections.sort(mList, new Comparator<TimerService.TimerControl>() {
                @Override
                public int compare(TimerService.TimerControl timer1, TimerService.TimerControl timer2) {
                    int diff;
                    if (timer1.mMillsCurrent > timer2.mMillsCurrent) {
                        diff = 1;
                    } else if (timer1.mMillsCurrent < timer2.mMillsCurrent) {
                        diff = -1;
                    } else {
                        diff = 0;
                    }
                    return diff;
                }
            });
        }
        return mList;
    }

    /**
     * Sorts songs in place by title, by artist, or by album for any other mode. String.compareTo
     * is case-sensitive and orders by character code, so "Zebra" comes before "apple". A null
     * value in the chosen key throws.
     */
    public static ArrayList<MusicElement> SortMusicData(ArrayList<MusicElement> mList, int mode) {
        if (mList != null) {
            Collections.sort(mList, new Comparator<MusicElement>() {
                @Override
                public int compare(MusicElement data1, MusicElement data2) {
                    int diff = 0;
                    switch (mode) {
                        case SONG_ORDER_NAME:
                            diff = data1.mTitle.compareTo(data2.mTitle);
                            break;
                        case SONG_ORDER_ARTIST:
                            diff = data1.mArtist.compareTo(data2.mArtist);
                            break;
                        default:
                            diff = data1.mAlbum.compareTo(data2.mAlbum);
                            break;
                    }
                    return diff;
                }
            });
        }
        return mList;
    }

    /**
     * Either explains or asks. If the system says a rationale should be shown for the first
     * permission, a snackbar on AlarmActivity's recycler view shows the storage message for
     * WRITE_EXTERNAL_STORAGE or the location message otherwise, and no request is made. Otherwise
     * the system prompt is requested with the given code. Only permissions[0] is examined, and
     * activity must be an AlarmActivity.
     */
    public void requestPermissions(Activity activity, String[] permissions, final int request) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                makeSnackbar(((AlarmActivity) activity).getRecyclerView(), activity.getString(R.string.message_permission_off_storage), 0, Snackbar.LENGTH_LONG, 2, 0, null);
            } else {
                makeSnackbar(((AlarmActivity) activity).getRecyclerView(), activity.getString(R.string.message_permission_off_location), 0, Snackbar.LENGTH_LONG, 2, 0, null);
            }
        } else {
            ActivityCompat.requestPermissions(activity, permissions, request);
        }
    }

    /**
     * PERMISSION_REQUEST_CODE_LOCATION is location and PERMISSION_REQUEST_CODE_STORAGE is
     * storage. Any other code is ignored. An empty grantResults counts as granted.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        String msgGranted;
        String msgDenied;
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_LOCATION:
                msgGranted = activity.getString(R.string.message_permission_granted_location);
                msgDenied = activity.getString(R.string.message_permission_denied_location);
                break;
            case PERMISSION_REQUEST_CODE_STORAGE:
                msgGranted = activity.getString(R.string.message_permission_granted_storage);
                msgDenied = activity.getString(R.string.message_permission_denied_storage);
                break;
            default:
                return;
        }

        // One non-granted entry is enough to report denied.
        boolean isOk = true;
        for (int index = 0; index < grantResults.length; index++) {
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                isOk = false;
                break;
            }
        }
        String msg = isOk ? msgGranted : msgDenied;
        // Snackbar with at most two lines, default text size and no action.
        makeSnackbar(((AlarmActivity) activity).getRecyclerView(), msg, 0, Snackbar.LENGTH_LONG, 2, 0, null);
    }

    /**
     * Builds a snackbar with empty built-in text and adds custom_snackbar's view to its layout, so
     * msg appears in the custom text view. action is a string resource id used only when positive.
     * maxLine, and textSize in pixels, apply only when positive. The snackbar is shown before it
     * is returned.
     */
    public Snackbar makeSnackbar(View v, CharSequence msg, int action, int duration,
                                 int maxLine, float textSize, View.OnClickListener listener) {
        Snackbar mSnackbar = Snackbar.make(v, "", duration);
        if (action > 0) {
            mSnackbar.setAction(action, listener);
            mSnackbar.setActionTextColor(mContext.getColor(R.color.text_color_6));
        }
        final View view = LayoutInflater.from(mContext).inflate(R.layout.custom_snackbar, null);
        TextView text = view.findViewById(R.id.custom_text);
        text.setText(msg);
        ViewGroup layout = (ViewGroup) mSnackbar.getView();
        layout.addView(view);
        if (maxLine > 0) {
            text.setMaxLines(maxLine);
        }
        if (textSize > 0) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        mSnackbar.show();
        return mSnackbar;
    }

    public static String getAddressLine(Address address) {
        String lineFeed = System.getProperty("line.separator");
        StringBuilder str = new StringBuilder();
        for (int index = 0, maxIndex = address.getMaxAddressLineIndex(); index <= maxIndex; index++) {
            str.append(address.getAddressLine(index));
            if (index < maxIndex) {
                str.append(lineFeed);
            }
        }
        return str.toString();
    }

    /**
     * Opens a geo: URI whose query is the two numbers joined by a comma, longitude first,
     * restricted to the Google Maps package. If that app is missing, startActivity throws
     * ActivityNotFoundException and a toast is shown instead.
     */
    public void startGoogleMap(double longitude, double latitude) {
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(longitude + "," + latitude));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        try {
            mContext.startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(mContext, R.string.message_err_not_google_map, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Linear search for the song with the given id; returns 0 when none matches, so an unknown id
     * preselects the first song.
     */
    public int getRingtoneCheckItem(ArrayList<MusicElement> mList, long id) {
        for (int index = 0; index < mList.size(); index++) {
            if (mList.get(index).mId == id) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Plays uri on the alarm stream through the shared player; a null uri returns at once and
     * leaves any current tone playing. prepare() is synchronous and blocks the caller until the
     * source is ready. value is the 0.0–1.0 volume for both channels. Errors while loading or
     * starting are printed and playback does not start.
     */
    public void playMusic(Uri uri, float value, boolean loop, onMusicListener listener) {
        if (uri == null) {
            return;
        }

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_ALARM)
                .build();
        mPlayer.setAudioAttributes(audioAttributes);
        // stop() ends any current tone, and reset() returns the player to its idle state so
        // setDataSource is accepted.
        mPlayer.stop();
        mPlayer.reset();
        try {
            mPlayer.setDataSource(mContext, uri);
            mPlayer.prepare();
            // Volume is set after prepare and before start, so the tone begins at the requested
            // level.
            setVolume(value);
            mPlayer.setLooping(loop);
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The completion listener is replaced on every call, so only the latest caller's listener
        // fires; a looping tone never completes.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null) {
                    listener.onPlayEnd();
                }
            }
        });
    }

    /**
     * Stop then reset leaves the player idle, ready for the next playMusic.
     */
    public void stopMusic() {
        mPlayer.stop();
        mPlayer.reset();
    }

    /**
     * Changes the level of the tone already playing; both channels get the same value.
     */
    public void setVolume(float value) {
        if (mPlayer != null) {
            mPlayer.setVolume(value, value);
        }
    }

    /**
     * Draws swipe feedback under a list item. Only a swipe to the right (dX > 0) draws anything.
     * Below half the item width it draws the first delete colors, a "deleting" message and a
     * forward icon; from half on, it draws the second colors and a "deleted" message. With width
     * 1000, dX 300 gives the first look and dX 600 the second.
     */
    public void recycleBackgorundDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive, boolean direction) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            Paint paint = new Paint();
            View itemview = viewHolder.itemView;
            float height = (float) itemview.getBottom() - (float) itemview.getTop();
            float width = (float) itemview.getRight() - (float) itemview.getLeft();
            if (dX > 0) {
                Paint paint1 = new Paint();
                paint1.setAntiAlias(true);
                paint1.setTextSize(40.0f);
                if (dX < width / 2.0f) {
                    paint.setColor(ContextCompat.getColor(mContext, R.color.colorRecycleItemDelete1));
                    paint1.setColor(ContextCompat.getColor(mContext, R.color.text_color_delete1));
                } else {
                    paint.setColor(ContextCompat.getColor(mContext,R.color.colorRecycleItemDelete2));
                    paint1.setColor(ContextCompat.getColor(mContext, R.color.text_color_delete2));
                }
                float mLeft = 0;
                // With direction true, the coloured rectangle's right edge is width + dX instead
                // of dX.
                if (direction) {
                    mLeft = width;
                }
                RectF background = new RectF(itemview.getLeft(), itemview.getTop(), mLeft + dX, itemview.getBottom());
                c.drawRect(background, paint);


                // Baseline that centres the 40 px text: for an item with top 0 and height 200, y =
                // 0 + 100 + 20 - 2 = 118.
                float textPointY = itemview.getTop() + height / 2 + paint1.getTextSize() / 2 - 2;
                if (dX < width / 2.0f) {
                    Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_forward);
                    if (icon != null) {
                        String msg1 = mContext.getResources().getString(R.string.message_deleting_swipe);
                        float textPointX = itemview.getLeft() + 50;
                        c.drawText(msg1, textPointX, textPointY, paint1);
                        // The icon is a square twice the text size, 80 px, placed 5 px after the
                        // message with its top 38 px above the item's centre line.
                        float left = textPointX + paint1.measureText(msg1) + 5;
                        float top = itemview.getTop() + height / 2 - (paint1.getTextSize() - 2);
                        float right = left + paint1.getTextSize() * 2;
                        float bottom = top + paint1.getTextSize() * 2;
                        RectF iconRect = new RectF(left, top, right, bottom);
                        c.drawBitmap(icon, null, iconRect, paint);
                    } else {
                        // When the icon cannot be decoded, only the background stays drawn; the
                        // message is skipped too.
                        return;
                    }
                } else {
                    String msg1 = mContext.getResources().getString(R.string.message_deleted_swipe);
                    float textPointX = itemview.getLeft() + 50;
                    c.drawText(msg1, textPointX, textPointY, paint1);
                }
            }
        }
    }

    /**
     * Moves the alarm stream volume by value steps, clamps it to the stream's range and shows the
     * system volume UI. With volume 5, maximum 7 and value +4, the 9 is clamped to 7.
     */
    public void setAlarmVolume(int value) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int minVolume = audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM);

        volume += value;
        if (volume > maxVolume) {
            volume = maxVolume;
        } else if (volume < minVolume) {
            volume = minVolume;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Starts a repeating timer: after delay ms and then every time ms, the timer's background
     * thread posts a runnable to the main looper, which calls listener.onTimeout(). Returns the
     * key for stopTimer(int). The first call returns 0, the next 1, and so on until stopTimer()
     * resets the count.
     */
    public int startTimer(long delay, long time, OnTimerListener listener) {
        // index is captured so the task and its runnable keep their own key after mTimerIndex
        // moves on.
        int index = mTimerIndex;
        mHandler.put(index, new Handler(Looper.getMainLooper()));

        mTimer.put(mTimerIndex, new Timer());
        mTimerTask.put(mTimerIndex, new TimerTask() {
            @Override
            public void run() {
                try {
                    // Every tick stores a new runnable under the key, so mRunnable holds only the
                    // latest one posted, and that is the one the stop methods remove.
                    mRunnable.put(index, new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onTimeout();
                        }
                    });
                    mHandler.get(index).post(mRunnable.get(index));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mTimer.get(index).schedule(mTimerTask.get(index), delay, time);
        // Returns the value before the increment, which equals index.
        return mTimerIndex++;
    }

    /**
     * Cancels every timer and its task, removes the latest posted runnable from each handler,
     * empties all four maps and resets keys to 0. When no task is stored it does nothing, and the
     * counter is not reset either.
     */
    public void stopTimer() {
        if (mTimerTask != null && mTimerTask.size() > 0){
            for (int index : mTimerTask.keySet()) {
                mTimerTask.get(index).cancel();
                mTimer.get(index).cancel();
                mHandler.get(index).removeCallbacks(mRunnable.get(index));
            }
            mTimerTask.clear();
            mTimer.clear();
            mHandler.clear();
            mRunnable.clear();
            mTimerIndex = 0;
        }
    }

    /**
     * Stops one timer by key and forgets it. For an unknown or already stopped key the first get
     * returns null; the resulting exception is caught and printed, so the call has no effect.
     */
    public void stopTimer(int index) {
        try {
            mTimerTask.get(index).cancel();
            mTimer.get(index).cancel();
            mHandler.get(index).removeCallbacks(mRunnable.get(index));

            mTimerTask.remove(index);
            mTimer.remove(index);
            mHandler.remove(index);
            mRunnable.remove(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the existing channel with this id or creates it. An existing channel is returned as
     * it is, so a different name or importance passed later has no effect.
     */
    public NotificationChannel createNotificationChannel(String id, String name, int importance) {
        NotificationManager manager = mContext.getSystemService(NotificationManager.class);
        NotificationChannel ch = manager.getNotificationChannel(id);
        if (ch == null ||
                ch.getId() == null || ch.getId().isEmpty()){
            ch = new NotificationChannel(id, name, importance);
            manager.createNotificationChannel(ch);
        }
        return ch;
    }

    /**
     * Distance in metres between the two points, from Location.distanceBetween on the WGS84
     * ellipsoid.
     */
    public static double toRadiusMeters(final LatLng me, final LatLng you) {
        float[] results = new float[1];
        Location.distanceBetween(me.mLatitude, me.mLongitude,you.mLatitude, you.mLongitude, results);
        return results[0];
    }

    /**
     * Loads the animation resource, starts it on view and returns it for listeners or cancelling.
     */
    public Animation startAnimation(View view, int anim) {
        Animation animation = AnimationUtils.loadAnimation(mContext, anim);
        view.startAnimation(animation);
        return animation;
    }

    public Uri makeAlarmRingtoneUri(int type, long id) {
        StringBuffer str = new StringBuffer("alarm://zalnebex.com.alarmtimer/");
        str.append(ALARM_PATH).append(type).append("#").append(id);
        return  Uri.parse(str.toString());
    }

    /**
     * Same layout as makeAlarmRingtoneUri but with TIMER_PATH; makePendingIntentTimerActivity uses
     * it as intent data.
     */
    public Uri makeAlarmTimerUri(int type, long id) {
        StringBuffer str = new StringBuffer("alarm://zalnebex.com.alarmtimer/");
        str.append(TIMER_PATH).append(type).append("#").append(id);
        return  Uri.parse(str.toString());
    }

    /**
     * Hours wrap at 24, and the time is rounded to whole seconds. For example, 3,723,400 ms gives
     * 1 h, 2 min and 3 s. The format drops leading zero units.
     */
    public String countDownTimer(long time) {
        // The time is rounded to whole seconds first, so 59,600 ms shows as 1 min 0 s.
        time = Math.round(time / 1000.0) * 1000;
        long hour = (time / (60 * 60 * 1000)) % 24;
        long minute = (time / 1000 / 60) % 60;
        long second = Math.round(time / 1000.0) % 60;

        String msg;
        // Units drop from the left: 45,000 ms shows seconds only, 125,000 ms shows minutes and
        // seconds, and any hour count shows all three. A whole day, 86,400,000 ms, wraps to 0 h, 0
        // min and 0 s and takes the seconds-only form.
        if (hour <= 0 && minute <= 0) {
            msg = mContext.getString(R.string.count_down_timer_3, second);
        } else if (hour <= 0 && minute > 0) {
            msg = mContext.getString(R.string.count_down_timer_2, minute, second);
        } else {
            msg = mContext.getString(R.string.count_down_timer_1, hour, minute, second);
        }
        return msg;
    }

    /**
     * Splits ms into hours, minutes and seconds without wrapping hours and truncates partial
     * seconds: 3,723,999 ms gives 1 h, 2 min and 3 s. Zero hours, then zero minutes, select the
     * shorter formats, unless disable is true, which always uses the full hours-minutes-seconds
     * form.
     */
    public String convertTimeToStr(long time, boolean disable) {
        String mText;
        long hour;
        long minute;
        long second;

        time = time / 1000;
        minute = time / 60;
        hour = minute / 60;
        minute = minute % 60;
        second = time % 60;
        if (hour == 0 && minute != 0) {
            mText = mContext.getString(R.string.format_hour_minute_1, minute, second);
        } else if (hour == 0 && minute == 0) {
            mText = mContext.getString(R.string.format_second_2, second);
        } else {
            mText = mContext.getString(R.string.format_hour_minute_0, hour, minute, second);
        }

        if (disable) mText = mContext.getString(R.string.format_hour_minute_0, hour, minute, second);
        return mText;
    }

    /**
     * Converts "h:m:s" to milliseconds, so "01:02:03" gives 3,723,000. A null string gives 0, as
     * does any part that fails to parse. A string with fewer than three parts throws from the
     * indexing, which is outside the try.
     */
    public long convertTimeToValue(String time) {
        if (time == null) {
            return 0;
        }
        String[] timeSplit = time.split(":");
        String strHour = timeSplit[0];
        String strMinute = timeSplit[1];
        String strSecond = timeSplit[2];
        int[] mTime = new int[]{0, 0, 0};
        try {
            mTime[0] = Integer.valueOf(strHour);
            mTime[1] = Integer.valueOf(strMinute);
            mTime[2] = Integer.valueOf(strSecond);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return mTime[0] * 60 * 60 * 1000 + mTime[1] * 60 * 1000 + mTime[2] * 1000;
    }

    /**
     * Returns the wall-clock time reached by adding the duration to now, formatted with the
     * hours-minutes-seconds pattern: at 10:15:00, 3,723,000 ms gives 11:17:03. Sub-second parts of
     * the duration are dropped.
     */
    public String addClockCountDownTimer(long time) {
        long hour;
        long minute;
        long second;

        time = time / 1000;
        minute = time / 60;
        hour = minute / 60;
        minute = minute % 60;
        second = time % 60;

        Calendar mCalendar = Calendar.getInstance();
        mCalendar.add(Calendar.HOUR_OF_DAY, (int) hour);
        mCalendar.add(Calendar.MINUTE, (int) minute);
        mCalendar.add(Calendar.SECOND, (int) second);

        SimpleDateFormat sdf = new SimpleDateFormat(mContext.getString(R.string.format_hour_minute_second));
        return sdf.format(mCalendar.getTime());
    }

    /**
     * Builds the PendingIntent that opens AlarmActivity with the timer action and id. Every timer
     * uses the same request code, but the data URI from makeAlarmTimerUri differs by mode and id,
     * so PendingIntent matching keeps them apart. For the same mode and id, FLAG_UPDATE_CURRENT
     * refreshes the extras. From Android 12 (API 31) a mutability flag is required, so
     * FLAG_MUTABLE is added.
     */
    public PendingIntent makePendingIntentTimerActivity(int mode, long id) {
        Uri content = makeAlarmTimerUri(mode, id);
        Intent intent = new Intent(mContext, AlarmActivity.class);
        intent.setAction(INTENT_ACTION_TIMER);
        intent.putExtra(INTENT_EXTRA_ID, id);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(content);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getActivity(mContext, REQUEST_TIMER_LIST, intent, flags);
    }

    /**
     * Shows the color style grid with the saved theme selected. A tap saves the new theme index at
     * once and marks it; after 1000 ms the dialog closes and the position is reported. The choice
     * stays saved even when the listener is null.
     */
    public void createStyleDialog(onChoiceListener mListener) {
        AlarmSharedPreferences pref = new AlarmSharedPreferences(mContext);
        int value = pref.getColorNumber();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View view = inflater.inflate(R.layout.dialog_setting_style, null);

        AlertDialog.Builder dialog_list = new AlertDialog.Builder(mContext);
        dialog_list.setTitle(R.string.menu_title_color);
        dialog_list.setView(view);
        final Dialog dialog = dialog_list.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        GridView grid = view.findViewById(R.id.dialog_style_gridView);
        StyleAdapter adapter = new StyleAdapter(mContext);
        grid.setAdapter(adapter);
        adapter.setSelectPosition(value, false);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pref.setColorNumber(position);
                adapter.setSelectPosition(position, true);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (mListener != null) {
                            mListener.onComplete(position);
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Makes sure the low-importance start channel exists, since the notification is built for that
     * channel id. It then builds a minimal, secret, local-only notification and wraps it in
     * WorkManager's ForegroundInfo with id R.id.notification_alarm_ring.
     */
    public ForegroundInfo createForegroundInfo() {
        createNotificationChannel(mContext.getString(R.string.notification_ch_id_alarm_start),
                mContext.getString(R.string.notification_ch_name_alarm_start), NotificationManager.IMPORTANCE_LOW);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
                mContext.getString(R.string.notification_ch_id_alarm_start))
                .setSmallIcon(R.drawable.ic_notification_app)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setLocalOnly(true)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContentText(mContext.getString(R.string.notification_ch_name_alarm_start))
                .setCategory(NotificationCompat.CATEGORY_ALARM);
        return new ForegroundInfo(R.id.notification_alarm_ring, builder.build());
    }

    /**
     * Creates or reuses the four app channels; the importance given applies only when a channel is
     * first created.
     */
    public void createNotificationChannel() {
        createNotificationChannel(mContext.getString(R.string.notification_ch_id_alarm_start),
                mContext.getString(R.string.notification_ch_name_alarm_start), NotificationManager.IMPORTANCE_LOW);
        createNotificationChannel(mContext.getString(R.string.notification_ch_id_alarm_ring),
                mContext.getString(R.string.notification_ch_name_alarm_ring), NotificationManager.IMPORTANCE_HIGH);
        createNotificationChannel(mContext.getString(R.string.notification_ch_id_alarm_info),
                mContext.getString(R.string.notification_ch_name_alarm_info), NotificationManager.IMPORTANCE_DEFAULT);
        createNotificationChannel(mContext.getString(R.string.notification_ch_id_count_down),
                mContext.getString(R.string.notification_ch_name_cont_down), NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Returns true when notifications may be posted with no further step: the permission is
     * already granted, or the device is older than Android 13 and no rationale applies. Otherwise
     * it returns false after either showing the explanation dialog, when the system asks for a
     * rationale, or requesting POST_NOTIFICATIONS. onRequestNotificationPermissionsResult can
     * process the answer to that request.
     */
    public boolean checkNotificationPermission(Activity activity) {
        boolean allow = false;
        if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.POST_NOTIFICATIONS)) {
                createNotificationPermission(activity);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            PERMISSION_REQUEST_CODE_POST_NOTIFICATIONS);
                } else {
                    allow = true;
                }
            }
        } else {
            allow = true;
        }
        return allow;
    }

    /**
     * Explains that notifications are off. OK opens the app's page in system settings, and either
     * button then finishes the activity 200 ms later. The -1 arguments for icon, neutral button
     * and checkbox text are not used by createDialog with this type and show set to false.
     */
    public void createNotificationPermission(Activity activity) {
        createDialog(mContext.getString(R.string.dialog_title_1),
                mContext.getString(R.string.message_permission_off_post_notification),
                -1, android.R.string.cancel, android.R.string.ok, -1, -1,
                TYPE_DIALOG_OK_CANCEL, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            startApplicationDetailSettings(activity);
                        }
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        }, 200);
                    }
                }, null);
    }

    /**
     * Treats an empty result array as granted, like onRequestPermissionsResult. When granted it
     * creates all channels and shows a toast; when denied it shows the explanation dialog, which
     * ends by finishing the activity. Returns whether the permission was granted.
     */
    public boolean onRequestNotificationPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        boolean isOk = true;
        for (int index = 0; index < grantResults.length; index++) {
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                isOk = false;
                break;
            }
        }
        if (isOk) {
            String msg = activity.getString(R.string.message_permission_granted_post_notification);
            createNotificationChannel();
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        } else {
            createNotificationPermission(activity);
        }
        return isOk;
    }

    /**
     * Opens this app's details page in system settings, identified by a package: URI.
     */
    public void startApplicationDetailSettings(Activity activity) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", mContext.getApplicationContext().getPackageName(), null));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    /**
     * From Android 15 (API 35) the decor view is padded from the window insets. The top padding is
     * the status bar height, and the bottom padding is the larger of navigation bar and keyboard:
     * a 48 px navigation bar and a 300 px keyboard give 300. Status icon color is reapplied on
     * every inset change. Earlier versions only set the icon color.
     */
    public void setStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets statusBarsInsets = insets.getInsets(WindowInsets.Type.statusBars());
                    Insets navigationBarsInsets = insets.getInsets(WindowInsets.Type.navigationBars());
                    Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
                    int navigationBarheight = navigationBarsInsets.bottom;
                    int imeBarheight  = imeInsets.bottom;
                    int bottomPadding = Math.max(navigationBarheight, imeBarheight);
                    v.setPadding(0, statusBarsInsets.top, 0, bottomPadding);
                    setStatusColor(activity);
                    return insets;
                }
            });
        } else {
            setStatusColor(activity);
        }
    }

    /**
     * Chooses the status bar icon appearance from the saved theme: the listed theme indexes get
     * APPEARANCE_LIGHT_STATUS_BARS, dark icons for a light bar, and all others clear that flag.
     * The mask argument limits the change to that one flag. Window.getInsetsController needs API
     * 30.
     */
    public void setStatusColor(Activity activity) {
        int themeNumber = new AlarmSharedPreferences(mContext).getColorNumber();
        if (themeNumber == 2 || themeNumber == 4 || themeNumber == 9
                || themeNumber == 13 || themeNumber == 15 || themeNumber == 17
                || themeNumber == 18 || themeNumber == 19 || themeNumber == 20
                || themeNumber == 21 || themeNumber == 22 || themeNumber == 24) {
            activity.getWindow().getInsetsController().setSystemBarsAppearance (
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        } else {
            activity.getWindow().getInsetsController().setSystemBarsAppearance (
                    0x00,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
    }
}
