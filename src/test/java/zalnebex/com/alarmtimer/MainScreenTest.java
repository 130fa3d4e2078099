/*
 * Launches the app as a launcher does and checks the first screen. The alarm tab is selected with
 * its empty-list message, its add button and its banner, and the side drawer lists its four menu
 * items in order.
 */
package zalnebex.com.alarmtimer;

import android.app.Activity;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Sets up the startup provider and device sounds before each test; afterwards it destroys the
     * screens and clears the singletons.
     */
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void launcherOpensTheAlarmTabAndTheDrawerListsTheMenu() throws Exception {
        Activity activity = AppHost.launch();

        assertEquals("Alarm", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        TextView empty = activity.findViewById(R.id.alarm_data_nothing);
        assertTrue(empty.isShown());
        assertEquals("No alarms yet. Tap + to add one.", empty.getText().toString());
        assertTrue(activity.findViewById(R.id.fab).isShown());
        assertTrue(activity.findViewById(R.id.adView).isShown());
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_nav_view);
        assertEquals(2, navigation.getMenu().size());
        assertEquals(R.id.navigation_alarm, navigation.getSelectedItemId());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, and settle runs the looper so the drawer's list is
        // laid out before it is read.
        drawer.openDrawer(GravityCompat.START, false);
        AppHost.settle();
        RecyclerView menu = activity.findViewById(R.id.nav_recycle_view);
        assertTrue(menu.isShown());
        String[] titles = {"Manual", "Settings", "Colour theme", "Hide ads"};
        // This counts laid-out children, not adapter items, so all four rows must fit in the open
        // drawer.
        assertEquals(titles.length, menu.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = menu.getChildAt(i).findViewById(R.id.menu_text_1);
            assertEquals(titles[i], title.getText().toString());
        }
    }
}
