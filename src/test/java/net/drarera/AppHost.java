/*
 * Plays the Android host in Robolectric tests. It keeps one XCNetstreamService controller per
 * simulated process, rebuilds the app's static state between tests, and moves started services and
 * activities forward by hand. offerService calls reset whenever the current application is not
 * resetFor, so the first service offer in each test starts a fresh process. launch then runs
 * offerService, activity setup and runStartedService in the order a real start needs: the binder
 * must be in place before the app binds.
 */
package net.drarera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.AppConfig;
import app.billing.AudioRecorder;
import app.billing.BillingManager;
import app.billing.ChannelManager;
import app.billing.ScreenCapture;
import app.list.MenuHelper;
import app.main.SettingsManager;
import app.ui.NotificationHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCCenterNotify;
import net.dortevo.xctool.XCDeam;
import net.dortevo.xctool.XCNetstreamService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part, as Android would do it and no more: runs the service the app starts, hands
 * its binder to the app's bind, runs the main looper and starts the activities the app asks for.
 */
public final class AppHost {

    /**
     * Controller for the service made by offerService; it is null until then and again after
     * reset.
     */
    private static ServiceController<XCNetstreamService> service;
    /**
     * Set only once startCommand has run, so reset destroys only a service that was actually
     * started.
     */
    private static boolean serviceStarted;
    // the application whose process reset last ran for; a test's later starts keep its process
    private static DrareraApplication resetFor;

    private AppHost() {
    }

    public static DrareraApplication app() {
        return (DrareraApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * A test's process starts afresh: the last test's trial timer ends, its service is stopped
     * (which releases the engine), the singletons that outlive a test in the shared sandbox are
     * dropped with the screen-capture consent held, and the application's start runs again on
     * them, as in a new process. A device with the television qualifier reports the television
     * mode, as a TV does.
     */
    public static void reset() {
        if (resetFor != null) {
            // the last process's timers end with it
            resetFor.stopLimitationTimer();
        }
        // The service is destroyed before the singletons are dropped, so its teardown still finds
        // the engine objects it releases.
        if (serviceStarted) {
            service.destroy();
        }
        service = null;
        serviceStarted = false;
        // Each of these classes holds its instance in a static field of its own type; that field
        // is nulled so the next getInstance builds a new one.
        Class<?>[] singletons = {XCDeam.class, XCCenterAction.class, XCCenterNotify.class,
                NotificationHelper.class, ChannelManager.class, AudioRecorder.class,
                ScreenCapture.class, AppConfig.class, MenuHelper.class, SettingsManager.class,
                BillingManager.class, LocalBroadcastManager.class};
        for (Class<?> type : singletons) {
            for (Field field : type.getDeclaredFields()) {
                // Only static fields whose type is the class itself are cleared; other static
                // fields keep their values.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        // captureIntent is not of ScreenCapture's own type, so the loop leaves it and it is
        // cleared here.
        ScreenCapture.captureIntent = null;
        // The UI mode type comes from the resource qualifiers; under "television" it is
        // UI_MODE_TYPE_TELEVISION. It is copied into the UiModeManager shadow before onCreate, so
        // the app's start sees the device kind.
        int modeType = app().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK;
        shadowOf((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(modeType);
        // onCreate runs again on the same Application object, now without any of the dropped
        // singletons.
        app().onCreate();
        // Recorded after onCreate, so offerService does not reset again within this process.
        resetFor = app();
    }

    /** Makes the service that the app binds to, once a process; call before the app starts it. */
    public static void offerService() {
        // resetFor differs from app() when Robolectric has given this test a new application,
        // which needs a fresh process.
        if (resetFor != app()) {
            reset();
        }
        // Once per process: later launches in the same test reuse the first service and binder.
        if (service != null) {
            return;
        }
        // The service is created but not started; runStartedService starts it when the app asks.
        service = Robolectric.buildService(XCNetstreamService.class).create();
        ShadowApplication shadowApp = shadowOf(app());
        Intent bind = new Intent(app(), XCNetstreamService.class);
        // onBind is called once here, and every bind to this intent then receives that binder.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app(), XCNetstreamService.class), service.get().onBind(bind));
    }

    /** Delivers the app's start request to the service, as Android does after startService. */
    public static void runStartedService() {
        // Started-service intents for other components are skipped until the service's own intent
        // is found.
        Intent started = shadowOf(app()).getNextStartedService();
        while (started != null && !XCNetstreamService.class.getName().equals(
                started.getComponent().getClassName())) {
            started = shadowOf(app()).getNextStartedService();
        }
        // With no start request, or no offered service, nothing is started and serviceStarted
        // stays false.
        if (started != null && service != null) {
            // Delivered with flags 0 and start id 1.
            service.withIntent(started).startCommand(0, 1);
            serviceStarted = true;
        }
        // Runs what the start posted to the main looper before the caller goes on.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for about the given time, so that timers posting to it fire. */
    public static void waitFor(long millis) {
        // Uses the wall clock because some timers run in real time; the main looper is drained
        // every 20 ms until the deadline, so waitFor(100) runs about five rounds.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once, without the final idle.
                return;
            }
        }
        idle();
    }

    /** Starts the launcher activity and the service it starts. */
    public static <T extends Activity> T launch(Class<T> launcher) {
        offerService();
        T activity = Robolectric.buildActivity(launcher).setup().get();
        runStartedService();
        return activity;
    }

    /** Starts the activity that the given one asked for, with its intent. */
    public static Activity follow(Activity from) {
        // Each call takes the next started intent from the shadow, so repeated calls move down the
        // queue; null means nothing was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                classOf(next), next);
        return controller.setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The intent must name its component explicitly, since the class is loaded from that
            // name.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
