/*
 * Front TV screen: a grid of connections under a splash cover that stays until the node reports a
 * state. onResume registers stateReceiver and starts a one-second Timer that runs
 * StateRequestTask. Each tick either requests the node state again or, once stateReceiver has
 * counted a state notification, calls hideSplashScreen. After 60 ticks it hides the cover without
 * starting. onPause cancels the timer and unregisters the receiver. notifyCount and waitCounter
 * are reset only in onCreate, and waitCounter also on timeout, so both carry across pause and
 * resume.
 */
package net.drarera.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.Logger;
import app.billing.StorageUtil;
import app.ui.ColorPalette;
import app.ui.NotificationHelper;

import java.util.Timer;
import java.util.TimerTask;

import net.drarera.DrareraApplication;
import net.drarera.R;
import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCCenterNotify;

public class FrontTVActivity extends TVScreenCastActivity {
    public static final String TAG = FrontTVActivity.class.getSimpleName();

    public ConstraintLayout coverLayout;
    public TextView statusView;
    public ProgressBar progressBar;

    /**
     * Number of state notifications received; any nonzero value makes the next tick close the
     * splash.
     */
    public int notifyCount = 0;
    /**
     * Ticks counted since the wait began; the task bails out when this reaches 60.
     */
    public int waitCounter = 0;

    /**
     * Created in onResume and set to null whenever it is cancelled, so the cancel code can skip a
     * missing timer.
     */
    public Timer splashTimer;
    public TimerTask splashTimerTask;

