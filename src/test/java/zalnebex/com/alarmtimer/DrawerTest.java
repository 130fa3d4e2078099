/*
 * Drives each item of the side drawer from the launched main screen and checks what it leads to:
 * the manual, the settings list and what it stores, the colour theme and the reopen it causes, and
 * the ad and purchase states. Robolectric only records the screens the app starts, so each test
 * takes the recorded intent and opens it through AppHost.start. The helpers at the end find drawer
 * and settings rows by adapter position and read the stored settings straight from the database.
 */
package zalnebex.com.alarmtimer;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import zalnebex.com.alarmtimer.element.SettingElement;
import zalnebex.com.alarmtimer.provider.AlarmContract;
import zalnebex.com.alarmtimer.provider.AlarmDatabaseHelper;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalnebex.com.alarmtimer.AlarmTabTest.enter;
import static zalnebex.com.alarmtimer.AlarmTabTest.snackbar;
import static zalnebex.com.alarmtimer.AlarmTabTest.text;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Gives each test a fresh process: after each test the database, WorkManager and startup
     * singletons are cleared, so the next test does not reuse them.
     */
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void theManualShowsTheManualInTheThemesColourAndTheUpArrowClosesIt() throws Exception {
        Activity activity = AppHost.launch();
        Activity manual = open(activity, 0, ManualActivity.class);
        TextView text = manual.findViewById(R.id.manual_text);
        assertTrue(text.getText().toString().startsWith("ALARM TIMER - MANUAL\n"));
        assertEquals(manual.getColor(R.color.colorAccent1), text.getCurrentTextColor());
        // android.R.id.home is the toolbar's up arrow, and tapping it must finish the manual
        // screen.
        shadowOf(manual).clickMenuItem(android.R.id.home);
        assertTrue(manual.isFinishing());
    }

    @Test
    public void settingsAreEditedStoredAndReadBack() throws Exception {
        Activity activity = AppHost.launch();
        Activity settings = open(activity, 1, SettingsActivity.class);
        // The first setting gets three bad entries, and each is rejected with a snackbar: empty
        // text, zero, and a number beyond the int range.
        setting(settings, 0).performClick();
        enter("");
        assertEquals("Enter a value.", snackbar(settings));
        setting(settings, 0).performClick();
        enter("0");
        assertEquals("That value cannot be used.", snackbar(settings));
        setting(settings, 0).performClick();
        enter("99999999999");
        assertEquals("That value cannot be used.", snackbar(settings));
        // None of the bad entries changed the stored value, which is still 3.
        assertEquals(3, stored().mAlarmStopNum);
        setting(settings, 0).performClick();
        enter("4");
        setting(settings, 1).performClick();
        enter("2");
        // Row 2 is toggled through its checkbox, not through the row, and the stored silence flag
        // becomes true.
        setting(settings, 2).findViewById(R.id.item_check).performClick();
        setting(settings, 3).performClick();
        // Picks the third choice in row 3's list, which stores 10 and reads back as 10s; choose(1)
        // in row 5 stores 1, which shows as Snooze.
        AlarmTabTest.choose(2);
        setting(settings, 5).performClick();
        AlarmTabTest.choose(1);
        setting(settings, 4).performClick();
        // Row 4 hands off to the system sound settings instead of opening a list.
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        AppHost.settle();

        SettingElement stored = stored();
        assertEquals(4, stored.mAlarmStopNum);
        assertEquals(2, stored.mSnoozeStopNum);
        assertTrue(stored.mSilence);
        assertEquals(10, stored.mVolumeUp);
        assertEquals(1, stored.mPlayEndOpt);
        settings.finish();
        // A new settings screen must show the values read back from the database. Row 4 names the
        // default alarm sound: AppHost set it to media id 1, which is Morning Bell in DeviceMedia.
        Activity again = AppHost.start(SettingsActivity.class, null);
        assertEquals("4 times", text(setting(again, 0), R.id.item_value));
        assertEquals("2 times", text(setting(again, 1), R.id.item_value));
        assertEquals("10s", text(setting(again, 3), R.id.item_value));
        assertEquals("Default alarm sound", text(setting(again, 4), R.id.item_title));
        assertEquals("Default (Morning Bell)", text(setting(again, 4), R.id.item_value));
        assertEquals("Snooze", text(setting(again, 5), R.id.item_value));
    }

    @Test
    public void aColourThemeIsStoredAndTheAppReopensInItAtTheOpenItem() throws Exception {
        Activity activity = AppHost.launch();
        AlarmTabTest.addAlarm(activity, 6, 0);
        long id = AlarmTabTest.alarms(activity).get(0).mId;
        // Item 2 is the colour theme. Its dialog offers two styles, and the second one, at index
        // 1, is chosen.
        menuItem(activity, 2).performClick();
        AppHost.advance(100);
        GridView styles = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_style_gridView);
        assertEquals(2, styles.getCount());
        styles.performItemClick(styles.getChildAt(1), 1, 0);
        // Within about a second the choice is stored as colour 1, the screen finishes, and an
        // alarm-list intent carrying the first alarm's id is sent.
        AppHost.advance(1100);
        assertEquals(1, new AlarmSharedPreferences(activity).getColorNumber());
        assertTrue(activity.isFinishing());
        Intent reopen = shadowOf(activity).getNextStartedActivity();
        assertEquals("zalnebex.com.alarmtimer.ACTION_ALARM_LIST", reopen.getAction());
        assertEquals(id, reopen.getLongExtra("INTENT_EXTRA_ID", -1));
        // Opening that intent: colour number 1 shows as colorAccent2, the passed alarm's row shows
        // its ringtone view, and a later settings screen uses the same colour.
        Activity themed = AppHost.start(AlarmActivity.class, reopen);
        AppHost.advance(1000);
        assertEquals(themed.getColor(R.color.colorAccent2), ((TextView) themed.findViewById(R.id.title_text)).getCurrentTextColor());
        assertTrue(AlarmTabTest.row(themed, 0).findViewById(R.id.item_alarm_ringtone).isShown());
        Activity settings = AppHost.start(SettingsActivity.class, null);
        assertEquals(themed.getColor(R.color.colorAccent2), ((TextView) settings.findViewById(R.id.title_text)).getCurrentTextColor());
    }

    @Test
    public void withNoStoreNothingIsBoughtAndTheAdsStay() throws Exception {
        Activity activity = AppHost.launch();
        AppHost.allowRequestedPermissions(activity);
        // Item 3 is Hide ads. With no store in the test, the tap must leave the banner, all four
        // drawer items and an empty billing table.
        menuItem(activity, 3).performClick();
        AppHost.advance(1500);
        assertTrue(activity.findViewById(R.id.adView).isShown());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.nav_recycle_view)).getAdapter().getItemCount());
        assertEquals(0, activity.getContentResolver().query(AlarmContract.BillingTable.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void aPurchaseOfPremium01HidesTheBannerAndTheAdsItem() throws Exception {
        // A bought premium01 row (purchase_state 1) is in the billing table before launch. The app
        // then starts without the banner and drops the Hide ads item, leaving three.
        ContentValues purchase = new ContentValues();
        purchase.put("product_id", "premium01");
        purchase.put("purchase_state", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(AlarmContract.BillingTable.CONTENT_URI, purchase);
        Activity activity = AppHost.launch();
        assertFalse(activity.findViewById(R.id.adView).isShown());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.nav_recycle_view)).getAdapter().getItemCount());
    }

    @Test
    public void theBannerLoadsAndTabsDisplaysAndMenuTapsCountInterstitialChances() throws Exception {
        Activity activity = AppHost.launch();
        AppHost.allowRequestedPermissions(activity);
        // The banner reads Ad once its request has run after the grant.
        assertEquals("Ad", ((AdView) activity.findViewById(R.id.adView)).getText().toString());
        AlarmSharedPreferences preferences = new AlarmSharedPreferences(activity);
        // The counter starts at 0. The right display button, the timer tab and drawer item 0 each
        // add one, giving 3.
        assertEquals(0, preferences.getInterstitialAdCounter());
        activity.findViewById(R.id.display_right).performClick();
        AppHost.advance(500);
        activity.findViewById(R.id.navigation_timer).performClick();
        AppHost.advance(500);
        menuItem(activity, 0).performClick();
        AppHost.advance(1500);
        assertEquals(3, preferences.getInterstitialAdCounter());
    }

    @Test
    public void onEveryFourthCountTheStartScreenShowsForThreeAndAHalfSeconds() throws Exception {
        // With notifications granted up front, launch starts the start screen for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity activity = AppHost.launch();
        Intent start = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ApplicationStart.class.getName(), start.getComponent().getClassName());
        Activity startScreen = AppHost.start(ApplicationStart.class, start);
        // At 3000 ms the start screen is still showing and by 3600 ms it has finished. Its result
        // is fed back to the main screen by hand.
        AppHost.advance(3000);
        assertFalse(startScreen.isFinishing());
        AppHost.advance(600);
        assertTrue(startScreen.isFinishing());
        shadowOf(activity).receiveResult(start, shadowOf(startScreen).getResultCode(), null);
        // The counter is then 1. A relaunch from the launcher in the same test, with the
        // preferences kept, must open no start screen.
        assertEquals(1, new AlarmSharedPreferences(activity).getInterstitialAdCounter());

        Activity second = AppHost.restart();
        assertNull(shadowOf(second).getNextStartedActivityForResult());
    }

    @Test
    public void withoutNotificationPermissionTheAppAsksAndOnYesMakesChannelsAndAsksForABanner() throws Exception {
        Activity activity = AppHost.launch();
        // Without the grant, launch asks for it with request code 502. Until the request is
        // answered there are no notification channels and the banner is empty.
        assertEquals(502, shadowOf(activity).getLastRequestedPermission().requestCode);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertTrue(notifications.getNotificationChannels().isEmpty());
        assertEquals("", ((AdView) activity.findViewById(R.id.adView)).getText().toString());
        // Allowing the request creates four channels and loads the banner.
        AppHost.allowRequestedPermissions(activity);
        assertEquals(4, notifications.getNotificationChannels().size());
        assertEquals("Ad", ((AdView) activity.findViewById(R.id.adView)).getText().toString());
    }

    static android.view.View menuItem(Activity activity, int position) throws Exception {
        RecyclerView menu = activity.findViewById(R.id.nav_recycle_view);
        // Only laid-out rows have a holder; for an item off screen this gives null.
        return menu.findViewHolderForAdapterPosition(position).itemView;
    }

    static <T extends Activity> T open(Activity activity, int item, Class<T> screen) throws Exception {
        // The click only records the started intent. The test checks its target class and then
        // builds that screen itself.
        menuItem(activity, item).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T opened = AppHost.start(screen, intent);
        return opened;
    }

    static android.view.View setting(Activity settings, int position) {
        RecyclerView list = settings.findViewById(R.id.setting_recycler_view);
        // Settings rows by adapter position: 0 and 1 take counts, 2 has a checkbox, 3 and 5 open
        // lists, and 4 opens the sound settings.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static SettingElement stored() throws Exception {
        // Settles first, so writes posted from background threads reach the database before it is
        // read through the shared helper.
        AppHost.settle();
        return AlarmDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).querySettings();
    }
}
