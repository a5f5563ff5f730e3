/*
 * Describes a video buffer by its source and destination sizes, FourCC formats, and row and pixel
 * strides.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
@SuppressWarnings("unused")
public class XCVideoInfo implements Serializable {

    public XCSize srcSize;
    public int srcFCC;
    public XCSize dstSize;
    public int dstFCC;
    public int rowStride;
    public int pixelStride;

    public XCVideoInfo() {

        // Each instance gets its own XCSize objects, starting at 0x0, which XCSize.isValid reports
        // as invalid. Both formats start as FOURCC_NONE and both strides as 0.
        this.srcSize = new XCSize();
        this.srcFCC = XCNetstream.FOURCC_NONE;
        this.dstSize = new XCSize();
        this.dstFCC = XCNetstream.FOURCC_NONE;
        this.rowStride = 0;
        this.pixelStride = 0;
    }

    /**
     * Note the parameter order: the sizes come first, then the strides, and the FourCC codes come
     * last.
     */
    public XCVideoInfo(int srcwidth, int srcheight, int dstwidth, int dstheight, int rowstride, int pixelstride, int srcfcc, int dstfcc) {

        this.srcSize = new XCSize(srcwidth, srcheight);
        this.srcFCC = srcfcc;
        this.dstSize = new XCSize(dstwidth, dstheight);
        this.dstFCC = dstfcc;
        this.rowStride = rowstride;
        this.pixelStride = pixelstride;
    }
}