    public class StateRequestTask extends TimerTask {
        @Override
        public void run() {
            // The timer thread hands every tick to the UI thread, so the counters and views are
            // touched only there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The first tick comes after 1 s and each tick adds one. Ticks 1 to 60 raise
                    // the count to 60, so tick 61, about 61 s after resume, takes this branch.
                    if (waitCounter >= 60) {
                        Logger.debug(TAG, "exceeded max wait counter");
                        waitCounter = 0;
                        // With false, the cover goes away but no state is shown and no connection
                        // is accepted.
                        hideSplashScreen(FrontTVActivity.this, false);
                        return;
                    }
                    waitCounter++;

                    if (notifyCount != 0) {
                        Logger.debug(TAG, "close start screen");
                        hideSplashScreen(FrontTVActivity.this, true);
                    } else {
                        Logger.debug(TAG, "request node state");
                        // Clears XCCenterNotify's notified state, as onCreate does, before asking
                        // for the state again.
                        XCCenterNotify.getInstance().resetNodeStateNotified();
                        XCCenterAction.getInstance().nodeRequestState();
                    }
                }
            });
        }
    }

    /**
     * Can be called from a timer tick. It cancels the task and then the timer, purging cancelled
     * tasks, and nulls both so onPause and onResume skip them.
     */
    public static void hideSplashScreen(FrontTVActivity activity, boolean startCast) {
        int state;

        activity.coverLayout.setVisibility(View.GONE);

        if (activity.splashTimerTask != null) {
            Logger.debug(TAG, "hideSplashScreen cancel timer task");
            activity.splashTimerTask.cancel();
            activity.splashTimerTask = null;
        }
        if (activity.splashTimer != null) {
            Logger.debug(TAG, "hideSplashScreen cancel timer");
            activity.splashTimer.cancel();
            activity.splashTimer.purge();
            activity.splashTimer = null;
        }

        if (startCast) {
            // Reads the state held by XCCenterNotify rather than the value carried by the last
            // broadcast.
            state = XCCenterNotify.getInstance().getNodeState();
            activity.showNodeState(state);

            NotificationHelper.getInstance().cancelNotifications(activity);

            Logger.debug(TAG, "hideSplashScreen call acceptIncomingConnection");
            DrareraApplication app = (DrareraApplication)activity.getApplicationContext();
            // Called only on the path where a state notification arrived; the timeout path skips
            // it.
            app.acceptIncomingConnection(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_front_tv);
        Logger.debug(TAG, "onCreate");

        if (savedInstanceState != null) {
            Logger.debug(TAG, "onCreate have savedInstanceState");
        }

        DrareraApplication drareraApplication;
        drareraApplication = (DrareraApplication) this.getApplicationContext();

        Logger.debug(TAG, "onCreate fragment");

        FrontTVGridFragment fragment = (FrontTVGridFragment) getSupportFragmentManager().findFragmentById(R.id.front_tv_grid);

        coverLayout = (ConstraintLayout) findViewById(R.id.front_tv_cover);
        statusView = (TextView) findViewById(R.id.front_tv_status);
        progressBar = (ProgressBar) findViewById(R.id.front_tv_progress);

        notifyCount = 0;
        waitCounter = 0;

        Button optionsButton;
        optionsButton = (Button) findViewById(R.id.front_tv_title_options);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FrontTVActivity.this, OptionsTVActivity.class);
                startActivity(intent);
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // A vertical gradient for the cover, with the second palette color at the top and the
        // first at the bottom.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                ColorPalette.getSecondColor(29),
                ColorPalette.getFirstColor(29)
        });
        drawable.setCornerRadius(0f);
        coverLayout.setBackground(drawable);
        XCCenterNotify.getInstance().resetNodeStateNotified();

        // The flag keeps the application from being initialized again when this activity is
        // recreated.
        if (!drareraApplication.initialized) {
            Logger.debug(TAG, "initialize app");
            drareraApplication.initialize();
        }

        // Opens the license screen over this one. EULATVActivity marks the first run done when the
        // user agrees.
        if (StorageUtil.isFirstTimeRun(this)) {
            Intent eulaIntent;
            eulaIntent = new Intent(this, EULATVActivity.class);
            startActivity(eulaIntent);
        }

        Logger.debug(TAG, "onCreate success");
    }

    /**
     * Example: state 2 shows the no-connection text and hides the progress bar, and state 3 shows
     * the ready text and keeps it. Any other value leaves the text as it was and shows the bar.
     */
    public final void showNodeState(int state) {
        // progress stays visible for the ready state and any unknown state
        boolean showProgress = true;
        switch (state) {
            case 0:
                statusView.setText(R.string.init);
                showProgress = false;
                break;

            case 1:
                statusView.setText(R.string.please_wait);
                showProgress = false;
                break;

            case 2:
                statusView.setText(R.string.no_connection);
                showProgress = false;
                break;

            case 3:
                statusView.setText(R.string.streamer_ready);
                break;
        }
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                Logger.error(TAG, "no extras");
                return;
            }

            int type = extras.getInt("NOTIFY");
            // Only this notification type is handled; the others fall through untouched.
            if (type == 32) {
                // A missing STATE key reads as 0, which showNodeState treats as the init state.
                int state = extras.getInt("STATE");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // the first notification only ends the splash screen
                        if (notifyCount != 0) {
                            showNodeState(state);
                        }
                        // The count goes up after the check, so the timer sees a nonzero count
                        // from the first notification on.
                        notifyCount++;
                        Logger.debug(TAG, "notifies " + notifyCount + " state " + state);
                    }
                });
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
        if (splashTimerTask != null) {
            Logger.debug(TAG, "cancel timer task");
            splashTimerTask.cancel();
            splashTimerTask = null;
        }
        if (splashTimer != null) {
            Logger.debug(TAG, "cancel timer");
            splashTimer.cancel();
            splashTimer.purge();
            splashTimer = null;
        }
        // Pairs with the registration in onResume; state notifications sent while paused are not
        // counted.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, new IntentFilter("net.local.notify.center"));

        // Any earlier timer is cancelled before a new one is made, so only one StateRequestTask
        // runs at a time.
        if (splashTimerTask != null) {
            Logger.debug(TAG, "cancel timer task");
            splashTimerTask.cancel();
            splashTimerTask = null;
        }
        if (splashTimer != null) {
            Logger.debug(TAG, "cancel timer");
            splashTimer.cancel();
            splashTimer.purge();
            splashTimer = null;
        }
        splashTimer = new Timer();
        splashTimerTask = new StateRequestTask();

        // First tick after 1000 ms, then every 1000 ms until hideSplashScreen or onPause cancels
        // the timer.
        splashTimer.schedule(splashTimerTask, 1000, 1000);
    }
}
