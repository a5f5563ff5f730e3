/*
 * Shows a full-screen waiting screen that polls a node for its state, then returns to
 * FrontActivity. onCreate initializes the application, registers notifyReceiver for local
 * broadcasts and calls resetNodeStateNotified. onResume starts a timer whose StateCheckTask asks
 * for the node state once a second. notifyReceiver counts node-state notices. The next tick that
 * sees a non-zero count, or the tick after the wait limit, calls returnToFront, which stops the
 * timer, drops the receiver and opens FrontActivity with the outcome.
 */
package net.drarera.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.Logger;
import app.list.MirrorActivity;
import app.ui.ColorPalette;

import java.util.Timer;
import java.util.TimerTask;

import net.drarera.DrareraApplication;
import net.drarera.R;
import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCCenterNotify;
import net.dortevo.xctool.XCExchange;

public class DrareraActivity extends MirrorActivity {

    public static final String TAG = DrareraActivity.class.getSimpleName();

    /**
     * Timer calls this off the main thread, so the work is posted to the UI thread. There the
     * counters are read and changed on the same thread that runs notifyReceiver, since
     * LocalBroadcastManager delivers on the main thread.
     */
    public class StateCheckTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The timeout is tested before the notify count, so it wins if both hold. With
                    // the first tick at 0.5 s and one tick per second, the counter reaches 60 at
                    // 59.5 s and the 61st tick, near 60.5 s, gives up with connected false.
                    if (waitCounter >= 60) {
                        Logger.debug(TAG, "exceeded max wait counter");
                        waitCounter = 0;
                        returnToFront(DrareraActivity.this, false);
                        return;
                    }
                    waitCounter++;
                    // A notice that arrived since the last tick is acted on only here, so success
                    // is seen up to one second after the broadcast.
                    if (notifyCount != 0) {
                        Logger.debug(TAG, "close activity");
                        returnToFront(DrareraActivity.this, true);
                        return;
                    }
                    Logger.debug(TAG, "request node state");
                    // Each tick with no notice yet repeats the request, so an unanswered request
                    // is sent again every second until the limit.
                    XCCenterNotify.getInstance().resetNodeStateNotified();
                    XCCenterAction.getInstance().nodeRequestState();
                }
            });
        }
    }

    public TimerTask timerTask;

    public Timer timer;

    /**
     * notifyCount counts node-state notices and waitCounter counts ticks. onResume does not reset
     * them, so the 60-tick limit covers the activity's whole life across pauses.
     */
    public int notifyCount = 0;
    public int waitCounter = 0;

    public BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                Logger.error(TAG, "no extras");
                return;
            }
            int notice = extras.getInt("NOTIFY");
            // Only NOTIFY_NODE_STATE notices count; other notices on the same action are ignored.
            if (notice == XCExchange.NOTIFY_NODE_STATE) {
                int state = extras.getInt("STATE");
                notifyCount++;
                Logger.debug(TAG, "notifies " + notifyCount + " state " + state);
            }
        }
    };

    /**
     * Stops the timer so no further ticks are scheduled, then opens FrontActivity with
     * FLAG_SUCCESS_CONNECTED and closes this screen. CLEAR_TOP finishes any activities above an
     * existing FrontActivity in the task, so that FrontActivity comes back to the top.
     */
    public static void returnToFront(DrareraActivity activity, boolean connected) {
        if (activity.timerTask != null) {
            activity.timerTask.cancel();
            activity.timerTask = null;
        }

        if (activity.timer != null) {
            activity.timer.cancel();
            activity.timer.purge();
            activity.timer = null;
        }

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(activity.notifyReceiver);

        Intent view_intent = new Intent(activity, FrontActivity.class);
        view_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        view_intent.putExtra("FLAG_SUCCESS_CONNECTED", connected);
        activity.startActivity(view_intent);
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);

        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // On Android P and later the layout extends into the display cutout and the status bar
        // turns translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        View decorView = getWindow().getDecorView();
        // Hides the navigation bar; IMMERSIVE_STICKY lets it reappear briefly on a swipe, then
        // hide again. These flags are ORed onto the current ones so the existing flags stay set.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | uiOptions);

        setContentView(R.layout.activity_drarera);

        waitCounter = 0;
        notifyCount = 0;

        // The cast needs DrareraApplication to be the app's application class.
        DrareraApplication app = (DrareraApplication) getApplicationContext();

        Logger.debug(TAG, "initialize app");
        app.initialize();

        // The receiver is registered here, before onResume schedules the first state request, so
        // it is already listening when a reply comes.
        LocalBroadcastManager.getInstance(this).registerReceiver(notifyReceiver, new IntentFilter("net.local.notify.center"));

        XCCenterNotify.getInstance().resetNodeStateNotified();

        ImageView backView = (ImageView) findViewById(R.id.drarera_background);
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        ColorPalette.getSecondColor(29),
                        ColorPalette.getFirstColor(29)
                });
        gradientDrawable.setCornerRadius(0f);
        backView.setImageDrawable(gradientDrawable);
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.debug(TAG, "onResume");
        if (timerTask != null) {
            Logger.debug(TAG, "cancel timer task");
            timerTask.cancel();
            timerTask = null;
        }

        if (timer != null) {
            Logger.debug(TAG, "cancel timer");
            timer.cancel();
            timer.purge();
            timer = null;
        }

        // A cancelled Timer cannot take new tasks and a TimerTask can be scheduled only once, so
        // each resume makes a new pair. The first tick runs after 500 ms and then every 1000 ms.
        timer = new Timer();
        timerTask = new StateCheckTask();
        timer.schedule(timerTask, 500, 1000);
    }

    @Override
    public void onPause() {
        // The polling stops while the screen is away; onResume starts a new timer.
        super.onPause();

        Logger.debug(TAG, "onPause");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that returnToFront already removed does nothing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyReceiver);
        super.onDestroy();
    }

}
