/*
 * UI tests that drive the alarm list screen through AppHost, which launches, restarts and
 * recreates the app, grants permissions and advances the clock. Each test adds alarms with the add
 * button and the clock dialog, edits a row through the dialogs its buttons open, and checks the
 * database through AlarmDatabaseHelper, the AlarmManager shadow and the row's text. The static
 * helpers below are shared, and AlarmSetTest imports next and nextDay. Most steps call
 * AppHost.advance so that delayed work, such as dialogs opening after a choice, can run before the
 * next step.
 */
package zalnebex.com.alarmtimer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import zalnebex.com.alarmtimer.element.AlarmElement;
import zalnebex.com.alarmtimer.element.DayData;
import zalnebex.com.alarmtimer.element.MusicElement;
import zalnebex.com.alarmtimer.provider.AlarmContract;
import zalnebex.com.alarmtimer.provider.AlarmDatabaseHelper;
import zalnebex.com.alarmtimer.view.MiniCalendarView;
import zalnebex.com.alarmtimer.widget.MiniCalendarAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTabTest {
    /**
     * Sets up and tears down the app host around every test.
     */
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void addingTwoAlarmsStoresListsAndSchedulesThemInTimeOrder() throws Exception {
        Activity activity = AppHost.launch();
        // Added out of time order, so the assertions show that storage, scheduling and the list
        // all sort by clock time.
        addAlarm(activity, 9, 15);
        addAlarm(activity, 7, 30);
        List<AlarmElement> alarms = alarms(activity);
        assertEquals(2, alarms.size());
        assertEquals("07:30:00", alarms.get(0).mAlarmClock);
        assertEquals(2, shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals("07:30", text(row(activity, 0), R.id.item_clock_text));
        assertEquals("09:15", text(row(activity, 1), R.id.item_clock_text));
        // The empty-list view is hidden once any alarm exists.
        assertFalse(activity.findViewById(R.id.alarm_data_nothing).isShown());
    }

    @Test
    public void editingTheTimeStoresAndSchedulesIt() throws Exception {
        Activity activity = AppHost.launch();
        addAlarm(activity, 9, 15);
        row(activity, 0).findViewById(R.id.item_clock_btn).performClick();
        // Tapping the row's clock opens the clock dialog, which is the latest dialog shown.
        setClock(ShadowDialog.getLatestDialog(), 6, 5);
        AppHost.advance(500);
        assertEquals("06:05:00", alarms(activity).get(0).mAlarmClock);
        assertEquals(next(6, 5), nextScheduled(activity));
    }

    @Test
    public void repeatOnDaysOfTheWeekStoresTheDaysAndSchedulesTheNextOne() throws Exception {
        Activity activity = AppHost.launch();
        addAlarm(activity, 6, 0);
        row(activity, 0).findViewById(R.id.item_alarm_date).performClick();
        // Entry 1 picks day-of-week repeat, matching the stored mRepeatType 1.
        choose(1);
        AppHost.advance(100);
        Dialog week = ShadowDialog.getLatestDialog();
        ListView days = week.findViewById(R.id.list_view);
        // Rows 1 and 5 are Monday and Friday, which set bits 1 and 5: 2 + 32 = 34 = 0x22.
        days.getChildAt(1).performClick();
        days.getChildAt(5).performClick();
        week.findViewById(R.id.dialog_btn_ok).performClick();
        AppHost.advance(500);
        AlarmElement alarm = alarms(activity).get(0);
        assertEquals(1, alarm.mRepeatType);
        assertEquals(0x22, alarm.mWeek);
        assertEquals(nextDay(6, 0, day -> day.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
                || day.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY), nextScheduled(activity));
        assertEquals("Mon, Fri", text(row(activity, 0), R.id.item_week_text));
    }

    @Test
    public void repeatOnChosenDatesTakesThemFromTheCalendar() throws Exception {
        Activity activity = AppHost.launch();
        // Grants what the activity has asked for so far, before the calendar dialog is needed.
        AppHost.allowRequestedPermissions(activity);
        addAlarm(activity, 6, 0);
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.add(Calendar.DAY_OF_MONTH, 3);
        row(activity, 0).findViewById(R.id.item_alarm_date).performClick();
        choose(3);
        // The date three days ahead may fall in the next month; tapDay turns the calendar to its
        // page first.
        tapDay(inThreeDays);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        AppHost.advance(500);
        AlarmElement alarm = alarms(activity).get(0);
        assertEquals(3, alarm.mRepeatType);
        assertEquals(1, alarm.mDateList.size());
        assertEquals(inThreeDays.get(Calendar.DAY_OF_YEAR), alarm.mDateList.get(0).mCalendar.get(Calendar.DAY_OF_YEAR));
        assertEquals(nextDay(6, 0, day -> day.get(Calendar.DAY_OF_YEAR) == inThreeDays.get(Calendar.DAY_OF_YEAR)),
                nextScheduled(activity));

        // The screen turns while the calendar is open: it comes back with the chosen day.
        row(activity, 0).findViewById(R.id.item_alarm_date).performClick();
        choose(3);
        calendarPage(inThreeDays);
        // A device also parcels the saved state, which Robolectric's re-creation leaves out.
        Bundle state = new Bundle();
        ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("").onSaveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.recycle();
        // After re-creation, the dialog's calendar page must still carry the chosen day.
        AppHost.recreate();
        ArrayList<DayData> days = calendarPage(inThreeDays).getSelectDays();
        assertEquals(1, days.size());
        assertEquals(inThreeDays.get(Calendar.DAY_OF_YEAR), days.get(0).mCalendar.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void repeatOnWeekdaysExceptADateSkipsThatDate() throws Exception {
        Activity activity = AppHost.launch();
        addAlarm(activity, 6, 0);
        Calendar excluded = Calendar.getInstance();
        // The date to exclude is the day the new 06:00 alarm would next ring.
        excluded.setTimeInMillis(next(6, 0));
        row(activity, 0).findViewById(R.id.item_alarm_date).performClick();
        choose(2);
        // With type 2 chosen, this button leads on to the calendar where dates are excluded.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_other).performClick();
        AppHost.advance(500);
        tapDay(excluded);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        AppHost.advance(500);
        AlarmElement alarm = alarms(activity).get(0);
        assertEquals(2, alarm.mRepeatType);
        // 0x7f sets all seven weekday bits, so only the excluded date removes a day, and the alarm
        // moves exactly one day later.
        assertEquals(0x7f, alarm.mWeek);
        assertEquals(next(6, 0) + 24 * 3600 * 1000L, nextScheduled(activity));
    }

    @Test
    public void repeatMonthlyOnDaysOfTheMonth() throws Exception {
        Activity activity = AppHost.launch();
        addAlarm(activity, 6, 0);
        row(activity, 0).findViewById(R.id.item_alarm_date).performClick();
        choose(4);
        // Page 0 of the calendar; the 28th exists in every month, so the day is valid whichever
        // month the page shows.
        Calendar page = ((MiniCalendarAdapter) pager().getAdapter()).getCalendar(0);
        page.set(Calendar.DAY_OF_MONTH, 28);
        tapDay(page);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        AppHost.advance(500);
        AlarmElement alarm = alarms(activity).get(0);
        assertEquals(4, alarm.mRepeatType);
        assertEquals(28, alarm.mDateList.get(0).mCalendar.get(Calendar.DAY_OF_MONTH));
        assertEquals(nextDay(6, 0, day -> day.get(Calendar.DAY_OF_MONTH) == 28), nextScheduled(activity));
        assertEquals("28", text(row(activity, 0), R.id.item_day_text));
    }

    @Test
    public void aSystemSoundIsPreviewedAndStored() throws Exception {
        Activity activity = AppHost.launch();
        addAlarm(activity, 6, 0);
        Dialog sounds = alarmSounds(activity);
        ((ListView) sounds.findViewById(R.id.list_view)).getChildAt(0).performClick();
        // The wait lets the tapped sound's preview start.
        AppHost.advance(600);
        assertNotNull(AppHost.playing());
        sounds.findViewById(R.id.dialog_btn_ok).performClick();
        AppHost.advance(500);
        AlarmElement alarm = alarms(activity).get(0);
        assertEquals(1, alarm.mRingtoneSoundType);
        assertEquals("Morning Bell", alarm.mRingtoneSoundName);
        assertEquals("content://media/internal/audio/media/1", alarm.mRingtoneSoundUri.toString());
        assertEquals("Morning Bell", text(row(activity, 0), R.id.item_ringtone_song_text));

        // OK at once after a tap: the tapped sound is stored, and no preview starts after the dialog.
        sounds = alarmSounds(activity);
        ((ListView) sounds.findViewById(R.id.list_view)).getChildAt(1).performClick();
        // OK is pressed before the preview delay has passed.
        sounds.findViewById(R.id.dialog_btn_ok).performClick();
        AppHost.advance(600);
        assertNull(AppHost.playing());
        assertEquals("Night Owl", alarms(activity).get(0).mRingtoneSoundName);
        // Back ends the preview; then OK with no tap keeps the stored sound.
        sounds = alarmSounds(activity);
        ((ListView) sounds.findViewById(R.id.list_view)).getChildAt(0).performClick();
        AppHost.advance(600);
        // cancel() stands for the Back key.
        sounds.cancel();
        AppHost.advance(100);
        assertNull(AppHost.playing());
        // The list is reopened and confirmed with no tap.
        alarmSounds(activity).findViewById(R.id.dialog_btn_ok).performClick();
        AppHost.advance(500);
        assertEquals("Night Owl", alarms(activity).get(0).mRingtoneSoundName);

        row(activity, 0).findViewById(R.id.item_ringtone_song_btn).performClick();
        // Entry 0 sets the sound type back to 0.
        choose(0);
        assertEquals(0, alarms(activity).get(0).mRingtoneSoundType);
    }

    /** Opens the row's list of alarm sounds. */
    static Dialog alarmSounds(Activity activity) throws Exception {
        row(activity, 0).findViewById(R.id.item_ringtone_song_btn).performClick();
        // Entry 1 of the sound-type choice opens the list of sounds.
        choose(1);
        AppHost.advance(100);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aSongChosenInTheSongListIsHandedBackToTheRow() throws Exception {
        Activity activity = AppHost.launch();
        addAlarm(activity, 6, 0);
        row(activity, 0).findViewById(R.id.item_ringtone_song_btn).performClick();
        // The first attempt at entry 4 only asks for permission. After granting it, entry 4 is
        // picked again, and entry 1 then chooses ordering by artist.
        choose(4);
        AppHost.allowRequestedPermissions(activity);
        row(activity, 0).findViewById(R.id.item_ringtone_song_btn).performClick();
        choose(4);
        choose(1);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(1, request.getIntExtra("INTENT_EXTRA_TYPE", -1));
        // The song list is started with the row's own request, so it receives the id and type
        // extras.
        Activity songs = AppHost.start(SongListActivity.class, request);
        ListView list = songs.findViewById(R.id.song_list_view);
        // By artist: the tab Bo, Apple Tree, the tab Cara, Blue Sky, Avenue
        assertEquals("Apple Tree", ((MusicElement) list.getItemAtPosition(1)).mTitle);
        // Row 1 is the first song under the first artist tab.
        list.performItemClick(list.getChildAt(1), 1, 0);
        songs.finish();
        // Hands the song list's result back to the alarm screen, as the platform would.
        shadowOf(activity).receiveResult(request, shadowOf(songs).getResultCode(), shadowOf(songs).getResultIntent());
        AppHost.advance(500);
        AlarmElement alarm = alarms(activity).get(0);
        assertEquals(4, alarm.mRingtoneSoundType);
        assertEquals("Apple Tree", alarm.mRingtoneSoundName);
        assertEquals(12, alarm.mRingtoneSoundId);
        assertEquals("content://media/external/audio/media/12", alarm.mRingtoneSoundUri.toString());
        assertEquals(1, alarm.mSongType);
    }

    @Test
    public void ringTimeSnoozeAndVibrationEditsAreStored() throws Exception {
        Activity activity = AppHost.launch();
        addAlarm(activity, 6, 0);
        row(activity, 0).findViewById(R.id.item_ringtone_time_btn).performClick();
        // Entry 2 makes the ring time a count of minutes: "3" is stored as 180 seconds and shown
        // as "3 min".
        choose(2);
        enter("3");
        row(activity, 0).findViewById(R.id.item_snooze_interval_btn).performClick();
        // A number beyond the int range is refused with a snackbar, and the old value is kept.
        enter("99999999999");
        assertEquals("That value cannot be used.", snackbar(activity));
        row(activity, 0).findViewById(R.id.item_snooze_interval_btn).performClick();
        enter("7");
        row(activity, 0).findViewById(R.id.item_snooze_num_btn).performClick();
        choose(1);
        enter("99999999999");
        assertEquals("That value cannot be used.", snackbar(activity));
        row(activity, 0).findViewById(R.id.item_snooze_num_btn).performClick();
        choose(1);
        enter("2");
        // One tap on the vibrate switch leaves mVibrateFlg false.
        row(activity, 0).findViewById(R.id.item_vibrate).performClick();
        AppHost.advance(500);
        AlarmElement alarm = alarms(activity).get(0);
        assertEquals(2, alarm.mRingtoneTimeType);
        assertEquals(180, alarm.mRingtoneTime);
        assertEquals(7, alarm.mSnoozeInterval);
        assertEquals(2, alarm.mSnoozeNum);
        assertFalse(alarm.mVibrateFlg);
        View row = row(activity, 0);
        assertEquals("3 min", text(row, R.id.item_ringtone_time_text));
        assertEquals("7 min", text(row, R.id.item_snooze_interval_text));
        assertEquals("2 times", text(row, R.id.item_snooze_num_text));
    }

    @Test
    public void theMessageIsStoredAndAnEmptyOneClearsIt() throws Exception {
        Activity activity = AppHost.launch();
        addAlarm(activity, 6, 0);
        row(activity, 0).findViewById(R.id.item_message_btn).performClick();
        enter("Take the bins out");
        assertEquals("Take the bins out", alarms(activity).get(0).mMessage);
        assertEquals("Take the bins out", text(row(activity, 0), R.id.item_message_text));
        row(activity, 0).findViewById(R.id.item_message_btn).performClick();
        // An empty entry is stored as an empty string.
        enter("");
        assertEquals("", alarms(activity).get(0).mMessage);
    }

    @Test
    public void switchingOffAndOnCancelsAndSchedulesTheAlarm() throws Exception {
        Activity activity = AppHost.launch();
        addAlarm(activity, 6, 0);
        AlarmManager manager = activity.getSystemService(AlarmManager.class);
        // Switching off removes every scheduled alarm; switching back on schedules the next 06:00.
        row(activity, 0).findViewById(R.id.item_alarm_onoff).performClick();
        AppHost.advance(500);
        assertFalse(alarms(activity).get(0).mAlarmFlg);
        assertTrue(shadowOf(manager).getScheduledAlarms().isEmpty());
        assertEquals("The alarm is off.", snackbar(activity));
        row(activity, 0).findViewById(R.id.item_alarm_onoff).performClick();
        AppHost.advance(500);
        assertTrue(alarms(activity).get(0).mAlarmFlg);
        assertEquals(next(6, 0), nextScheduled(activity));
        assertTrue(snackbar(activity).startsWith("The alarm is on. It rings in "));
    }

    @Test
    public void theDisplayTypeCyclesAndIsKeptWhenTheAppStartsAgain() throws Exception {
        Activity activity = AppHost.launch();
        addAlarm(activity, 6, 0);
        row(activity, 0).findViewById(R.id.item_more_less_btn).performClick();
        // Each display type is told apart by a view only its row layout has, such as
        // item_repeat_type.
        activity.findViewById(R.id.display_right).performClick();
        AppHost.advance(500);
        assertNotNull(row(activity, 0).findViewById(R.id.item_repeat_type));
        // Restarting the app shows the display type is kept.
        activity = AppHost.restart();
        assertNotNull(row(activity, 0).findViewById(R.id.item_repeat_type));
        activity.findViewById(R.id.display_left).performClick();
        AppHost.advance(500);
        assertNotNull(row(activity, 0).findViewById(R.id.item_alarm_onoff));
        activity.findViewById(R.id.display_left).performClick();
        AppHost.advance(500);
        assertNotNull(row(activity, 0).findViewById(R.id.item_alarm_clock));
    }

    @Test
    public void aRowSwipedRightWaitsUnderUndoThenIsDeletedWithItsAlarm() throws Exception {
        Activity activity = AppHost.launch();
        addAlarm(activity, 6, 0);
        addAlarm(activity, 7, 0);
        addAlarm(activity, 8, 0);
        row(activity, 0).findViewById(R.id.item_more_less_btn).performClick();
        AppHost.advance(500);
        // The swiped row leaves the list at once, but it stays in the database while its undo is
        // offered.
        swipeRight(activity, 0);
        assertEquals("07:00", text(row(activity, 0), R.id.item_clock_text));
        assertEquals(3, alarms(activity).size());
        List<View> undo = new ArrayList<>();
        // The snackbar's action views are collected in tree order; the last one is taken as the
        // newest undo.
        collect(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action, undo);
        undo.get(undo.size() - 1).performClick();
        AppHost.advance(500);
        assertEquals("06:00", text(row(activity, 0), R.id.item_clock_text));

        // A tap commits the waiting row, unless the next swipe comes first; that row then waits.
        swipeRight(activity, 0);
        long time = SystemClock.uptimeMillis();
        // A tap near the top of the window, away from the rows.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 5, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 200, 5, 0));
        swipeRight(activity, 0);
        // Within a second one swiped row is deleted; the other waits until its undo time runs out
        // within the next eight seconds.
        AppHost.advance(1000);
        assertEquals(2, alarms(activity).size());
        AppHost.advance(8000);
        List<AlarmElement> left = alarms(activity);
        assertEquals(1, left.size());
        assertEquals("08:00:00", left.get(0).mAlarmClock);
        // Only the 08:00 alarm remains scheduled.
        assertEquals(1, shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals(next(8, 0), nextScheduled(activity));
    }

    @Test
    public void aRowIsReadByItsIdTogetherWithTheCallersSelection() throws Exception {
        Activity activity = AppHost.launch();
        addAlarm(activity, 6, 0);
        addAlarm(activity, 7, 0);
        AlarmElement seven = alarms(activity).get(1);
        // The query combines an id-appended URI with a selection, and the row must still be
        // returned.
        Cursor cursor = activity.getContentResolver().query(ContentUris.withAppendedId(AlarmContract.AlarmTable.CONTENT_URI, seven.mId),
                null, "alarm_clock = ?", new String[]{"07:00:00"}, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    /** The row keeps its location section hidden, open or closed (AlarmAdapter.setMoreLess), so
     *  the test taps it where a user cannot. */
    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void theLocationDialogGetsAFixAndStoresTheAddressLabelAndRange() throws Exception {
        // The DeviceGeocoder shadow supplies the address lookup for the simulated location.
        Activity activity = AppHost.launch();
        addAlarm(activity, 6, 0);
        // The first tap only asks for location permission; after it is granted, the second tap
        // opens the dialog.
        row(activity, 0).findViewById(R.id.item_alarm_location).performClick();
        AppHost.allowRequestedPermissions(activity);
        row(activity, 0).findViewById(R.id.item_alarm_location).performClick();
        AppHost.advance(100);
        LocationManager locations = activity.getSystemService(LocationManager.class);
        // The GPS provider is enabled before the dialog's GPS button asks it for a location.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_gps_btn).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        AppHost.advance(500);
        // The two address lines are joined with the platform line separator.
        assertEquals("1 Harbour Road" + System.lineSeparator() + "Example Town", text(dialog.getWindow().getDecorView(), R.id.dialog_address_text));
        ((EditText) dialog.findViewById(R.id.dialog_edit_text_1)).setText("Harbour");
        ((EditText) dialog.findViewById(R.id.dialog_edit_text_2)).setText("300");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.advance(500);
        AlarmElement alarm = alarms(activity).get(0);
        assertEquals("Harbour", alarm.mLocationLabel);
        assertEquals(300, alarm.mLocationRange);
        assertEquals(35.5, alarm.mLatitude, 0);
        assertEquals(139.25, alarm.mLongitude, 0);
        assertEquals("300 m", text(row(activity, 0), R.id.item_range_text));

        row(activity, 0).findViewById(R.id.item_alarm_location).performClick();
        // Item 2 opens a map view; the comma in the query is encoded as %2C.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=35.5%2C139.25", map.getData().toString());
        assertEquals("com.google.android.apps.maps", map.getPackage());

        // The dialog is closed while the geocoder still looks the next fix up.
        row(activity, 0).findViewById(R.id.item_alarm_location).performClick();
        // Item 0 opens the location dialog again.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        AppHost.advance(100);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_gps_btn).performClick();
        List<Runnable> lookups = new ArrayList<>();
        // Captures the address lookup task instead of running it, so the dialog can be dismissed
        // first.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        shadowOf(locations).simulateLocation(fix);
        AppHost.advance(100);
        dialog.dismiss();
        // Running the lookup after dismissal must neither throw nor change the stored label.
        lookups.get(0).run();
        AppHost.advance(500);
        assertEquals("Harbour", alarms(activity).get(0).mLocationLabel);
    }

    /** Drags the row at position to the right, through the activity's window; it starts clear of
     *  the left edge, where the drag would open the drawer. */
    static void swipeRight(Activity activity, int position) throws Exception {
        View item = row(activity, position);
        int[] at = new int[2];
        item.getLocationInWindow(at);
        // The drag runs along the row's vertical middle and starts 60 px from the left edge.
        float y = at[1] + item.getHeight() / 2f;
        float width = item.getWidth();
        long time = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 60, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 20 ms apart carry the touch to 80% of the row's width, for example 640 px
            // of an 800 px row.
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, 60 + width * step / 10 * 0.8f, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, 60 + width * 0.8f, y, 0));
        // Leaves time for the swipe to settle.
        AppHost.advance(400);
    }

    /** The text of the snackbar shown last. */
    static String snackbar(Activity activity) {
        List<View> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), R.id.custom_text, texts);
        // The last match in tree order is taken as the newest snackbar.
        return ((TextView) texts.get(texts.size() - 1)).getText().toString();
    }

    static void collect(View view, int id, List<View> found) {
        // The search is depth-first, parent before children, and adds every match.
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /** The next time at hour:minute:00 on a day that dayOk accepts. */
    static long nextDay(int hour, int minute, java.util.function.Predicate<Calendar> dayOk) {
        Calendar day = Calendar.getInstance();
        // Starts at the next hour:minute and steps forward one day at a time until dayOk accepts
        // the day; the loop only ends if some day is accepted.
        day.setTimeInMillis(next(hour, minute));
        while (!dayOk.test(day)) day.add(Calendar.DAY_OF_MONTH, 1);
        return day.getTimeInMillis();
    }

    static ViewPager pager() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_new_edit_calendar_pager);
    }

    /** Turns the mini calendar dialog to the page of day's month, drawn as the screen draws it. */
    static MiniCalendarView calendarPage(Calendar day) throws Exception {
        ViewPager pager = pager();
        MiniCalendarAdapter adapter = (MiniCalendarAdapter) pager.getAdapter();
        int page = adapter.getPosition(day);
        // false jumps straight to the page without scrolling.
        pager.setCurrentItem(page, false);
        AppHost.advance(200);
        MiniCalendarView calendar = adapter.findFragmentByPosition(pager, page).getMiniCalendarView();
        calendar.draw(new Canvas(Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(), Bitmap.Config.ARGB_8888)));
        return calendar;
    }

    /** Taps a day on the mini calendar dialog's page of its month. */
    static void tapDay(Calendar day) throws Exception {
        MiniCalendarView calendar = calendarPage(day);
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // The grid is Sunday-first, so the cell is the first day's weekday offset plus the day
        // minus one. For example, a month starting on Wednesday (4) puts the 10th at 3 + 9 = 12.
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + day.get(Calendar.DAY_OF_MONTH) - 1;
        // Cell 12 is in column 5, so x = 5.5 × width / 7.
        float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7;
        // Assumes a 50 px header above six rows; cell 12 is in row 1, so y = 50 + 1.5 × (height −
        // 50) / 6.
        float y = 50 + (cell / 7 + 0.5f) * (calendar.getHeight() - 50) / 6;
        long time = SystemClock.uptimeMillis();
        calendar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static List<AlarmElement> alarms(Activity activity) {
        // Returns the alarms in clock-time order, as the first test asserts.
        return AlarmDatabaseHelper.getInstance(activity).queryAlarmList(-1, 0, null);
    }

    static long nextScheduled(Activity activity) {
        // The trigger time of the earliest alarm the AlarmManager shadow holds.
        return shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime;
    }

    /** The next time the clock shows hour:minute:00. */
    static long next(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time equal to now counts as passed and moves to tomorrow.
        if (!next.after(now)) next.add(Calendar.DAY_OF_MONTH, 1);
        return next.getTimeInMillis();
    }

    static View row(Activity activity, int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.alarm_recycler_view);
        // Scrolling and then advancing lets the row be laid out, so that its view holder exists.
        list.scrollToPosition(position);
        AppHost.advance(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void setClock(Dialog clock, int hour, int minute) {
        ((NumberPicker) clock.findViewById(R.id.time_number_1)).setValue(hour);
        ((NumberPicker) clock.findViewById(R.id.time_number_2)).setValue(minute);
        ((NumberPicker) clock.findViewById(R.id.time_number_3)).setValue(0);
        // Seconds are set to 0 before confirming with the yes button.
        clock.findViewById(R.id.number_clock_number_yes).performClick();
    }

    /** Taps entry index of the latest choice dialog and waits for it to report. */
    static void choose(int index) throws Exception {
        AppHost.advance(100);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // The child index is the position among the visible rows.
        list.getChildAt(index).performClick();
        AppHost.advance(600);
    }

    static void enter(String value) throws Exception {
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.dialog_edit_text)).setText(value);
        // The positive button confirms the edit, and the wait lets the change be stored.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.advance(500);
    }

    /** The add button, the clock dialog at hour:minute, then leaves the repeat dialog that opens. */
    static void addAlarm(Activity activity, int hour, int minute) throws Exception {
        activity.findViewById(R.id.fab).performClick();
        setClock(ShadowDialog.getLatestDialog(), hour, minute);
        // The wait lets the repeat dialog open after the clock is set, so that it becomes the
        // latest dialog.
        AppHost.advance(1000);
        ShadowDialog.getLatestDialog().dismiss();
    }
}
