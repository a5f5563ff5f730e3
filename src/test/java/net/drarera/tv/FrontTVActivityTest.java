/*
 * Checks the TV home screen: the cover is lifted, and the status shows the node's state as the
 * engine's local broadcasts report it. A later test checks that the grid's column count follows
 * the screen width.
 */
package net.drarera.tv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 1 on TV: the home screen's cover lifts once the engine answers, and the status shows the node's state. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class FrontTVActivityTest {

    @Test
    public void showsNodeState() {
        FrontTVActivity front = AppStart.startTv();
        TextView status = front.findViewById(R.id.front_tv_status);
        // The cover is already gone by the time `startTv` returns, and the status reads ready with
        // the progress shown.
        assertEquals(View.GONE, front.findViewById(R.id.front_tv_cover).getVisibility());
        assertEquals(front.getString(R.string.streamer_ready), status.getText().toString());
        assertEquals(View.VISIBLE, front.findViewById(R.id.front_tv_progress).getVisibility());

        // The home screen must take this broadcast, with these extras, as lost connectivity: the
        // status shows `no_connection` and the progress hides.
        Intent lost = new Intent("net.local.notify.center").putExtra("NOTIFY", 32).putExtra("STATE", 2);
        LocalBroadcastManager.getInstance(front).sendBroadcast(lost);
        // Idling delivers the local broadcast before the status is read.
        AppHost.idle();
        assertEquals(front.getString(R.string.no_connection), status.getText().toString());
        assertEquals(View.GONE, front.findViewById(R.id.front_tv_progress).getVisibility());
    }

    /** A 1920 px wide screen at density 2 holds four of the grid's 240dp (480 px) cells a row. */
    @Test
    @Config(qualifiers = "+w960dp-h540dp-xhdpi")
    public void gridColumnsFitTheScreenWidth() {
        FrontTVActivity front = AppStart.startTv();
        FrontTVGridFragment grid = (FrontTVGridFragment) front.getSupportFragmentManager()
                .findFragmentById(R.id.front_tv_grid);
        assertEquals(4, grid.getGridPresenter().getNumberOfColumns());
    }
}
