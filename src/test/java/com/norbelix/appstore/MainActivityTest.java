/*
 * Checks MainActivity's bottom-navigation tabs. The launcher intent must resolve to MainActivity,
 * and each tab's fragment is added once and then hidden or shown, never replaced. After
 * recreation, switching tabs must act on the fragments the FragmentManager restored instead of
 * adding duplicates. The server is started because the home fragment loads its catalog on launch,
 * though these tests never wait for that load.
 */
package com.norbelix.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norbelix.appstore.fragment.HomeFragment;
import com.norbelix.appstore.fragment.MineFragment;
import com.norbelix.appstore.fragment.UpdatesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    private static Fragment find(MainActivity activity, Class<?> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Returns the first fragment of that class, or null. A null then fails the following
        // assertion with a NullPointerException.
        return fragments.stream().filter(type::isInstance).findFirst().orElse(null);
    }

    @Test
    public void launcherStartsHomeAndTabsHideAndShowOneFragmentEach() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norbelix.appstore");
        // The launch intent comes from the manifest's launcher entry, so this checks the manifest,
        // not only the class.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);

        assertTrue(find(activity, HomeFragment.class).isVisible());
        nav.setSelectedItemId(R.id.nav_updates);
        // Selecting a tab commits a fragment transaction asynchronously, so the main looper must
        // idle before the fragments are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment updates = find(activity, UpdatesFragment.class);
        assertTrue(updates.isVisible());
        // The home fragment is still attached, only hidden.
        assertTrue(find(activity, HomeFragment.class).isHidden());

        nav.setSelectedItemId(R.id.nav_mine);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(activity, MineFragment.class).isVisible());
        assertTrue(updates.isHidden());

        nav.setSelectedItemId(R.id.nav_home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(activity, HomeFragment.class).isVisible());
        assertFalse(find(activity, MineFragment.class).isVisible());
        // After visiting all three tabs there are exactly three fragments, so returning to home
        // reused the first one.
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void afterRecreationTabsSwitchTheRestoredFragments() {
        // recreate() destroys the activity and builds a new one from saved state, and the
        // FragmentManager restores the fragments that were added.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup().recreate();
        MainActivity activity = controller.get();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);

        nav.setSelectedItemId(R.id.nav_updates);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(activity, HomeFragment.class).isHidden());
        nav.setSelectedItemId(R.id.nav_home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(activity, UpdatesFragment.class).isHidden());
        // Two fragments means the restored home plus the newly added updates fragment. A second
        // home fragment would raise the count.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
    }
}
