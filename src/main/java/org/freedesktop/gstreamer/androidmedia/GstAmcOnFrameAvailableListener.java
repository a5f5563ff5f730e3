/*
 * Bridges SurfaceTexture frame callbacks to native code. Its only state is the native context
 * handle, which starts at 0 until setContext stores one. Each frame callback hands that handle and
 * the texture to the native method.
 */
package org.freedesktop.gstreamer.androidmedia;

import android.graphics.SurfaceTexture;

import androidx.annotation.Keep;

@Keep
public class GstAmcOnFrameAvailableListener
        implements SurfaceTexture.OnFrameAvailableListener {
    private long context = 0;

    private native void native_onFrameAvailable(long context, SurfaceTexture st);

    //----------------------------
    // Public Member Functions
    //----------------------------
    public synchronized long getContext() {
        return context;
    }

    /**
     * Synchronized together with setContext, so a callback never runs while the handle is being
     * replaced.
     */
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture st) {
        native_onFrameAvailable(context, st);
    }

    public synchronized void setContext(long newContext) {
        context = newContext;
    }
}
