package net.drarera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import net.drarera.AppHost;
import net.drarera.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every screen of the home screen's menu opens (items 1 to 7; 8 quits). */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest {

    @Test
    public void menuScreensOpen() throws Exception {
        Activity front = AppStart.startPhone();
        Class<?>[] screens = {PayActivity.class, StreamerActivity.class, InfoActivity.class,
                AddNodeActivity.class, SettingsActivity.class, InstructionActivity.class, AboutActivity.class};
        for (int item = 1; item <= screens.length; item++) {
            shadowOf(front).clickMenuItem(item);
            Activity screen = AppHost.follow(front);
            AppHost.idle();
            assertEquals(screens[item - 1], screen.getClass());
            assertFalse(screen.getClass().getSimpleName(), screen.isFinishing());
        }
    }
}
