/*
 * Tracks media channels in two lists. channels holds each channel's setup and its state: 1
 * binding, 2 bound or 3 streaming. bindings holds one entry per successful mediaBind that is still
 * held. configure adds a channel, bind asks the engine to bind it and records a Binding,
 * streamNotified moves a bound channel to streaming and back, and unbind releases the Binding and
 * drops the channel. Every change ends in updateState, which keeps the manager's state at the
 * highest channel state; nothing here synchronizes access to the lists.
 */
package app.billing;

import java.util.ArrayList;

import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCDirection;
import net.dortevo.xctool.XCResult;
import net.dortevo.xctool.XCXID;

/**
 * Registry of the media channels. A channel is configured with its session, stream and direction,
 * then bound through XCCenterAction.mediaBind and unbound through mediaUnbind; the engine's stream
 * start and end notices (handed on by XCCenterNotify) move it between bound and streaming.
 * state is the highest channel state: 0 no channel, 1 binding (configured, not bound yet), 2
 * bound, 3 streaming.
 */
public class ChannelManager {

    public static final String TAG = ChannelManager.class.getSimpleName();

    /**
     * Channel ids are the text "channel.KIND.PORT" in an XCXID, e.g. buildChannelId(1, 2) is
     * "channel.1.2".
     */
    private static final String CHANNEL_PREFIX = "channel.";

    public static class Channel {
        public XCXID channelId;
        public XCXID sessionId;
        public XCXID streamId;
        public XCDirection direction;
        /**
         * New channels start in binding; configure sets this again, and bind raises it to 2 once
         * the engine accepts.
         */
        public int state = 1;

        public boolean isBinding() {
            return state == 1;
        }

        public boolean isBound() {
            // Both bound (2) and streaming (3) count as bound.
            return state >= 2;
        }
    }

    /**
     * One bind made through mediaBind, kept until it is released.
     */
    public static class Binding {
        public XCXID channelId;
        public XCXID sessionId;
        public XCXID streamId;

        public Binding(Channel channel) {
            channelId = new XCXID(channel.channelId);
            sessionId = new XCXID(channel.sessionId);
            streamId = new XCXID(channel.streamId);
        }

        /**
         * Unbinds through mediaUnbind. Returns whether the binding is gone: false only when the
         * engine refused and force is not set. The caller removes it from bindings.
         */
        public boolean release(boolean force) {
            // The long result is cast to int before XCResult.failed, so only its low 32 bits are
            // tested.
            long ret = XCCenterAction.getInstance().mediaUnbind(channelId, sessionId, streamId);
            if (XCResult.failed((int) ret)) {
                Logger.error(TAG, "failed on unbind channel " + channelId.getString());
                // With force set, a refused unbind still reports the binding gone, so the caller
                // drops it anyway.
                return force;
            }
            return true;
        }
    }

    private static volatile ChannelManager instance;

    /**
     * updateState keeps this equal to the largest state in channels; every channel state is at
     * least 1, so it is 0 only when channels is empty.
     */
    public int state = 0;
    public ArrayList<Channel> channels = new ArrayList<>();
    public ArrayList<Binding> bindings = new ArrayList<>();
    /**
     * Mirrors bindings.size() and is refreshed after every add or remove of a binding.
     */
    public int bindingCount = 0;

    public static ChannelManager getInstance() {
        if (instance == null) {
            synchronized (ChannelManager.class) {
                if (instance == null) {
                    instance = new ChannelManager();
                }
            }
        }
        return instance;
    }

    public static XCXID buildChannelId(int kind, int index) {
        return new XCXID().setFromString(CHANNEL_PREFIX + kind + "." + index);
    }

