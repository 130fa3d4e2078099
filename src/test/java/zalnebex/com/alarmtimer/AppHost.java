package zalnebex.com.alarmtimer;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import zalnebex.com.alarmtimer.service.TimerService;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the app and Robolectric leaves to the test: binding the app's own
 * service, starting the app from its launch intent, and letting its threads and looper run.
 */
public class AppHost {
    public static TimerService sService;

    /** Creates TimerService and hands its binder to whoever binds it, as the system would. */
    public static void bindTimerService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, TimerService.class).setAction("zalnebex.com.alarmtimer.ACTION_TIMER_SERVICE");
        sService = Robolectric.buildService(TimerService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TimerService.class), sService.onBind(intent));
    }

    /** Starts the app as a launcher does: the package's launch intent, not a named class. */
    public static Activity launch() throws Exception {
        bindTimerService();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle();
        return activity;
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

    /** Lets background threads finish and runs what they posted to the main looper. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Moves the clock on, running what comes due, then settles. */
    public static void advance(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }
}
