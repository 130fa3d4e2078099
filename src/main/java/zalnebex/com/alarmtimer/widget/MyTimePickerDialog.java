package zalnebex.com.alarmtimer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import zalnebex.com.alarmtimer.R;

/**
 * A simple dialog containing an {@link TimePicker}.
 */
public class MyTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
        TimePicker.OnTimeChangedListener {

    /**
     * The callback interface used to indicate the user is done filling in the time (e.g. they
     * clicked on the 'OK' button).
     */
    public interface OnMyTimeSetListener {

        /**
         * @param view The view associated with this listener.
         * @param hourOfDay The hour that was set.
         * @param minute The minute that was set.
         */
        void onTimeSet(TimePicker view, int hourOfDay, int minute, boolean secondSetting);
    }

    /**
     * Bundle keys used to save and restore the picker state.
     */
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String IS_24_HOUR = "is24hour";

    private final TimePicker mTimePicker;
    private final OnMyTimeSetListener mTimeSetListener;

    private final int mInitialHourOfDay;
    private final int mInitialMinute;
    private final boolean mIs24HourView;

    /**
     * Creates a new time picker dialog.
     *
     * @param context the parent context
     * @param hourOfDay the initial hour
     * @param minute the initial minute
     * @param is24HourView whether this is a 24 hour view or AM/PM
     * @param listener the callback
     */
    public MyTimePickerDialog(Context context,
                                int hourOfDay, int minute, boolean is24HourView, OnMyTimeSetListener listener) {
        this(context, 0, hourOfDay, minute, is24HourView, listener);
    }

    /**
     * A theme id of 0 means the theme is taken from the timePickerDialogTheme attribute of the
     * context's theme.
     */
    static int resolveDialogTheme(Context context, int themeResId) {
        if (themeResId == 0) {
            final TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.timePickerDialogTheme,
                    outValue, true);
            return outValue.resourceId;
        } else {
            return themeResId;
        }
    }

    /**
     * Creates a new time picker dialog with the specified theme.
     *
     * @param context the parent context
     * @param themeResId the resource ID of the theme to apply to this dialog
     * @param hourOfDay the initial hour
     * @param minute the initial minute
     * @param is24HourView Whether this is a 24 hour view, or AM/PM.
     * @param listener the callback
     */
    public MyTimePickerDialog(Context context, int themeResId, int hourOfDay,
            int minute, boolean is24HourView, OnMyTimeSetListener listener) {
        super(context, resolveDialogTheme(context, themeResId));

        mTimeSetListener = listener;
        mInitialHourOfDay = hourOfDay;
        mInitialMinute = minute;
        mIs24HourView = is24HourView;

        // This is the themed context from the dialog, so the layout inflates with the dialog
        // theme.
        final Context themeContext = getContext();

        final LayoutInflater inflater = LayoutInflater.from(themeContext);
        final View view = inflater.inflate(R.layout.dialog_time_picker, null);
        setView(view);
        setButton(BUTTON_POSITIVE, themeContext.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, themeContext.getString(android.R.string.cancel), this);
        // Adds a third button. It reports the time with secondSetting set to true.
        setButton(BUTTON_NEUTRAL, themeContext.getString(R.string.btn_second_setting), this);

        mTimePicker = (TimePicker) view.findViewById(R.id.my_picker);

        mTimePicker.setIs24HourView(mIs24HourView);
        mTimePicker.setHour(mInitialHourOfDay);
        mTimePicker.setMinute(mInitialMinute);
        mTimePicker.setOnTimeChangedListener(this);
    }

    public TimePicker getTimePicker() {
        return mTimePicker;
    }

    /**
     * Button listeners are replaced here because the buttons exist only after show. The default
     * handler dismisses on every click. These handlers dismiss only when validateInput() passes,
     * so invalid typed input keeps the dialog open. The negative button keeps the default path.
     */
    public void show() {
        super.show();

        Button positiveButton = getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTimePicker.validateInput()) {
                    MyTimePickerDialog.this.onClick(MyTimePickerDialog.this, Dialog.BUTTON_POSITIVE);
                    dismiss();
                }
            }
        });

        Button secondButton = getButton(Dialog.BUTTON_NEUTRAL);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTimePicker.validateInput()) {
                    MyTimePickerDialog.this.onClick(MyTimePickerDialog.this, Dialog.BUTTON_NEUTRAL);
                    dismiss();
                }
            }
        });
    }

    /**
     * Hours are reported as 0 to 23 even in the 12-hour view. OK sends secondSetting as false and
     * the neutral button sends true. Each is skipped when no listener was given.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch(which) {
            case BUTTON_POSITIVE:
                if (mTimeSetListener != null) {
                    mTimeSetListener.onTimeSet(mTimePicker, mTimePicker.getHour(), mTimePicker.getMinute(), false);
                }
                break;
            case BUTTON_NEGATIVE:
                cancel();
                break;
            case BUTTON_NEUTRAL:
                if (mTimeSetListener != null) {
                    mTimeSetListener.onTimeSet(mTimePicker, mTimePicker.getHour(), mTimePicker.getMinute(), true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The listener is not called; the new time is reported only when a button is pressed.
     */
    public void updateTime(int hourOfDay, int minuteOfHour) {
        mTimePicker.setHour(hourOfDay);
        mTimePicker.setMinute(minuteOfHour);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
    }

    @Override
    public Bundle onSaveInstanceState() {
        final Bundle state = super.onSaveInstanceState();
        state.putInt(HOUR, mTimePicker.getHour());
        state.putInt(MINUTE, mTimePicker.getMinute());
        state.putBoolean(IS_24_HOUR, mTimePicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final int hour = savedInstanceState.getInt(HOUR);
        final int minute = savedInstanceState.getInt(MINUTE);
        mTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
        mTimePicker.setHour(hour);
        mTimePicker.setMinute(minute);
    }
}
