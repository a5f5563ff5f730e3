package net.dortevo.xctool;

import static org.junit.Assert.assertTrue;

import net.drarera.AppHost;
import net.drarera.mobile.DrareraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XCNetstreamServiceTest {

    /** On the did-foreground notice the app gives the engine its viewer display. */
    @Test
    public void startingServiceBringsEngineToForeground() {
        AppHost.launch(DrareraActivity.class);
        XCXID display = new XCXID().setFromString("android.virtual.viewer.display");
        long resolutions = 0;
        for (int i = 0; i < 50 && resolutions == 0; i++) {
            AppHost.waitFor(100);
            resolutions = XCCenterAction.getInstance().mediaGetVideoResolutionCount(display);
        }
        assertTrue(resolutions > 0);
    }
}
