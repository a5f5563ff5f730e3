package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCDirection;
import net.dortevo.xctool.XCXID;
import net.drarera.AppHost;
import net.drarera.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel a viewer binds to a ready session, step by step as the engine answers. */
@RunWith(RobolectricTestRunner.class)
public class ViewerChannelTest {

    @Test
    public void aViewersChannelIsBoundThenStreamingAndIdleAfterUnbind() throws Exception {
        AppStart.startPhone();
        XCXID peer = new XCXID().setFromString("127.0.0.1:6000");
        XCCenterAction.getInstance().connect(new XCAddress("127.0.0.1:6000"));
        AppHost.idle();
        ChannelManager channels = ChannelManager.getInstance();
        XCXID channel = ChannelManager.buildChannelId(0, 0);

        channels.configure(channel, peer, XCCenterAction.getInstance().sequencerGenerateID(peer, 5), new XCDirection(1));
        assertEquals(1, channels.state);
        channels.bind(channel, false);
        assertEquals(2, channels.state);
        AppHost.idle(); // the engine's stream start notice
        assertEquals(3, channels.state);
        assertEquals(1, channels.bindingCount);

        channels.unbind(channel, false);
        AppHost.idle();
        assertTrue(channels.isIdle());
        assertEquals(0, channels.bindingCount);
    }
}
