package net.drarera.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.billing.ChannelManager;
import app.billing.ScreenCaptureHelper;
import app.tv.guided.ConnectionInfoFragment;
import app.tv.guided.OptionsFragment;

import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.MirrorTest;
import net.drarera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 7 on TV: view or end the incoming connection from the options hub. */
@RunWith(RobolectricTestRunner.class)
public class InfoTVActivityTest {

    @Test
    @Config(qualifiers = "television")
    public void showsIncomingViewerAndDisconnects() {
        FrontTVActivity front = AppStart.startTv();
        MirrorTest.accept(front);
        front.findViewById(R.id.front_tv_title_options).performClick();
        FragmentActivity options = (FragmentActivity) AppHost.follow(front);
        OptionsFragment menu = (OptionsFragment) options.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        menu.onGuidedActionClicked(menu.findActionById(2));
        InfoTVActivity info = (InfoTVActivity) AppHost.follow(options);
        ConnectionInfoFragment step = (ConnectionInfoFragment) info.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // the stream starts and the engine reports the channel
        MirrorTest.frame();
        TextView name = info.findViewById(R.id.guidance_breadcrumb);
        TextView details = info.findViewById(R.id.guidance_description);
        assertEquals("127.0.0.1:58150", name.getText().toString());
        assertTrue(details.getText().toString().startsWith("Display resolution: 768x576"));

        step.onGuidedActionClicked(step.findActionById(0));
        AppHost.idle();
        assertTrue(ChannelManager.getInstance().isIdle());
        assertTrue(ScreenCaptureHelper.getState() < 2);
        assertEquals("No Incoming Connection", name.getText().toString());
    }
}
