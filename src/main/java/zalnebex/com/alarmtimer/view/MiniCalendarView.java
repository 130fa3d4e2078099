/*
 * Draws a month grid as a custom view: a header row of weekday names above six week rows of seven
 * day cells, and lets taps toggle days in a shared selection list. Each onDraw keeps the canvas,
 * sizes the cells from the view size, and has one WeekHeadView and six WeekView helpers paint
 * straight onto that canvas. The base year, month and day come from setTitle, and the selection
 * list from setSelectDays. Drawing and touch handling both read that list whenever a select
 * drawable is set. A single tap goes through the GestureDetector to touchDayDraw, which maps the
 * point to a cell, adds or removes that day in the list, notifies the listener and invalidates, so
 * the next draw paints the selection.
 */
package zalnebex.com.alarmtimer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.DayData;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;

import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_MONTH;
import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_NONE;

public class MiniCalendarView extends View implements GestureDetector.OnGestureListener {
    private final String TAG = MiniCalendarView.class.getName();
    private final boolean DBG = false;


    /**
     * Text size of the day numbers in pixels, as getDimension returns it; the weekday header uses
     * this minus 4.
     */
    private float mDateTextDimension = 18.0f;
    /**
     * One of the DATE_TEXT_ constants; setDays treats only LEFT_TOP (fixed 10 px inset)
     * differently, and every other value centers the label in the cell.
     */
    private int mDateTextGravity = DATE_TEXT_LEFT_TOP;
    /**
     * Drawable resource id for the selection mark; 0 turns off both selection drawing and tap
     * selection.
     */
    private int mDateSelectDrawable;
    /**
     * Only DATE_SHAP_CIRCLE changes anything: selectDraw then squares the mark and redraws the day
     * number over it.
     */
    private int mDateShap = DATE_SHAP_RECT;  // 引数Style : DateShap
    /**
     * Gates every grid line and header tint drawn by setDayLine, setDayRect and setWeekLine.
     */
    private boolean mDateLine = true;
    /**
     * When true, disabled cells get the disable drawable and keep their numbers; when false they
     * get no overlay and no number.
     */
    private boolean mGrayOut = true;
    /**
     * Prefixes "month/" to the label of the base day and of each month's 1st, e.g. "4/1".
     */
    private boolean mMonthTopDay = true;
    private boolean mToday = true;

    public static final int DATE_SHAP_RECT = 1;
    public static final int DATE_SHAP_CIRCLE = 2;

    public static final int DATE_TEXT_LEFT_TOP = 1;
    public static final int DATE_TEXT_RIGHT_TOP = 2;
    public static final int DATE_TEXT_LEFT_BOTTOM = 3;
    public static final int DATE_TEXT_RIGHT_BOTTOM = 4;
    public static final int DATE_TEXT_CENTER = 5;

    /**
     * Cell width and row height in pixels, recomputed from the view size at every draw.
     */
    protected float mDayWidth;
    protected float mWeekHeight;

    /**
     * Pixel height of the weekday header; every week row is shifted down by it.
     */
    protected final int WEEK_HEAD_HEIGHT = 50;
    private GestureDetector mGes;

    /**
     * Holds the caller's list itself, so taps add to and remove from that same list.
     */
    private ArrayList<DayData> mSelectDays;     // 選択日時を保存

    /**
     * Stores the reference without copying. It must be non-null before a draw or tap while
     * mDateSelectDrawable is nonzero, because selectDraw and touchDayDraw iterate it directly.
     */
    public void setSelectDays(ArrayList<DayData> days) {
        mSelectDays = days;
    }
    public ArrayList<DayData> getSelectDays(){return mSelectDays;}

    /**
     * Six rows created on the first draw and reused after; the index equals the row number.
     */
    protected ArrayList<WeekView> mWeekViews = new ArrayList<>();
    protected WeekHeadView mWeekheadView;

    // 基本年月日
    protected int mYear;
    /**
     * Zero-based month, as Calendar.MONTH uses it, so setDays adds 1 for the label and for the
     * next month's limit.
     */
    protected int mMonth;
    /**
     * Base day of mMonth. Row 0 starts on the Sunday of its week, and cells from the same day of
     * the next month on are disabled, so with 1 the grid shows exactly that month.
     */
    protected int mDay = 20;

    protected static final int DEFAULT_COLOR = 0xFF444444;
    protected static final int TODAY_COLOR = 0xFFFF0000;
    protected static final int TODAY_BACKGROUND_COLOR = 0xFFCCCCCC;
    protected static final int DEFAULT_BACKGROUND_COLOR = 0x00000000;