    /**
     * The port of a channel id of the given kind, or -1 when the id is not such a channel id.
     */
    public static int extractChannelPort(XCXID channelId, int kind) {
        // Trace: "channel.1.7" with kind 1 gives the prefix "channel.1." and port 7, while
        // "channel.2.7" with kind 1, or "channel.1.x", gives -1.
        String prefix = CHANNEL_PREFIX + kind + ".";
        String text = channelId.getString();
        if (!text.startsWith(prefix))
            return -1;
        try {
            return Integer.parseInt(text.substring(prefix.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean isIdle() {
        return state == 0;
    }

    /**
     * An empty id matches any channel.
     */
    public boolean isIncomingConnection(XCXID channelId) {
        for (Channel c : channels) {
            // With an empty id the filter passes every channel, so the answer becomes whether any
            // incoming channel is binding or bound.
            if (!channelId.isEmpty() && !c.channelId.equals(channelId))
                continue;
            // Binding covers state 1 and bound covers states 2 and 3, so every state a listed
            // channel can hold passes this test.
            if (c.direction.isIncoming() && (c.isBinding() || c.isBound()))
                return true;
        }
        return false;
    }

    /**
     * The first channel that is binding or bound, or null.
     */
    private Channel getActiveChannel() {
        for (Channel c : channels) {
            // Since every listed state passes, this returns the earliest configured channel still
            // in the list.
            if (c.isBinding() || c.isBound())
                return c;
        }
        return null;
    }

    public XCXID getActiveChannelId() {
        Channel c = getActiveChannel();
        // Returns an empty id rather than null when there is no channel, so callers can test
        // isEmpty.
        return c != null ? new XCXID(c.channelId) : new XCXID();
    }

    public XCXID getActiveStreamId() {
        Channel c = getActiveChannel();
        return c != null ? new XCXID(c.streamId) : new XCXID();
    }

    public boolean isActiveChannel(XCXID channelId) {
        Channel c = getActiveChannel();
        // False when there are no channels at all.
        return c != null && c.channelId.equals(channelId);
    }

    private Channel getChannel(XCXID channelId) {
        for (Channel c : channels) {
            if (c.channelId.equals(channelId))
                return c;
        }
        return null;
    }

    public XCXID getStreamId(XCXID channelId) {
        Channel c = getChannel(channelId);
        // Gives an empty id for an unknown channel.
        return c != null ? new XCXID(c.streamId) : new XCXID();
    }

    /**
     * The id of the first incoming channel, the one screen capture streams to; empty when there
     * is none.
     */
    public XCXID getCurrentSession() {
        for (Channel c : channels) {
            // Checks only the direction, not the state.
            if (c.direction.isIncoming())
                return new XCXID(c.channelId);
        }
        return new XCXID();
    }

    /**
     * The source device a push of this type (0 audio, 1 video) goes to; empty while not
     * streaming.
     */
    public XCXID getSourceId(int pushType, boolean streaming) {
        if (!streaming)
            return new XCXID();
        // Type 0 maps to the audio streamer device; every other type, not only 1, maps to the
        // display device.
        return new XCXID().setFromString(pushType == 0 ? "android.virtual.streamer.audio" : "android.virtual.streamer.display");
    }

    /**
     * Registers the channel, or replaces the setup of an unbound one, in state binding.
     */
    public void configure(XCXID channelId, XCXID sessionId, XCXID streamId, XCDirection direction) {
        Channel c = getChannel(channelId);
        // A bound or streaming channel is left untouched, so its setup can't change under a live
        // binding; it has to be unbound first.
        if (c != null && c.isBound()) {
            Logger.error(TAG, "channel already bound " + channelId.getString());
            return;
        }
        // An unknown id appends a new channel, while a known binding one is overwritten in place
        // and keeps its list position.
        if (c == null) {
            c = new Channel();
            channels.add(c);
        }
        c.channelId = new XCXID(channelId);
        c.sessionId = new XCXID(sessionId);
        c.streamId = new XCXID(streamId);
        c.direction = new XCDirection(direction);
        c.state = 1;
        updateState();
    }

    /**
     * Binds a configured channel. A bound channel is bound again only with rebind set.
     */
    public void bind(XCXID channelId, boolean rebind) {
        Channel c = getChannel(channelId);
        if (c == null) {
            Logger.error(TAG, "no channel " + channelId.getString());
            return;
        }
        // A previous Binding is released with force before rebinding, so it is dropped even if the
        // engine refuses the unbind.
        Binding old = getBinding(channelId);
        if (old != null) {
            if (!rebind) {
                Logger.debug(TAG, "already bound " + channelId.getString());
                return;
            }
            old.release(true);
            bindings.remove(old);
            bindingCount = bindings.size();
        }
        // On failure no Binding is recorded and the channel's state is not changed.
        long ret = XCCenterAction.getInstance().mediaBind(c.channelId, c.sessionId, c.streamId, c.direction);
        if (XCResult.failed((int) ret)) {
            Logger.error(TAG, "failed on bind channel " + channelId.getString());
            return;
        }
        bindings.add(new Binding(c));
        bindingCount = bindings.size();
        c.state = 2;
        updateState();
    }

    /**
     * Unbinds and forgets the channel; an empty id means every channel. A bound channel whose
     * unbind the engine refuses stays, unless force is set.
     */
    public void unbind(XCXID channelId, boolean force) {
        // Iterates over a copy because matching channels are removed from channels inside the
        // loop.
        for (Channel c : new ArrayList<>(channels)) {
            if (!channelId.isEmpty() && !c.channelId.equals(channelId))
                continue;
            Binding b = getBinding(c.channelId);
            // A channel without a Binding is removed with no engine call.
            if (b != null) {
                // A refused unbind without force leaves both the Binding and the channel in place.
                if (!b.release(force))
                    continue;
                bindings.remove(b);
                bindingCount = bindings.size();
            }
            channels.remove(c);
        }
        updateState();
    }

    private Binding getBinding(XCXID channelId) {
        for (Binding b : bindings) {
            if (b.channelId.equals(channelId))
                return b;
        }
        return null;
    }

    /**
     * Stream start (started) or end notice for the channel.
     */
    public void streamNotified(XCXID channelId, boolean started) {
        Channel c = getChannel(channelId);
        if (c == null)
            return;
        // Unknown ids are already ignored above. A start notice for a channel that is still
        // binding is ignored, and an end notice only lowers streaming to bound.
        if (started && c.isBound())
            c.state = 3;
        else if (!started && c.state == 3)
            c.state = 2;
        updateState();
    }

    private void updateState() {
        // Starting at 0 makes an empty list idle; for example, states 1, 3 and 2 give 3.
        int s = 0;
        for (Channel c : channels) {
            s = Math.max(s, c.state);
        }
        state = s;
    }
}
