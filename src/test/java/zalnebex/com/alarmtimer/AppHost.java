package zalnebex.com.alarmtimer;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalnebex.com.alarmtimer.provider.AlarmDatabaseHelper;
import zalnebex.com.alarmtimer.service.TimerService;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the app and Robolectric leaves to the test: binding the app's own
 * service, starting the app from its launch intent, letting its threads and looper run, and, as
 * a rule, the start and the end of the app's process around each test: the system creates the
 * app's content providers when the process starts (Robolectric creates them on first use only,
 * which leaves WorkManager's initializer unrun), and a new process starts with fresh static
 * fields, which Robolectric keeps from one test to the next.
 */
public class AppHost extends ExternalResource {
    @Override
    protected void before() {
        Robolectric.setupContentProvider(InitializationProvider.class, "zalnebex.com.alarmtimer.androidx-startup");
        deviceSounds();
    }

    @Override
    protected void after() {
        // The process ends: its screens go (their timers with them) and its statics are cleared.
        for (int i = sScreens.size() - 1; i >= 0; i--) {
            try {
                sScreens.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // a screen that the test has destroyed itself
            }
        }
        sScreens.clear();
        reset(AlarmDatabaseHelper.class, "sSingleton");
        reset(WorkManagerImpl.class, "sDelegatedInstance");
        reset(WorkManagerImpl.class, "sDefaultInstance");
        reset(AppInitializer.class, "sInstance");
    }

    private static void reset(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static TimerService sService;

    /** Creates TimerService and hands its binder to whoever binds it, as the system would. */
    public static void bindTimerService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, TimerService.class).setAction("zalnebex.com.alarmtimer.ACTION_TIMER_SERVICE");
        sService = Robolectric.buildService(TimerService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TimerService.class), sService.onBind(intent));
    }

    /** The device's sounds: its media store, and every sound URI plays for SOUND_MILLIS. */
    public static void deviceSounds() {
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ALARM_ALERT, "content://media/internal/audio/media/1");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
        PLAYERS.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(shadow));
    }

    public static final List<ShadowMediaPlayer> PLAYERS = new ArrayList<>();

    /** The player that is playing now, or null. */
    public static ShadowMediaPlayer playing() {
        for (ShadowMediaPlayer player : PLAYERS) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) return player;
        }
        return null;
    }

    public static final int SOUND_MILLIS = 30_000;

    /** Starts the app as a launcher does: the package's launch intent, not a named class. */
    public static Activity launch() throws Exception {
        bindTimerService();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = start(launcher, launch);
        sLaunched = sScreens.get(sScreens.size() - 1);
        return activity;
    }

    private static final List<ActivityController<? extends Activity>> sScreens = new ArrayList<>();
    private static ActivityController<? extends Activity> sLaunched;

    /** Opens a screen with the intent that the app sent for it, and lets it settle. */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        sScreens.add(controller);
        settle();
        return controller.get();
    }

    /** The user leaves the app (its screen is paused) and comes back. */
    public static void pause() throws InterruptedException {
        sLaunched.pause();
        settle();
    }

    public static void resume() throws InterruptedException {
        sLaunched.resume();
        settle();
    }

    /** Leaves the app (its screen is destroyed) and starts it again from the launcher. */
    public static Activity restart() throws Exception {
        sLaunched.pause().stop().destroy();
        sScreens.remove(sLaunched);
        settle();
        return launch();
    }

    /** The device turns: the launched screen is made again from its saved state. */
    public static Activity recreate() throws InterruptedException {
        sLaunched.recreate();
        settle();
        return sLaunched.get();
    }

    /** Answers the app's last permission request as a user who taps Allow. */
    public static void allowRequestedPermissions(Activity activity) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** Lets background threads finish and runs what they posted to the main looper: it waits
     *  until the looper has had nothing to run for 120 ms (at least 200 ms, at most 5 s). */
    public static void settle() throws InterruptedException {
        int quiet = 0;
        for (int round = 0; round < 250 && (round < 10 || quiet < 6); round++) {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Moves the clock on in a hundred steps of 100 ms or more, letting threads and the looper run
     *  at each. */
    public static void advance(long millis) throws InterruptedException {
        long step = Math.max(100, millis / 100);
        for (long done = 0; done < millis; done += step) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - done)));
        }
        settle();
    }
}
