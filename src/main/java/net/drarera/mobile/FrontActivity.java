/*
 * Presents the app's home screen: saved connections appear as square grid cells, with one extra
 * trailing cell for adding a connection. Tapping a cell either opens AddNodeActivity or shows a
 * popup to connect through VideoActivity, edit, or remove the connection. While the activity is
 * resumed, a local broadcast receiver turns node-state and session notifications into status-text
 * changes and grid refreshes. onCreate also sizes the grid, shows the EULA on first run, and
 * counts launches so it can periodically request an in-app review. The Quit menu item tears down
 * channels, capture, billing and the application's service bindings, then finishes the activity.
 */
package net.drarera.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannedString;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import app.billing.AppConfig;
import app.billing.AppUtils;
import app.billing.AudioRecorder;
import app.billing.BillingManager;
import app.billing.ChannelManager;
import app.billing.Connection;
import app.billing.ConnectionStore;
import app.billing.Contact;
import app.billing.ImageBytes;
import app.billing.Logger;
import app.billing.ScreenCapture;
import app.billing.ScreenCaptureHelper;
import app.billing.StorageUtil;

import app.main.SkuProvider;
import app.main.ToastFactory;

import app.imaging.BitmapUtils;

import app.list.MenuHelper;
import app.list.MirrorActivity;
import app.list.ReviewListener;

import app.ui.ActionClickListener;
import app.ui.ButtonColorShowListener;
import app.ui.CancelOnDismissListener;
import app.ui.ConfirmDialog;
import app.ui.DialogFactory;
import app.ui.NotificationHelper;
import app.ui.PixelSnapshot;

import net.drarera.DrareraApplication;
import net.drarera.R;
import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCCenterNotify;
import net.dortevo.xctool.XCExchange;
import net.dortevo.xctool.XCNetstream;
import net.dortevo.xctool.XCNetstreamService;
import net.dortevo.xctool.XCXID;

public class FrontActivity extends MirrorActivity {
    public static final String TAG = FrontActivity.class.getSimpleName();
    /**
     * statusText and progressBar are written only by updateStatus, which runs on the UI thread
     * from onCreate, onResume and the receiver's posted runnables.
     */
    public TextView statusText;
    public ProgressBar progressBar;

    /**
     * The adapter is created in onCreate, so onResume and the receiver assume onCreate has already
     * run before they call notifyDataSetChanged on it.
     */
    public SessionAdapter adapter;
    public GridView gridView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        setContentView(R.layout.activity_front);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A missing FLAG_SUCCESS_CONNECTED key reads as false, so any launch intent that carries
        // extras without this key also shows the failure toast.
        if (extras != null) {
            boolean success = extras.getBoolean("FLAG_SUCCESS_CONNECTED");
            if (!success) {
                SparseArray<Object> params = new SparseArray<>();
                Logger.error(TAG, "onCreate failed on connect to service");
                params.put(32, 12);
                ToastFactory.createToast(this, params);
            }
            // Removing the flag after it is read means that a later getIntent() on this activity
            // no longer carries it, so the result is shown at most once per intent.
            intent.removeExtra("FLAG_SUCCESS_CONNECTED");
        }

        statusText = findViewById(R.id.front_connection);
        progressBar = findViewById(R.id.front_progress);
        gridView = findViewById(R.id.front_list);

        Toolbar toolbar = findViewById(R.id.front_toolbar);
        setActionBar(toolbar);

        adapter = new SessionAdapter();
        gridView.setAdapter(adapter);

        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Logger.debug(TAG, "refreshGrid");

