/*
 * A SurfaceView that sizes itself during layout to fit the aspect ratio given by media_width and
 * media_height, which start at 320x240. onMeasure picks a width and a height for each MeasureSpec
 * mode, narrows one of them when both are AT_MOST so the ratio holds, and never reports less than
 * the suggested minimum. The two fields are public and are read on every measure pass, so new
 * values take effect on the next layout.
 */
package net.dortevo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import androidx.annotation.Keep;

@Keep
public class GStreamerSurfaceView extends SurfaceView {

    private static final String TAG = GStreamerSurfaceView.class.getSimpleName();

    /**
     * Both sizes are used as divisors in onMeasure, so neither may be zero.
     */
    public int media_width = 320;
    public int media_height = 240;

    public GStreamerSurfaceView(Context context) {
        super(context);
    }

    public GStreamerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GStreamerSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each mode below sets both; the suggested minimum still applies at the end.
        int width = 0, height = 0;
        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        int wsize = MeasureSpec.getSize(widthMeasureSpec);
        int hsize = MeasureSpec.getSize(heightMeasureSpec);

        switch (wmode) {
            case MeasureSpec.AT_MOST:
                if (hmode == MeasureSpec.EXACTLY) {
                    // The height is fixed, so the width follows the ratio, capped by the space
                    // offered; with 320x240 media, hsize 480 and wsize 1000 this gives 320*480/240
                    // = 640.
                    width = Math.min(media_width * hsize / media_height, wsize);
                } else {
                    // Up to the available width; the aspect block below may narrow it.
                    width = wsize;
                }
                break;
            case MeasureSpec.EXACTLY:
                width = wsize;
                break;
            case MeasureSpec.UNSPECIFIED:
                // With no constraint the media size is reported as is, and no ratio correction is
                // applied afterwards.
                width = media_width;
                break;
        }

        switch (hmode) {
            case MeasureSpec.AT_MOST:
                if (wmode == MeasureSpec.EXACTLY) {
                    // Mirror of the width case; with 320x240 media and wsize 640 the height
                    // becomes 640*240/320 = 480 if hsize allows it.
                    height = Math.min(wsize * media_height / media_width, hsize);
                } else {
                    // Up to the available height; the aspect block below may lower it.
                    height = hsize;
                }
                break;
            case MeasureSpec.EXACTLY:
                height = hsize;
                break;
            case MeasureSpec.UNSPECIFIED:
                height = media_height;
                break;
        }

        // Here width and height still equal wsize and hsize; with 320x240 media, wsize 1000 and
        // hsize 600, correspondingHeight is 750, which is not below 600, so the width shrinks to
        // 800 and the result is 800x600.
        if (hmode == MeasureSpec.AT_MOST && wmode == MeasureSpec.AT_MOST) {
            int correspondingWidth = height * media_width / media_height;
            int correspondingHeight = width * media_height / media_width;

            // keep the media aspect ratio
            if (correspondingHeight < height) {
                height = correspondingHeight;
            } else {
                width = correspondingWidth;
            }
        }

        // A suggested minimum larger than the computed size wins, and can then break the aspect
        // ratio.
        setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), width), Math.max(getSuggestedMinimumHeight(), height));
    }
}
