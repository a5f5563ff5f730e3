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
        assertEquals(View.GONE, front.findViewById(R.id.front_tv_cover).getVisibility());
        assertEquals(front.getString(R.string.streamer_ready), status.getText().toString());
        assertEquals(View.VISIBLE, front.findViewById(R.id.front_tv_progress).getVisibility());

        Intent lost = new Intent("net.local.notify.center").putExtra("NOTIFY", 32).putExtra("STATE", 2);
        LocalBroadcastManager.getInstance(front).sendBroadcast(lost);
        AppHost.idle();
        assertEquals(front.getString(R.string.no_connection), status.getText().toString());
        assertEquals(View.GONE, front.findViewById(R.id.front_tv_progress).getVisibility());
    }
}