        // Large and extra-large screen layouts pass the >= LARGE test and get the tablet cell
        // side; every other layout keeps the phone side.
        int cellSize = (int) getResources().getDimension(R.dimen.cellSessionSidePhone);
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            cellSize = (int) getResources().getDimension(R.dimen.cellSessionSideTablet);
        }

        int cellSpacing = (int) getResources().getDimension(R.dimen.cellSessionMargin);

        // Integer division rounds down, so a 1080-pixel-wide display with 300-pixel cells gets 3
        // columns. If the cell is wider than the display the result is 0, and the fallback of 4
        // columns applies.
        int numColumns = dm.widthPixels / cellSize;
        if (numColumns == 0) {
            numColumns = 4;
        }

        gridView.setNumColumns(numColumns);
        gridView.setVerticalSpacing(cellSpacing);
        gridView.setHorizontalSpacing(cellSpacing);

        // Positions follow the adapter: indexes below the stored connection count are real
        // connections, and the index equal to that count is the trailing add slot.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // Only one channel may be active at a time, so while ChannelManager reports that
                // it is not idle, every tap just shows an information dialog.
                if (!ChannelManager.getInstance().isIdle()) {
                    Logger.debug(TAG, "already connected");
                    new ConfirmDialog(FrontActivity.this, "Information", "Already established connection")
                            .dialog.show();
                    return;
                }

                final Connection selected;
                // The connection list is reloaded here rather than taken from the adapter, so a
                // tap reflects the store's current contents.
                if (position < ConnectionStore.loadConnections(FrontActivity.this).size()) {
                    selected = ConnectionStore.getConnectionAt(FrontActivity.this, position);
                } else {
                    selected = new Connection();
                    selected.uniqueId = new XCXID(new XCXID());
                }

                // Both a null lookup result and the placeholder (a connection whose uniqueId
                // reports empty) lead to the add-connection screen. No popup is shown for them.
                if ((selected == null) || selected.uniqueId.isEmpty()) {
                    // add node
                    Intent i = new Intent(FrontActivity.this, AddNodeActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                    return;
                }

                // The menu ids 1 to 4 set both identity and order, and the switch below relies on
                // these exact ids.
                final PopupMenu popup = new PopupMenu(FrontActivity.this, view);
                popup.getMenu().add(Menu.NONE, 1, 1, "Connect");
                popup.getMenu().add(Menu.NONE, 2, 2, "Edit...");
                popup.getMenu().add(Menu.NONE, 3, 3, "Remove");
                popup.getMenu().add(Menu.NONE, 4, 4, "Cancel");
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case 1:
                                // connect
                                XCXID chanId = ChannelManager.buildChannelId(0, 0);
                                XCXID streamerId = new XCXID(selected.uniqueId);
                                Intent videoIntent = new Intent(FrontActivity.this, VideoActivity.class);
                                Logger.debug(TAG, "selected userid " + streamerId.getHexString());
                                // NO_HISTORY keeps VideoActivity off the back stack once the user
                                // leaves it. NEW_TASK lets it start in its own task.
                                videoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                                videoIntent.putExtra("GENERATEDID", streamerId);
                                videoIntent.putExtra("CHANNELID", chanId);
                                startActivity(videoIntent);
                                Logger.debug(TAG, "started video activity for userid " + streamerId.getHexString());
                                return true;
                            case 2:
                                // edit
                                Intent i = new Intent(FrontActivity.this, AddNodeActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                i.putExtra("GENERATEDID", new XCXID(selected.uniqueId));
                                Logger.debug(TAG, "edit node");
                                startActivity(i);
                                return true;
                            case 3:
                                // delete
                                ConnectionStore.removeConnection(FrontActivity.this, new XCXID(selected.uniqueId));
                                adapter.notifyDataSetChanged();
                                return true;
                            case 4:
                                // dismiss
                                popup.dismiss();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popup.show();
            }
        });

        // An initial refresh happens only when the node state is valid. updateStatus runs either
        // way, so the status text matches the current state.
        int nodeState = XCCenterNotify.getInstance().getNodeState();
        if (nodeState != XCNetstream.NODE_STATE_INVALID) {
            adapter.notifyDataSetChanged();
        }

        updateStatus(nodeState);

        {
            NotificationHelper notificationHelper = NotificationHelper.getInstance();
            notificationHelper.cancelNotifications(this);
        }

        // On first run the EULA text is read from a raw resource and shown with a single agree
        // button. The dismiss, click and show listeners all share one DialogFactory instance.
        if (StorageUtil.isFirstTimeRun(this)) {
            final DialogFactory factory = new DialogFactory();

            String title = getResources().getString(R.string.eula);
            String positive = getResources().getString(R.string.agree);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = StorageUtil.readRawResource(this, "eula");
            builder.setTitle(title);
            builder.setMessage(message);

            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new CancelOnDismissListener(factory));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, positive, new ActionClickListener(factory, this));
            dialog.setOnShowListener(new ButtonColorShowListener(factory, dialog, this));
            dialog.show();
        }

        // The launch counter is read before it is incremented, so the review check below uses the
        // count of earlier launches.
        SharedPreferences prefs = getSharedPreferences(StorageUtil.getPrefsName(null), MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        int numOfAccess = prefs.getInt("numOfAccess", 0);
        boolean reviewCompleted = prefs.getBoolean("reviewCompleted", false);
        edit.putInt("numOfAccess", numOfAccess + 1);
        edit.apply();

        {
            // Launches 1 to 4 read 0 to 3 and are skipped. The fifth launch reads 4, which is
            // nonzero and divisible by 4, so the review flow starts; later attempts follow on the
            // ninth launch, the thirteenth, and so on, until reviewCompleted is set.
            boolean launch = (numOfAccess != 0) && ((numOfAccess % 4) == 0) && !reviewCompleted;
            if (launch) {
                // Falls back to the activity itself as the context if no application context is
                // available.
                Context context = getApplicationContext();
                if (context == null) {
                    context = FrontActivity.this;
                }

                final ReviewManager reviewManager = ReviewManagerFactory.create(context);

                // request review info
                Task<ReviewInfo> reviewInfoTask = reviewManager.requestReviewFlow();

                Logger.debug(TAG, "launch review");
                // The review info is requested asynchronously. ReviewFlowCallback continues the
                // flow only when the request finishes.
                reviewInfoTask.addOnCompleteListener(new ReviewFlowCallback(reviewManager));
            }
        }
    }

    /**
     * Launches the review flow once review info arrives; ReviewListener then records that the
     * review was completed.
     */
    public class ReviewFlowCallback implements OnCompleteListener<ReviewInfo> {
        /**
         * Holds an explicit reference to the enclosing activity, so the ReviewListener built from
         * this callback can reach it.
         */
        public final FrontActivity frontActivity = FrontActivity.this;
        public final ReviewManager reviewManager;

        public ReviewFlowCallback(ReviewManager reviewManager) {
            this.reviewManager = reviewManager;
        }

        @Override
        public void onComplete(Task<ReviewInfo> task) {
            // If the request fails, nothing happens and no retry is made. The launch counter keeps
            // running, so the next attempt comes at the next qualifying launch.
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();

                Task<Void> flowTask;

                // LAUNCH IN-APP REVIEW FLOW
                Activity activity = FrontActivity.this;
                // The review flow must be launched with an Activity, not the application context
                // used to create the manager, which is why the enclosing activity is passed.
                flowTask = reviewManager.launchReviewFlow(activity, reviewInfo);

                ReviewListener flowListener = new ReviewListener(this);
                flowTask.addOnCompleteListener(flowListener);
            }
        }
    }

    /**
     * The menu is cleared and rebuilt on every call. Items 1 to 8 are added through MenuHelper,
     * and their ids must match the cases in onOptionsItemSelected and the removal in
     * onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug(TAG, "onCreateOptionsMenu");

        MenuHelper mh = MenuHelper.getInstance();
        getResources().getColor(R.color.colorSectionText);
        menu.clear();
        mh.menu = menu;
        Logger.debug(MenuHelper.TAG, "configure");
        mh.addItem(1, new SpannedString("Purchase Full Version"));
        mh.addItem(2, new SpannedString("Streamer Configuration"));
        mh.addItem(3, new SpannedString("Incoming Connection"));
        mh.addItem(4, new SpannedString("Create Connection"));
        mh.addItem(5, new SpannedString("Settings"));
        mh.addItem(6, new SpannedString("App Instruction"));
        mh.addItem(7, new SpannedString("About"));
        mh.addItem(8, new SpannedString("Quit"));

        return true;
    }

    /**
     * Items 1 to 7 open a screen with REORDER_TO_FRONT, which brings an existing instance forward
     * instead of stacking a duplicate. Only item 8 sets close and finishes this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MenuHelper.getInstance();
        boolean close = false;
        Intent intent;
        switch (item.getItemId()) {
            case 1:
                intent = new Intent(this, PayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Logger.debug(MenuHelper.TAG, "pay");
                startActivity(intent);
                break;
            case 2:
                intent = new Intent(this, StreamerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Logger.debug(MenuHelper.TAG, "streamer");
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(this, InfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Logger.debug(MenuHelper.TAG, "info");
                startActivity(intent);
                break;
            case 4:
                intent = new Intent(this, AddNodeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Logger.debug(MenuHelper.TAG, "add node");
                startActivity(intent);
                break;
            case 5:
                intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Logger.debug(MenuHelper.TAG, "settings");
                startActivity(intent);
                break;
            case 6:
                intent = new Intent(this, InstructionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Logger.debug(MenuHelper.TAG, "instruction");
                startActivity(intent);
                break;
            case 7:
                intent = new Intent(this, AboutActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Logger.debug(MenuHelper.TAG, "about");
                startActivity(intent);
                break;
            // Quit tears everything down in order: the session id, notifications, channel
            // bindings, capture, billing, and finally the application's service connections.
            case 8: {
                String menuTag = MenuHelper.TAG;
                Logger.debug(menuTag, "update sessionid");
                // A fresh random session id replaces the current one, so anything started
                // afterwards does not reuse the old session.
                AppConfig.getInstance().sessionId = new XCXID().setFromRandom();
                Logger.debug(menuTag, "clear notifications");
                NotificationHelper.getInstance().cancelNotifications(this);
                Logger.debug(menuTag, "unbind all");
                ChannelManager.getInstance().unbind(new XCXID(), false);
                Logger.debug(menuTag, "clear p2m");
                AppConfig.getInstance();
                Logger.debug(menuTag, "stop capture");
                ScreenCaptureHelper.destroy("android.virtual.streamer.display", "android.virtual.streamer.audio");
                Logger.debug(menuTag, "release binder");
                ChannelManager channelManager = ChannelManager.getInstance();
                Logger.debug(ChannelManager.TAG, "release");
                // Each binding is released before the list is cleared and the counter is reset to
                // 0. Clearing the list first would leave those bindings unreleased.
                for (ChannelManager.Binding binding : channelManager.bindings) {
                    binding.release(true);
                }
                channelManager.bindingCount = 0;
                channelManager.bindings.clear();

                Logger.debug(menuTag, "release capture");
                AppConfig config = AppConfig.getInstance();
                // Screen capture is stopped and its singleton dropped only when capture is enabled
                // and bit 4 of the mode is set. Clearing ScreenCapture.instance makes the next
                // getInstance build a new object.
                if (config.screenCaptureEnabled && (config.screenCaptureMode & 4) != 0) {
                    ScreenCapture capture = ScreenCapture.getInstance();
                    Logger.debug(ScreenCapture.TAG, "release");
                    capture.stop();
                    capture.projection = null;
                    capture.callback = null;
                    ScreenCapture.instance = null;
                    capture.state = 0;
                }
                // Audio capture follows the same rule as screen capture: it is enabled and bit 4
                // of its mode is set.
                if (config.audioCaptureEnabled && (config.audioCaptureMode & 4) != 0) {
                    AudioRecorder recorder = AudioRecorder.getInstance();
                    Logger.debug(AudioRecorder.TAG, "release");
                    recorder.stopCapture();
                }

                Logger.debug(menuTag, "release billing");
                // getInstance is given the application context and a new SkuProvider. The fields
                // of the returned manager are then cleared one by one.
                BillingManager billingManager = BillingManager.getInstance(
                        (DrareraApplication) getApplicationContext(), new SkuProvider());
                Logger.debug(billingManager.TAG, "release");
                Logger.debug(billingManager.TAG, "disconnect");
                BillingClient billingClient = billingManager.billingClient;
                // endConnection is called only on a client that exists and reports ready. Every
                // reference is nulled afterwards regardless.
                if (billingClient != null && billingClient.isReady()) {
                    Logger.debug(billingManager.TAG, "closing connection");
                    // end the billing client connection
                    billingClient.endConnection();
                }
                billingManager.application = null;
                billingManager.skuProvider = null;
                billingManager.purchasesListener = null;
                billingManager.skuDetails = null;
                billingManager.purchases = null;
                billingManager.billingClient = null;
                billingManager.connectionListener = null;

                Logger.debug(MenuHelper.TAG, "release app");
                DrareraApplication application = (DrareraApplication) getApplicationContext();
                // When the application was never initialized, release is skipped and only an error
                // is logged. Quit still finishes the activity.
                if (!application.initialized) {
                    Logger.error(DrareraApplication.TAG, "not initialized");
                } else {
                    String appTag = DrareraApplication.TAG;
                    Logger.debug(appTag, "release");
                    application.streamingStarted = false;
                    Logger.debug(appTag, "stopService");
                    // The application's own receiver is unregistered first. Then each center
                    // singleton is unbound from the application before it is released, and the
                    // netstream service is stopped, with its result logged.
                    LocalBroadcastManager.getInstance(application).unregisterReceiver(application.notifyReceiver);
                    XCCenterAction.getInstance().unbindService(application);
                    XCCenterAction.getInstance().release();
                    XCCenterNotify.getInstance().unbindService(application);
                    XCCenterNotify.getInstance().release();
                    Logger.debug(appTag,
                            "stop result " + application.stopService(new Intent(application,
                                    XCNetstreamService.class)));
                    // Clearing initialized stops a second Quit from repeating the release.
                    application.initialized = false;
                    Logger.debug(appTag, "release done");
                }
                close = true;
                break;
            }
            default:
                break;
        }
        // finish() runs only after all teardown for Quit has completed. Every item still returns
        // true, so the selection counts as handled.
        if (close) {
            finish();
        }
        return true;
    }

    /**
     * Once the product at index 0 is configured, the menu item with id 1 (Purchase Full Version)
     * is removed before the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean success = AppUtils.isProductConfigured(this, new SkuProvider(), 0);
        if (success) {
            MenuHelper.getInstance();
            if (menu.getItem(1) != null) {
                menu.removeItem(1);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registered in onResume and unregistered in onPause, this receiver only reacts while the
     * screen is in the foreground. Each branch posts its UI work through runOnUiThread.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                Logger.error(TAG, "no extras");
                return;
            }

            // A NOTIFY key that is missing reads as 0 and matches a branch only if one of the
            // XCExchange constants equals 0. Otherwise the broadcast is ignored.
            int notify = extras.getInt("NOTIFY");
            if (notify == XCExchange.NOTIFY_NODE_STATE) {
                int state = extras.getInt("STATE");
                // The state is read before the runnable is posted, and the runnable captures that
                // value.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStatus(state);
                    }
                });
            } else if (notify == XCExchange.NOTIFY_SESSION_ADD) {
                // Adding, deleting and destroying a session all redraw the grid. getCount and
                // getView then reload the connection store.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            } else if (notify == XCExchange.NOTIFY_SESSION_DELETE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            } else if (notify == XCExchange.NOTIFY_SESSION_DESTROY) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            } else if (notify == XCExchange.NOTIFY_SESSION_FIELD) {
                // Among session field changes, only the status, user id and avatar fields affect
                // what a cell shows. Any other field id returns early without a redraw.
                XCXID fieldId = (XCXID) extras.get("FIELDID");
                if (fieldId == null) {
                    return;
                }

                // update on some nodes field changes
                if ((fieldId.compareToString("node.status.field") != 0)
                        && (fieldId.compareToString("node.userid.field") != 0)
                        && (fieldId.compareToString("node.avatar.field") != 0)) {

                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            } else if (notify == XCExchange.NOTIFY_MEDIA_PRESENT) {
                // Media-present events redraw the grid only when the session has at least one
                // entry. Media-close events, further down, redraw only when none remain.
                Contact session = (Contact) extras.get("SESSION");
                if (session == null) {
                    return;
                }

                if (session.entries.size() != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            } else if (notify == XCExchange.NOTIFY_MEDIA_CLOSE) {
                Contact session = (Contact) extras.get("SESSION");
                if (session == null) {
                    return;
                }

                if (session.entries.size() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    };

    /**
     * Maps a node state to the status text. The progress bar is visible only in the ready state.
     * An unmatched state leaves the text unchanged and hides the bar.
     */
    public final void updateStatus(int state) {
        boolean showProgress = false;
        switch (state) {
            case XCNetstream.NODE_STATE_READY:
                statusText.setText(R.string.streamer_ready);
                showProgress = true;
                break;
            case XCNetstream.NODE_STATE_NO_TRANSPORT:
                statusText.setText(R.string.no_connection);
                showProgress = false;
                break;
            case XCNetstream.NODE_STATE_NOT_READY:
                showProgress = false;
                statusText.setText(R.string.please_wait);
                break;
            case XCNetstream.NODE_STATE_INVALID:
                showProgress = false;
                statusText.setText(R.string.init);
                break;
        }
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Unregistering here pairs with the registration in onResume, so the receiver is registered
     * once per resume cycle.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * The grid is refreshed and the receiver re-registered. Notifications sent while the activity
     * was paused were never received, so the status is read again directly from XCCenterNotify.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
        Logger.debug(TAG, "onResume");

        // The action string must match the one the notification center broadcasts on, or no
        // updates arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("net.local.notify.center"));

        // After the status refresh, the application is given this activity so it can accept
        // incoming connections.
        updateStatus(XCCenterNotify.getInstance().getNodeState());

        ((DrareraApplication)getApplicationContext()).acceptIncomingConnection(this);
    }

    /**
     * Shows every stored connection followed by one placeholder cell. The count is always the
     * stored size plus one, so an empty store still shows a single add cell.
     */
    public class SessionAdapter extends BaseAdapter {
        public final String tag = SessionAdapter.class.getSimpleName();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // count - 1 equals the number of stored connections, so with 3 stored connections
            // positions 0 to 2 load from the store and position 3 becomes the placeholder.
            int count = getCount();

            final Connection connection;
            if (position < count - 1) {
                connection = ConnectionStore.getConnectionAt(FrontActivity.this, position);
            } else {
                connection = new Connection();
                connection.uniqueId = new XCXID(new XCXID());
            }

            SessionCell cell;
            // A recycled view is reused only when its tag, the position it was built for, matches
            // the requested position. For any other position a new cell is inflated.
            if (convertView == null) {
                Logger.debug(tag, "convertView null getView position " + position);
                cell = new SessionCell(gridView.getContext(), connection, position);
            } else {
                Logger.debug(tag, "convertView not null getView position " + position);
                cell = (SessionCell) convertView;
                Integer cellPosition = (Integer) cell.getTag();
                if ((cellPosition != null) && (cellPosition == position)) {
                    cell.bind(gridView.getContext(), connection);
                } else {
                    Logger.debug(tag, "create new convertView position " + position);
                    cell = new SessionCell(gridView.getContext(), connection, position);
                }
            }
            return cell;
        }

        /**
         * The store is reloaded on every call, and getView calls it for each cell.
         */
        @Override
        public final int getCount() {
            return ConnectionStore.loadConnections(FrontActivity.this).size() + 1;
        }

        /**
         * The same split as getView: the last index returns a fresh placeholder, and earlier
         * indexes read from the store.
         */
        @Override
        public final Object getItem(int position) {
            if (position >= getCount() - 1) {
                Connection connection = new Connection();
                connection.uniqueId = new XCXID(new XCXID());
                return connection;
            } else {
                return ConnectionStore.getConnectionAt(FrontActivity.this, position);
            }
        }

        /**
         * The position doubles as the id, so ids are not stable across removals.
         */
        @Override
        public final long getItemId(int position) {
            return position;
        }
    }

    /**
     * A square grid cell showing a connection's avatar and, for configured connections, its user
     * id. Its tag is mapped onto the position field.
     */
    public class SessionCell extends RelativeLayout {
        public final String tag = SessionCell.class.getSimpleName();
        public ImageView iconView;
        public TextView nameView;

        /**
         * Position is set by the constructor and by setTag, and read back by getTag when the
         * adapter checks whether the cell can be recycled.
         */
        public Integer position;

        public SessionCell(Context context, Connection connection, Integer position) {
            super(context);
            View rootView = inflate(context, R.layout.cell_session, this);
            iconView = rootView.findViewById(R.id.cell_session_image);
            nameView = rootView.findViewById(R.id.cell_session_name);
            final DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int spacing = (int) getResources().getDimension(R.dimen.cellSessionMargin);
            // The side splits the display width into equal columns with spacing removed. With a
            // 1080-pixel width, 20-pixel spacing and 3 columns, it is (1060 / 3) - 20 = 333
            // pixels. It relies on the grid's column count already being set in onCreate.
            int side = ((dm.widthPixels - spacing) / gridView.getNumColumns()) - spacing;

            Logger.verbose(tag, "create side " + side);

            ConstraintLayout cell = rootView.findViewById(R.id.cell_session_layout);
            // Setting both width and height to the same side makes the cell square.
            cell.getLayoutParams().width = side;
            cell.getLayoutParams().height = side;

            this.position = position;

            bind(context, connection);
        }

        /**
         * The name is cleared and hidden first, so a reused cell never keeps a previous
         * connection's name. Only the configured branch shows it again.
         */
        public void bind(Context context, Connection connection) {
            nameView.setText("");
            nameView.setVisibility(GONE);

            // The placeholder shows the bundled plus bitmap. An unconfigured connection gets a
            // generated 320x320 avatar based on its alias, passed through markUnconfigured.
            if (connection.uniqueId.isEmpty()) {
                iconView.setImageBitmap(BitmapUtils.loadNamedBitmap(context, "plus"));
            } else if (!connection.configured) {
                Contact contact = new Contact();
                contact.sessionId = new XCXID().setFromString(connection.alias);
                Bitmap bitmap = BitmapUtils.markUnconfigured(BitmapUtils.createAvatar(contact, 320, 320));
                iconView.setImageBitmap(bitmap);
            } else {
                ImageBytes avatar = connection.avatar;
                // A configured connection with no avatar bytes, whether null or of length 0, gets
                // a 320x320 avatar generated from its user id instead.
                if (avatar == null || avatar.data.length == 0) {
                    Contact contact = new Contact();
                    contact.sessionId = new XCXID(connection.userId);
                    Bitmap bitmap = BitmapUtils.createAvatar(contact, 320, 320);
                    iconView.setImageBitmap(bitmap);
                } else {
                    // Stored avatar bytes are decoded to 320x320 pixels and wrapped in an
                    // ARGB_8888 bitmap using the size the snapshot reports.
                    PixelSnapshot snapshot = avatar.decodeScaled(320, 320);
                    Bitmap bitmap = Bitmap.createBitmap(snapshot.pixels, snapshot.width,
                            snapshot.height, Bitmap.Config.ARGB_8888);
                    iconView.setImageBitmap(bitmap);
                }
                nameView.setVisibility(VISIBLE);
                nameView.setText(connection.userId.getString());
            }
        }

        /**
         * Returns the position field, so the adapter's recycling check sees the position this cell
         * was built or last tagged for.
         */
        @Override
        public Object getTag() {
            super.getTag();
            return position;
        }

        /**
         * The tag is also cast into position, so any tag set on this cell must be an Integer or
         * null.
         */
        @Override
        public void setTag(Object tag) {
            super.setTag(tag);
            position = (Integer) tag;
        }
    }
}
