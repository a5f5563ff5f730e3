package app.billing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import net.dortevo.xctool.XCSize;

/**
 * fields holds the frame and capture sizes under string keys.
 */
public class FrameBuffer {

    public ByteBuffer buffer;
    public HashMap<String,Object> fields;

    /**
     * The buffer is allocated only when storeBuffer is set; otherwise it stays null until a caller
     * assigns one. Example: 800x600 with pixelSize 4 is 1,920,000 bytes.
     */
    public FrameBuffer( XCSize frameSize, XCSize streamSize, int pixelSize, boolean storeBuffer )
    {
        fields = new HashMap<>();
        fields.put( "FIELDID_FRAMEBUFFER_SIZE", frameSize );
        fields.put( "FIELDID_CAPTURE_SIZE", streamSize );
        if ( storeBuffer ) {
            int capacity = frameSize.width * frameSize.height * pixelSize;
            buffer = ByteBuffer.allocateDirect(capacity);
            buffer.order(ByteOrder.nativeOrder());
        }
    }

    public FrameBuffer( int capacity )
    {
        fields = new HashMap<>();
        buffer = ByteBuffer.allocateDirect( capacity );
        buffer.order(ByteOrder.nativeOrder());
    }

    /**
     * clear() only resets position and limit; dropping the reference lets the direct memory be
     * reclaimed.
     */
    public void release()
    {
        if ( buffer != null ) {
            buffer.clear();
        }
        buffer = null;
    }
}
