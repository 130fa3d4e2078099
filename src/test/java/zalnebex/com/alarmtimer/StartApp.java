/*
 * Runs the app once with native graphics, allows any permission it asked for, prints every visible
 * non-empty text in the window tree and saves the drawn decor view as a PNG.
 */
package zalnebex.com.alarmtimer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): opens the app as a launcher does, lets it run, prints the texts
 * its window shows and writes target/screen.png. A permission it asks for is allowed, as a user
 * would on first start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch();
        // Null when the app asked for nothing; otherwise all the names from the last request are
        // joined into one line.
        String permission = shadowOf(activity).getLastRequestedPermission() == null ? null
                : String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        if (permission != null) {
            System.out.println("The app asks for " + permission + "; the user allows it.");
            AppHost.allowRequestedPermissions(activity);
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("Started " + activity.getClass().getName() + "; its window shows:");
        printTexts(decor);
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw produce
        // real pixels rather than an empty image.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // The stream is closed even if compress fails; the target directory must already exist, or
        // opening the file throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown also checks ancestors, so a hidden view is skipped together with all of its
        // children.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
