/*
 * Checks the launch counter and the in-app review prompt kept in the app.preferences file. A
 * launch with the counter at 4 asks Play Core for a review, and completing the flow records
 * reviewCompleted. After that, launches only count. Prompts are detected from Play Core's log
 * lines, so ShadowLog is cleared between launches.
 */
package net.drarera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.android.play.core.review.testing.FakeReviewManager;

import net.drarera.AppHost;
import net.drarera.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The review prompt on every fourth launch after the first, until a review completed. */
@RunWith(RobolectricTestRunner.class)
public class RateReviewTest {

    static SharedPreferences prefs() {
        return AppHost.app().getSharedPreferences("app.preferences", 0);
    }

    static boolean playCoreAskedForReview() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayCore")) {
            if (item.msg.contains("requestInAppReview")) {
                return true;
            }
        }
        return false;
    }

    /**
     * No Play Store answers here; Play Core's FakeReviewManager drives the app's callback to its end.
     * A later fourth launch asks no more.
     */
    @Test
    public void fifthLaunchAsksForAReviewUntilOneCompleted() {
        // commit writes synchronously, so the value is in place before the activity reads it on
        // launch.
        prefs().edit().putInt("numOfAccess", 4).commit();
        FrontActivity front = (FrontActivity) AppStart.startPhone();
        assertTrue(playCoreAskedForReview());
        FakeReviewManager fake = new FakeReviewManager(front);
        // The activity's own inner callback is fed a fake manager whose flow completes, so the
        // callback runs to its end.
        fake.requestReviewFlow().addOnCompleteListener(front.new ReviewFlowCallback(fake));
        AppHost.idle();
        assertTrue(prefs().getBoolean("reviewCompleted", false));

        // Clearing the log makes the next check see only the second launch.
        ShadowLog.reset();
        prefs().edit().putInt("numOfAccess", 8).commit();
        Robolectric.buildActivity(FrontActivity.class).setup();
        assertFalse(playCoreAskedForReview());
        // The launch adds one to the counter even when it does not prompt: 8 becomes 9.
        assertEquals(9, prefs().getInt("numOfAccess", 0));
    }
}