    /**
     * MAX_WEEK rows of WEEKDAYS columns fill the area below the header. BIGINNING_DAY_OF_WEEK is
     * Calendar's value for Sunday, so getSkipCount counts columns from Sunday.
     */
    protected final static int WEEKDAYS = 7;
    protected final static int MAX_WEEK = 6;
    protected final static int BIGINNING_DAY_OF_WEEK = 1;

    /**
     * Unless this is REPEATE_TYPE_MONTH, cells dated before today are hidden and cannot be tapped.
     */
    private int mRepeatType = REPEATE_TYPE_NONE;

    /**
     * Canvas of the latest onDraw; the helpers paint only through it, so their drawing lands on
     * whatever canvas onDraw last passed in.
     */
    protected Canvas mCanvas;

    // define the listener which will be called when onclick.
    protected onClickListener mClickListener;

    public void setRepeatType(int repeatType) {this.mRepeatType = repeatType;}

    // the callback received when the user "clicks" on a day.
    public interface onClickListener {
        /**
         * isSelected is true when the tap added the day and false when it removed it.
         */
        void onClick(DayData value, boolean isSelected);
    }

    public MiniCalendarView(Context context) {
        super(context);
        init(null, 0);
    }

    public MiniCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MiniCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Reads styled attributes by their index in R.styleable.MiniCalendarView, so each getter's
     * index must follow the attribute order there; attributes that are absent keep the field
     * initializers. The touch listener is set here so gestures reach mGes.
     */
    protected void init(AttributeSet attrs, int defStyle) {
        setOnTouchListener(mOnTouchListener);
        mGes = new GestureDetector(getContext(), this);
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MiniCalendarView, defStyle, 0);
        mDateTextDimension = a.getDimension(3,
                mDateTextDimension);
        mDateSelectDrawable = a.getResourceId(0, 0);
        mDateTextGravity = a.getInt(2,
                mDateTextGravity);
        mDateShap = a.getInt(1,
                mDateShap);
        mDateLine = a.getBoolean(5,
                mDateLine);
        mGrayOut = a.getBoolean(4,
                mGrayOut);
        mMonthTopDay = a.getBoolean(6,
                mMonthTopDay);
        mToday = a.getBoolean(7,
                mToday);
        // Recycling hands the TypedArray back for reuse, so nothing may read a after this.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stored first because every helper below draws through mCanvas.
        mCanvas = canvas;
        // A zero size would give zero-width cells, so nothing is laid out until the view has been
        // measured.
        if (getHeight() > 0 && getWidth() > 0) {
            createWeekDayViews(getHeight(), getWidth());
        }
    }

    public void setOnClickListener(onClickListener listener){
        mClickListener = listener;
    }

    /* 日にちの描画 */
    protected void createWeekDayViews(int height, int width) {
        // Example: a 700 by 650 view gives rows of (650 - 50) / 6 = 100 and columns of 700 / 7 =
        // 100, so row i starts at 100 * i + 50.
        mWeekHeight = (height - WEEK_HEAD_HEIGHT) / (float) MAX_WEEK;
        mDayWidth = width / (float) WEEKDAYS;
        // The first draw builds the header and six rows; later draws reuse them, and each addView
        // call redoes all of that helper's drawing.
        if (mWeekViews.size() == 0) {
            mWeekheadView = new WeekHeadView();
            mWeekheadView.addView(WEEK_HEAD_HEIGHT);
            for (int i = 0; i < 6; i++) {
                // 週で設定
                WeekView weekView = new WeekView();
                int y = (int) (mWeekHeight * i);
                weekView.addView(i, y + WEEK_HEAD_HEIGHT);
                mWeekViews.add(weekView);
            }
        } else {
            mWeekheadView.addView(WEEK_HEAD_HEIGHT);
            for (int i = 0; i < mWeekViews.size(); i++) {
                int y = (int) (mWeekHeight * i);
                mWeekViews.get(i).addView(i, y + WEEK_HEAD_HEIGHT);
            }
        }
    }

    // 選択日時 → 座標、週、曜日に変換
    public void getWeekNumberAndCoordinate(DayData value) {
        int firstWeekDay;       // その月の1日の曜日
        int firstdayOfYearX;    // その月の1日の桁座標

        Rect r;
        // 選択日時の1日のカレンダー
        Calendar firstCalendar = (Calendar) value.mCalendar.clone();
        firstCalendar.set(Calendar.DAY_OF_MONTH, 1);
        // Row = (date + column of the 1st - 1) / 7, counted against the day's own month. Example:
        // if the 1st is a Wednesday (column 3), the 5th gives (5 + 3 - 1) / 7 = 1, the Sunday
        // opening row 1, and the 4th gives 6 / 7 = 0.
        firstWeekDay = this.getSkipCount(firstCalendar);
        // 選択日時の1日のx座標
        firstdayOfYearX = firstWeekDay - 1;
        // 選択日時の週の番号(0-5)
        int selectWeekNumber = (value.mCalendar.get(Calendar.DATE) + firstdayOfYearX) / 7;
        // 選択日時の座標
        int selectDayNumber = this.getSkipCount(value.mCalendar);
        // 選択日時のRect取得
        r = new Rect();
        // Same bounds as touchDayDraw builds for a tap on this cell; the row and rect are written
        // back into the passed DayData.
        r.left = (int) (selectDayNumber * this.mDayWidth);
        r.top = (int) (selectWeekNumber * this.mWeekHeight) + WEEK_HEAD_HEIGHT;
        r.right = (int) (r.left + this.mDayWidth + 1);
        r.bottom = (int) (r.top + this.mWeekHeight);
        // 選択日時に週の番号(0-5)を追加
        value.mWeekNumber = selectWeekNumber;
        // 選択日時に座標を追加
        value.mSelectDayRect = r;
    }

    /**
     * Sets the base date for the next draw and, if a TextView is given, shows its year and month
     * in the "yyyy年MM月" pattern; it does not invalidate.
     */
    public void setTitle(int year, int month, int day, TextView text) {
        Calendar cal = getTargetCalendar(year, month, day);
        SimpleDateFormat date = new SimpleDateFormat("yyyy年MM月");
        if (text != null) {
            text.setText(date.format(cal.getTime()));
        }
        this.mYear = year;
        this.mMonth = month;
        this.mDay = day;
    }

    /*
     * 日曜日を0とした曜日の桁を返す
     */
    protected int getSkipCount(Calendar cal) {
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 and is never below 1, so this returns weekDay - 1:
        // Sunday 0 through Saturday 6.
        return BIGINNING_DAY_OF_WEEK > weekDay
                ? weekDay + 6 : weekDay - 1;
    }

    protected Calendar getTargetCalendar(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Clearing drops the time, so the result is midnight and the millisecond comparisons in
        // setDays compare dates only. Calendar.getInstance is lenient, so an out-of-range day
        // rolls over, e.g. day 35 of a 31-day month becomes the 4th of the next.
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        return cal;
    }

    /**
     * For row 0 this returns the base day, and for later rows the day number that opens the row.
     * Example: base day 1 on a Wednesday (DAY_OF_WEEK 4) gives 1 + 7 - 4 + 1 = 5 for row 1, the
     * following Sunday.
     */
    protected int getFirstWeekDay(int week) {
        int day = mDay;
        // 該当月のカレンダー
        Calendar cal = getTargetCalendar(mYear, mMonth, day);
        // 1日の曜日
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);
        // その月の1日のインデックス
        return (week == 0) ? day : day + week * 7 - weekDay + 1;
    }

    /**
     * 無効日付の範囲であればtrue
     *
     * @return true
     */
    protected boolean isDisableDayErea(Rect rect) {
        // Only the row whose top and bottom match the rect can answer true.
        for (int i = 0; i < mWeekViews.size(); i++) {
            if (mWeekViews.get(i).isDisableDayErea(rect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * タッチイベント
     */
    protected View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning true consumes every event, so the detector sees the whole down-to-up
            // sequence and can report a single tap.
            mGes.onTouchEvent(motionEvent);

            return true;
        }
    };

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // A single tap is the only gesture that changes the selection; the other callbacks do
        // nothing.
        touchDayDraw(motionEvent);
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    /**
     * タッチ処理
     *
     * @param motionEvent 押された座標
     */
    private void touchDayDraw(MotionEvent motionEvent) {
        int weekNumber;             // 選択された週の番号(0-5)
        int dayNumber;              // 選択された曜日の番号(0-6)
        // Stays true unless the tapped day is already listed; it then tells the listener whether
        // the day was added.
        boolean isRegister = true;  // リスト登録ポイント
        // ビュー外でのACTION_UPは無視
        if (motionEvent.getAction() != MotionEvent.ACTION_UP
                || !((motionEvent.getY() < 0) || (motionEvent.getY() > this.getHeight()))) {
            // Reached for any event other than ACTION_UP, or for a release whose Y lies between 0
            // and the view height; X is not checked here.
            mToday = false;
            Rect r = new Rect();
            // Example: with 100-pixel columns, X = 350 gives column 3, and X = 700, on the right
            // edge, gives 7, which is clamped to 6.
            dayNumber = Math.min((int) (motionEvent.getX() / this.mDayWidth), WEEKDAYS - 1);    // タッチした曜日の計算
            // Y inside the header gives a fraction between -1 and 0, which truncates to row 0. A
            // release on the right or bottom edge, or just past it, counts in the last column or row.
            weekNumber = Math.min((int) ((motionEvent.getY() - WEEK_HEAD_HEIGHT) / this.mWeekHeight), MAX_WEEK - 1);   // タッチした週の計算

            // タッチしたエリアのRectangleの取得
            r.left = (int) (dayNumber * this.mDayWidth);
            // Uses the same truncation as WeekView's mStartY and mDisableDayRect, so top and
            // bottom equal the matching row's when isDisableDayErea compares them.
            r.top = (int) (weekNumber * this.mWeekHeight) + WEEK_HEAD_HEIGHT;
            r.right = (int) (r.left + this.mDayWidth + 1);
            r.bottom = (int) (r.top + this.mWeekHeight);

            // Taps on disabled cells of other months are ignored.
            if (!isDisableDayErea(r)) {
                // タッチしたエリアの曜日のみ有効
                if (mDateSelectDrawable != 0) {
                    // Returns the DayData built by the last setDays for this cell, so a tap acts
                    // on the grid as last drawn.
                    DayData data = mWeekViews.get(weekNumber).getDayData(dayNumber);    // タッチしたエリアのカレンダーを取得
                    // A hidden past date shows nothing to choose.
                    if (!data.mIsDateDisplay) return;
                    data.mWeekNumber = weekNumber;
                    data.mSelectDayRect = r;
                    // 選択曜日を登録
                    for (int i = 0; i < mSelectDays.size(); i++) {
                        // Days match by year, month and date only, so a second tap on a date
                        // removes the stored entry even though it is a different DayData object.
                        if (mSelectDays.get(i).mCalendar.get(Calendar.DATE) == data.mCalendar.get(Calendar.DATE)
                                && mSelectDays.get(i).mCalendar.get(Calendar.MONTH) == data.mCalendar.get(Calendar.MONTH)
                                && mSelectDays.get(i).mCalendar.get(Calendar.YEAR) == data.mCalendar.get(Calendar.YEAR)) {
                            mSelectDays.remove(i);
                            isRegister = false;
                            break;
                        }
                    }
                    // Later setDays calls build fresh objects and do not touch this one once it is
                    // in the list.
                    if (isRegister) mSelectDays.add(data);
                    if( mClickListener != null )
                        mClickListener.onClick( data , isRegister );
                    // Redraws so selectDraw paints the new selection.
                    this.invalidate();
                }
            }
        }
    }

    /**
     * 曜日領域(SUN・MON・TUE...)の描画
     */
    protected class WeekHeadView {
        protected final String TAG = WeekHeadView.class.getName();
        protected final boolean DBG = false;
        private int mHeight;

        protected WeekHeadView() {
        }

        /**
         * The names are drawn last so the tints never cover them.
         */
        public void addView(int height) {
            this.mHeight = height;
            this.setDayLine();  // 日付の境界線
            this.setDayRect();  // 平日/休日領域の表示
            this.setWeekLine();
            this.setWeekName(); // 週名(SUN・MON・TUE...)表示
        }

        protected void setDayLine() {
            if (!mDateLine) return;
            // 日付の境界線
            float startY = mHeight;
            float startX = 0.0f;
            Path path = new Path();
            // Draws WEEKDAYS + 1 lines, one at each column edge from x 0 to 7 × mDayWidth.
            for (int i = 0; i <= WEEKDAYS; i++) {
                path.moveTo(startX, 0.0f);
                path.lineTo(startX, startY);
                startX += mDayWidth;
            }
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.0f);
            mCanvas.drawPath(path, paint);
        }

        protected void setDayRect() {
            if (!mDateLine) return;
            // 平日/休日領域の表示
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);

            float left = 0.0f;
            // The 1-pixel gap keeps neighbouring tints from overlapping.
            float right = mDayWidth - 1;
            float bottom = mHeight;
            // The Sunday column is tinted red and Saturday blue, the others gray, all at alpha
            // 0x30.
            for (int i = 0; i <= WEEKDAYS; i++) {
                if (i == 0) {
                    paint.setColor(0x30FF0000);    // 日曜日色
                } else if (i == 6) {
                    paint.setColor(0x300000FF);    // 土曜日色
                } else {
                    paint.setColor(0x30888888);    // 平日色
                }
                mCanvas.drawRect(left, 0.0f, right, bottom, paint);
                left += mDayWidth;
                right += mDayWidth;
            }
        }

        protected void setWeekLine() {
            if (!mDateLine) return;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.0f);
            float startX = 0.0f;
            float endX = getWidth();
            // Only the header's top edge is drawn here; its bottom edge is drawn by row 0's
            // setWeekLine.
            mCanvas.drawLine(startX, 0, endX, 0, paint);
        }

        /**
         * 週名の描画
         */
        public void setWeekName() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            paint.setTextSize(mDateTextDimension - 4);
            paint.setTextAlign(Paint.Align.CENTER);
            // Set to the Sunday of the current week and moved one day per column, so "E" gives the
            // locale's short weekday names from Sunday to Saturday.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            SimpleDateFormat format = new SimpleDateFormat("E");

            Paint.FontMetrics fm = paint.getFontMetrics();
            // ascent is negative and descent positive. Half of this plus half the header places
            // the baseline so the glyphs sit about centered in the header.
            float fontTotalHeight = (fm.ascent + fm.descent) * -1;
            float offsetY = fontTotalHeight / 2 + mHeight / 2;
            String weekName;

            for (int i = 0; i < 7; i++) {
                float x = mDayWidth * i + mDayWidth / 2.0f;
                if (i == 0) {
                    paint.setColor(0xFFFF0000);    // 日曜日色
                } else if (i == 6) {
                    paint.setColor(0xFF0000FF);    // 土曜日色
                } else {
                    paint.setColor(DEFAULT_COLOR);    // 平日色
                }
                weekName = format.format(cal.getTime());
                mCanvas.drawText(weekName, x, offsetY, paint);
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }
    /**
     * 1週分の日付領域の描画
     */
    protected class WeekView {
        protected final String TAG = WeekView.class.getName();
        protected final boolean DBG = false;

        /**
         * Row index 0 to 5. Row 0 also draws the line above it and is the only row with leading
         * disabled cells.
         */
        protected int mWeekNumber;      // 1ヶ月のいずれかの週か
        protected int mStartY;          // 座標
        /**
         * Span of this row's disabled cells, or null if there are none; rebuilt by each setDays.
         */
        protected Rect mDisableDayRect;         // 無効日付の座標
        /**
         * Seven cells, Sunday first, replaced on every draw.
         */
        protected ArrayList<DayData> mDayDatas;

        protected WeekView() {
        }

        public DayData getDayData(int x) {
            return mDayDatas.get(x);
        }

        public int getStartY() {
            return mStartY;
        }

        /**
         * setDays must run before disableDayDraw and selectDraw, because it rebuilds
         * mDisableDayRect and mDayDatas, which they read, and it draws the numbers the marks then
         * cover.
         */
        protected void addView(int weekNumber, int startY) {
            this.mWeekNumber = weekNumber;
            this.mStartY = startY;
            // Reattaches the same touch listener that init set.
            MiniCalendarView.this.setOnTouchListener(mOnTouchListener);
            this.setDayLine();
            this.setWeekLine();
            this.setDays();     // 日にち表示
            this.disableDayDraw();  // 無効領域
            this.selectDraw();  // 選択領域
        }

        protected void setDayLine() {
            if (!mDateLine) return;
            // 日付の境界線
            float startY = mStartY;
            float endY = startY + mWeekHeight;
            float startX = 0.0f;
            Path path = new Path();
            for (int i = 0; i <= WEEKDAYS; i++) {
                path.moveTo(startX, startY);
                path.lineTo(startX, endY);
                startX += mDayWidth;
            }
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.0f);
            mCanvas.drawPath(path, paint);
        }

        protected void setWeekLine() {
            if (!mDateLine) return;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.0f);
            float startY, endX, endY;
            // Each row draws its own bottom edge; row 0 also draws its top.
            startY = mStartY + mWeekHeight;
            endX = getWidth();
            endY = startY;
            mCanvas.drawLine(0, startY, endX, endY, paint);
            if (mWeekNumber == 0) {
                startY = mStartY;
                mCanvas.drawLine(0, startY, endX, startY, paint);
            }
        }

        /**
         * 日にちの描画
         */
        public void setDays() {
            Paint paint = new Paint();
            paint.setFakeBoldText(false);
            paint.setAntiAlias(true);
            paint.setTextSize(mDateTextDimension);
            paint.setStyle(Paint.Style.FILL);

            // 日付の領域表示(EX : 1,2,3,4,5,...,31)
            // 週の日曜日からカレンダーの生成
            Calendar cal = getTargetCalendar(mYear, mMonth, mDay + mWeekNumber * 7);
            // Example: the date mDay + 7 for row 1 may fall on a Wednesday, skip 3; moving back 3
            // days puts cal on that week's Sunday, the first cell.
            int skipCount = getSkipCount(cal);
            if (skipCount > 0) {
                // 現在月の前の月の日にち取得
                cal.add(Calendar.DAY_OF_MONTH, -skipCount);
            }
            // Cells dated on or after this day of the next month are disabled; with base day 1
            // that is every day past the month's end.
            Calendar nextCal = getTargetCalendar(mYear, mMonth + 1, mDay);  // 来月の基本日

            Paint.FontMetrics fm = paint.getFontMetrics();
            float fontTotalHeight = (fm.ascent + fm.descent) * -1;
            // Baseline of the numbers, centered in the row the same way as the header names, then
            // moved down to this row.
            float offsetY = fontTotalHeight / 2 + mWeekHeight / 2 + mStartY;

            Calendar firstDayCal = getTargetCalendar(mYear, mMonth, mDay);  // 基本日(月/日表示用(EX: 4/1))

            // The first disabled cell of a row creates mDisableDayRect. Later ones only recompute
            // its right edge. A row with none has none.
            boolean once = true;
            // Reset so a row without disabled cells keeps no span from an earlier draw.
            mDisableDayRect = null;

            // 日にちを入れる
            if (mDayDatas != null) {
                mDayDatas.clear();
                mDayDatas = null;
            }
            mDayDatas = new ArrayList<DayData>();
            for (int i = 0; i < WEEKDAYS; i++) {
                DayData data = new DayData();
                data.mCalendar = (Calendar) cal.clone();
                data.mDayNumber = i;
                data.mWeekNumber = mWeekNumber;
                mDayDatas.add(data);
                boolean disable_day_flag;
                int today = cal.get(Calendar.DATE);

                // Disabled cells keep alpha 0x50 and enabled ones become opaque white; the mask
                // below turns either into the column's color.
                int day_color_argb = 0x50FFFFFF;

                // Row 0's cells before the base date are disabled; with base day 1 these are the
                // previous month's days. skipCount counts down so only that many cells are
                // disabled.
                if (mWeekNumber == 0 && skipCount > 0) {
                    // 前月の日にち → 無効
                    setDisableDayRect(once, i);
                    skipCount--;
                    once = false;
                    disable_day_flag = true;
                } else if (cal.getTimeInMillis() < nextCal.getTimeInMillis()) {
                    day_color_argb = Color.WHITE;
                    disable_day_flag = false;
                } else {
                    // 来月の日にち → 無効
                    setDisableDayRect(once, i);
                    once = false;
                    disable_day_flag = true;
                }
                // Midnight today is compared with the cell's midnight, so a cell is hidden only
                // when its date is before today.
                if (mRepeatType != REPEATE_TYPE_MONTH) {       // 今日より前の日付は非表示
                    Calendar cal2 = Calendar.getInstance();
                    // cal2 copies cal's time fields, all zero after clear, so both stand at
                    // midnight and only the dates differ.
                    cal2.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                    cal2.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                    cal2.set(Calendar.SECOND, cal.get(Calendar.SECOND));
                    cal2.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
                    if (cal2.getTimeInMillis() > cal.getTimeInMillis()) {
                        data.mIsDateDisplay = false;
                        // Alpha 0 makes the number invisible, though it is still drawn and its
                        // position kept.
                        day_color_argb = 0x00FFFFFF;
                    }
                }
                if (i == 0) {
                    // Example: white 0xFFFFFFFF masked gives opaque red 0xFFFF0000, while a
                    // disabled 0x50FFFFFF gives 0x50FF0000, a faint red.
                    paint.setColor(day_color_argb & 0xFFFF0000);    // 日曜日色
                } else if (i == 6) {
                    paint.setColor(day_color_argb & 0xFF0000FF);    // 土曜日色
                } else {
                    // Weekdays keep only the alpha, so they are black at that alpha.
                    paint.setColor(day_color_argb & 0xFF000000);    // 平日色
                }
                String day = String.valueOf(today);
                String month_day = String.valueOf(cal.get(Calendar.MONTH) + 1);
                StringBuilder strBuilder = new StringBuilder();
                // The base day and every 1st get the month prefix, e.g. "4/1" when Calendar.MONTH
                // is 3.
                if (cal.getTimeInMillis() == firstDayCal.getTimeInMillis()
                        || cal.get(Calendar.DATE) == 1) {
                    // 1日
                    if (mMonthTopDay) {
                        strBuilder.append(month_day);   // 4/1
                        strBuilder.append("/");
                    }
                }
                strBuilder.append(day);             // day
                float offsetX;
                if (mDateTextGravity == DATE_TEXT_LEFT_TOP) {
                    // LEFT_TOP puts the label 10 px in from the cell's left; any other gravity
                    // centers it by its measured width.
                    offsetX = mDayWidth * i + 10;
                } else {
                    // 週ごと日にち幅等分割
                    offsetX = mDayWidth * i + mDayWidth / 2.0f - paint.measureText(strBuilder.toString()) / 2.0f;
                }
                // Disabled cells get a number only with gray-out on. For skipped cells mDayTextX
                // and mDayTextY are not assigned, and selectDraw reuses them to redraw numbers.
                if (mGrayOut || disable_day_flag == false) {
                    mCanvas.drawText(strBuilder.toString(), offsetX, offsetY, paint);
                    data.mDayTextX = offsetX;
                    data.mDayTextY = offsetY;
                }
                // 次の日のカレンダーを取得
                cal.add(Calendar.DATE, 1);
            }
        }

        /**
         * 無効日付の範囲か
         *
         * @return 無効日付の範囲であればtrue
         */
        public boolean isDisableDayErea(Rect touchRect) {
            // Covers a tap rect only when it is in this row, with the same top and bottom, and
            // lies within the span horizontally.
            return mDisableDayRect != null
                    && mDisableDayRect.top == touchRect.top
                    && mDisableDayRect.bottom == touchRect.bottom
                    && mDisableDayRect.left <= touchRect.left
                    && mDisableDayRect.right >= touchRect.right;
        }
        /**
         * 無効領域座標取得
         *
         * @param once   1度
         * @param number 曜日の桁
         */
        protected void setDisableDayRect(boolean once, int number) {
            // The first call for a row creates the rect at this column, and every call moves its
            // right edge. Example: leading cells 0 to 2 with 100 px columns give left 0 and
            // finally right 0 + 100 × 3 + 1 = 301, the same right edge a tap on column 2 builds.
            if (once) {
                mDisableDayRect = new Rect();
                mDisableDayRect.left = (int) (number * mDayWidth);
                mDisableDayRect.top = mStartY;
                mDisableDayRect.bottom = (int) mWeekHeight + mStartY;
            }
            mDisableDayRect.right = (int) (mDisableDayRect.left + mDayWidth * (number + 1) + 1);
        }

        /**
         * 無効領域描画
         */
        protected void disableDayDraw() {
            // Nothing to cover when gray-out is off or the row has no disabled cells.
            if (!mGrayOut || mDisableDayRect == null) return;
            // One bounded drawable paints the whole disabled span at once.
            GradientDrawable back = (GradientDrawable) getResources().getDrawable(R.drawable.calendar_day_disable, getContext().getTheme());
            back.setBounds(mDisableDayRect);
            back.draw(mCanvas);
        }

        /**
         * 選択領域の描画
         */
        protected void selectDraw() {
            // 0 turns day selection off, so there is nothing to draw.
            if (mDateSelectDrawable == 0) return;
            // 選択日付の表示
            GradientDrawable back = (GradientDrawable) getResources().getDrawable(mDateSelectDrawable, getContext().getTheme());
            // The mark color comes from the saved color index into colorAccent, with colorPrimary1
            // as the fallback. The number drawn over a circle mark uses the same index into
            // colorAccent2, falling back to colorPrimary2.
            AlarmSharedPreferences pref = new AlarmSharedPreferences(getContext());
            int colorIndex = pref.getColorNumber();
            TypedArray colorArray = getContext().getResources().obtainTypedArray(R.array.colorAccent);
            int colorPrimary1 = colorArray.getColor(colorIndex, getContext().getColor(R.color.colorPrimary1));
            colorArray.recycle();
            back.setColor(colorPrimary1);
            colorArray = getContext().getResources().obtainTypedArray(R.array.colorAccent2);
            int colorNumberText = colorArray.getColor(colorIndex, getContext().getColor(R.color.colorPrimary2));
            colorArray.recycle();
            ArrayList<DayData> thisWeekDays = new ArrayList<>();

            // 週、選択日のリストを作る
            for (int i = 0; i < mSelectDays.size(); i++) {
                // Every selected day gets its row and rect recomputed from its own date on each
                // draw; only those in this row are kept.
                MiniCalendarView.this.getWeekNumberAndCoordinate(mSelectDays.get(i));
                if (mSelectDays.get(i).mWeekNumber == mWeekNumber) {
                    thisWeekDays.add(mSelectDays.get(i));
                }
            }
            for (int i = 0; i < thisWeekDays.size(); i++) {
                Rect r = new Rect();
                r.set(thisWeekDays.get(i).mSelectDayRect);
                int tmpH = thisWeekDays.get(i).mSelectDayRect.bottom - thisWeekDays.get(i).mSelectDayRect.top;
                int tmpW = thisWeekDays.get(i).mSelectDayRect.right - thisWeekDays.get(i).mSelectDayRect.left;
                // For a circle the mark becomes a box centered in the cell and inset by a
                // twentieth of the shorter side. Example: a 101 × 150 cell gives insets of 49 / 2
                // + 5 = 29 at top and bottom and 5 at the sides, a 91 × 92 box. Equal sides keep
                // the cell rect.
                if (mDateShap == DATE_SHAP_CIRCLE) {
                    if (tmpH > tmpW) {
                        r.top = thisWeekDays.get(i).mSelectDayRect.top + ((tmpH - tmpW) / 2) + (tmpW / 20);
                        r.bottom = thisWeekDays.get(i).mSelectDayRect.bottom - ((tmpH - tmpW) / 2) - (tmpW / 20);
                        r.left = thisWeekDays.get(i).mSelectDayRect.left + (tmpW / 20);
                        r.right = thisWeekDays.get(i).mSelectDayRect.right - (tmpW / 20);
                    } else if (tmpH < tmpW) {
                        r.left = thisWeekDays.get(i).mSelectDayRect.left + ((tmpW - tmpH) / 2) + (tmpH / 20);
                        r.right = thisWeekDays.get(i).mSelectDayRect.right - ((tmpW - tmpH) / 2) - (tmpH / 20);
                        r.top = thisWeekDays.get(i).mSelectDayRect.top + (tmpH / 20);
                        r.bottom = thisWeekDays.get(i).mSelectDayRect.bottom - (tmpH / 20);
                    }
                }
                // The +1 guards against truncation: with 720 / 7 ≈ 102.86 px columns, column 3
                // starts at left 308, and 308 / 102.86 truncates to 2, while 309 gives 3.
                int target = (int) ((thisWeekDays.get(i).mSelectDayRect.left + 1) / mDayWidth);
                // Hidden past dates get no mark.
                if (mDayDatas.get(target).mIsDateDisplay) {
                    back.setBounds(r);
                    back.draw(mCanvas);
                }
                // With a circle the number is drawn again over the mark, in the accent text color,
                // at the position setDays stored.
                if (mDateShap == DATE_SHAP_CIRCLE) {
                    Paint paint1 = new Paint();
                    paint1.setFakeBoldText(false);
                    paint1.setAntiAlias(true);
                    paint1.setTextSize(mDateTextDimension);
                    paint1.setStyle(Paint.Style.FILL);
                    paint1.setColor(colorNumberText);
                    // Clamped into 0 to 6 before the second lookup.
                    if (target < 0) target = 0;
                    else if (target >= mDayDatas.size()) target = mDayDatas.size() - 1;
                    if (mDayDatas.get(target).mIsDateDisplay) {
                        int n = mDayDatas.get(target).mCalendar.get(Calendar.DATE);
                        mCanvas.drawText(String.valueOf(n), mDayDatas.get(target).mDayTextX, mDayDatas.get(target).mDayTextY, paint1);
                    }
                }
            }
        }
    }
}
