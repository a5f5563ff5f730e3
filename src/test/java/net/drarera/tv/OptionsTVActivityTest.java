/*
 * Drives the TV options hub and its first-run EULA through Robolectric, and supplies static
 * helpers that the other TV tests import. The helpers stack: step and actions find a screen's
 * guided step and its action grid, item scrolls one position into view, and click, titles and row
 * build on item so rows are read and pressed as they are laid out. Started screens are checked
 * either by following them or through the shadow's queue of started intents.
 */
package net.drarera.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.StorageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** TV options hub (job 16); instruction and about pages and the EULA (job 13). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class OptionsTVActivityTest {

    /** The TV home screen, its first-run EULA agreed to. */
    public static FrontTVActivity startTv() {
        FrontTVActivity front = AppStart.startTv();
        // On first run the EULA opens over the home screen, so its agree button is found on the
        // screen that AppHost.follow returns.
        AppHost.follow(front).findViewById(R.id.eula_tv_agree).performClick();
        return front;
    }

    /** The item a grid shows at this position, scrolled into view as the remote would. */
    public static View item(RecyclerView grid, int position) {
        grid.scrollToPosition(position);
        // Idling lets the RecyclerView lay out after the scroll; without it
        // findViewHolderForAdapterPosition returns null for a row that was off screen.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The options hub, opened with the home screen's title button. */
    public static Activity hub(Activity front) {
        front.findViewById(R.id.front_tv_title_options).performClick();
        return AppHost.follow(front);
    }

    /** The guided step a TV screen shows. */
    public static GuidedStepSupportFragment step(Activity activity) {
        // Works only on FragmentActivity screens that show a GuidedStepSupportFragment; the cast
        // fails otherwise.
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(
                ((FragmentActivity) activity).getSupportFragmentManager());
    }

    public static RecyclerView actions(Activity activity) {
        return step(activity).getGuidedActionsStylist().getActionsGridView();
    }

    /** Clicks the row of the guided action with this id, as the remote would. */
    public static void click(Activity activity, long id) {
        // The id is turned into an adapter position first, and AppHost.idle lets the click's work
        // run before the caller checks results.
        item(actions(activity), step(activity).findActionPositionById(id)).performClick();
        AppHost.idle();
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The titles of a guided step's actions, as its rows show them. */
    public static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        // Each position is scrolled into view before its title is read, so the list follows
        // adapter order even for rows that start off screen.
        for (int i = 0; i < actions(activity).getAdapter().getItemCount(); i++) {
            titles.add(text(item(actions(activity), i), androidx.leanback.R.id.guidedactions_item_title));
        }
        return titles;
    }

    /** The row of a guided step with this title. */
    public static View row(Activity activity, String title) {
        return item(actions(activity), titles(activity).indexOf(title));
    }

    static String page(Activity activity, int webViewId) {
        // Only HTML handed to loadDataWithBaseURL on that WebView is seen here.
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void hubListsItsActionsAndEachStartsItsScreen() {
        Activity hub = hub(startTv());
        assertTrue(hub instanceof OptionsTVActivity);
        List<String> titles = Arrays.asList("Purchase Full Version", "Streamer Configuration", "Connection Info",
                "Create Connection", "Settings", "App Instruction", "About Page", "Cancel");
        assertEquals(titles, titles(hub));
        // Seven screens for eight titles: the loop pairs them by index and leaves Cancel for the
        // checks after it.
        List<Class<?>> screens = Arrays.asList(PayTVActivity.class, StreamerTVActivity.class, InfoTVActivity.class,
                AddNodeTVActivity.class, SettingsTVActivity.class, InstructionTVActivity.class, AboutTVActivity.class);
        for (int i = 0; i < screens.size(); i++) {
            row(hub, titles.get(i)).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // screen its own click started.
            assertEquals(screens.get(i).getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }
        row(hub, "Cancel").performClick();
        assertTrue(hub.isFinishing());
        // The loop drained the queue, so this proves Cancel started nothing.
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void instructionAndAboutRowsShowTheirPages() {
        Activity hub = hub(startTv());
        row(hub, "App Instruction").performClick();
        assertTrue(page(AppHost.follow(hub), R.id.instruction_tv_web_view).contains("<h1>How to use the app</h1>"));
        row(hub, "About Page").performClick();
        Activity about = AppHost.follow(hub);
        assertTrue(about instanceof AboutTVActivity);
        // The about screen's page is read through the instruction screen's web view id.
        assertTrue(page(about, R.id.instruction_tv_web_view).contains("<h1>Drarera</h1>"));
    }

    @Test
    public void eulaOpensOnFirstRunUntilAgreed() {
        // The startTv helper is not used here, so the EULA stays unagreed.
        FrontTVActivity front = AppStart.startTv();
        Activity eula = AppHost.follow(front);
        assertTrue(page(eula, R.id.eula_tv_web_view).contains("END USER LICENSE AGREEMENT"));
        // A second home screen built before agreeing starts the EULA again; it is read through
        // front's shadow, relying on started intents sharing one queue.
        Robolectric.buildActivity(FrontTVActivity.class).create();
        assertTrue(shadowOf(front).getNextStartedActivity().getComponent().getClassName().endsWith("EULATVActivity"));

        eula.findViewById(R.id.eula_tv_agree).performClick();
        assertTrue(eula.isFinishing());
        // Agreeing finishes the EULA screen and clears StorageUtil's first-run flag, so the next
        // home screen starts nothing.
        assertFalse(StorageUtil.isFirstTimeRun(front));
        Robolectric.buildActivity(FrontTVActivity.class).create();
        assertNull(shadowOf(front).getNextStartedActivity());
    }
}
