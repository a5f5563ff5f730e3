/*
 * Checks that SettingsManager saves AppSettings to drarera.main.xml and loads them back, and that
 * the application's start copies them into AppConfig. Resolution and playback keep their stored
 * values only when a purchase record is present; without one they load as the basic options. A
 * missing or truncated file loads the defaults, and AppConfig gets them too.
 */
package app.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.billing.AppConfig;
import app.billing.PlaybackMode;
import app.billing.ResolutionPreset;
import app.billing.StorageUtil;

import net.drarera.AppHost;
import net.drarera.DrareraApplication;
import net.dortevo.xctool.XCXID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    /**
     * Every field that assertDefaults checks is set away from its default here, so a load that
     * fell back to the defaults can be told apart from one that read the file.
     */
    private static AppSettings saved(String resolution, String playback) {
        AppSettings settings = new AppSettings();
        settings.userId = new XCXID().setFromString("tester");
        settings.avatar = new byte[] {1, 2, 3};
        settings.audioCapture = false;
        settings.udpPort = 40123;
        settings.resolution = new ResolutionPreset(resolution);
        settings.playbackMethod = new PlaybackMode(playback);
        SettingsManager.getInstance().save(AppHost.app(), settings);
        return settings;
    }

    /**
     * The default port is 58149, while saved() stores 40123, so this assert also catches a port
     * taken from an older save.
     */
    private static void assertDefaults(AppSettings loaded) {
        assertTrue(loaded.userId.isEmpty());
        assertEquals(0, loaded.avatar.length);
        assertTrue(loaded.audioCapture);
        assertEquals(58149, (int) loaded.udpPort);
    }

    /** Paid here on purpose: without the purchase resolution and playback fall back to the basic options. */
    @Test
    public void loadsBackAfterRestartAndFillsAppConfig() {
        DrareraApplication app = AppHost.app();
        // A preference keyed by the first SKU counts as the purchase; without it the second test
        // shows high and minlatency loading as low and smooth.
        StorageUtil.savePreference(app, new SkuProvider().getSkus().get(0), "purchase-token");
        saved("high", "minlatency");

        // reset drops the singletons and runs the application's onCreate again, so AppConfig is
        // rebuilt only from what the file holds.
        AppHost.reset();
        // the application's start filled AppConfig from the file (load below would fill it too)
        AppConfig config = AppConfig.getInstance();
        assertEquals(new XCXID().setFromString("tester"), config.userId);
        assertArrayEquals(new byte[] {1, 2, 3}, config.avatar.data);
        assertEquals(false, config.audioCaptureEnabled);
        assertEquals(40123, config.mainPort);
        assertEquals("high", config.resolution.preset);
        assertEquals("minlatency", config.syncMode.mode);

        // The same values also come back through a direct load, which would fill AppConfig the
        // same way.
        AppSettings loaded = SettingsManager.getInstance().load(app);
        assertEquals("tester", loaded.userId.getString());
        assertArrayEquals(new byte[] {1, 2, 3}, loaded.avatar);
        assertEquals(false, loaded.audioCapture);
        assertEquals(40123, (int) loaded.udpPort);
        assertEquals("high", loaded.resolution.preset);
        assertEquals("minlatency", loaded.playbackMethod.mode);
    }

    @Test
    public void unpaidMissingAndBrokenFiles() {
        DrareraApplication app = AppHost.app();
        // No purchase record here: the port loads as saved (40123), but the high and minlatency
        // stored are replaced by low and smooth.
        saved("high", "minlatency");
        AppSettings loaded = SettingsManager.getInstance().load(app);
        assertEquals(40123, (int) loaded.udpPort);
        assertEquals("low", loaded.resolution.preset);
        assertEquals("smooth", loaded.playbackMethod.mode);

        // With the file's content written as null, load returns every default.
        StorageUtil.writeFile(app, "drarera.main.xml", null);
        assertDefaults(SettingsManager.getInstance().load(app));
        saved("low", "smooth");
        // A truncated document whose tags are left open also falls back to the defaults.
        StorageUtil.writeFile(app, "drarera.main.xml", "<root><settings><version>1".getBytes());
        assertDefaults(SettingsManager.getInstance().load(app));
        // The failed load also puts the default port into AppConfig, replacing the 40123 that the
        // save before it used.
        assertEquals(58149, AppConfig.getInstance().mainPort);
    }
}
