/*
 * Image button that dims its picture whenever it is disabled. setEnabled sets the image alpha to
 * 63 when disabled and 255 when enabled, then passes the call on to the base class.
 */
package net.dortevo.xitool;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageButton;

@Keep
public class XIImageButton extends AppCompatImageButton {
    public XIImageButton(Context context) {
        super(context);
    }

    public XIImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XIImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //----------------------------
    // Public Member Functions
    //----------------------------
    @Override
    public void setEnabled(boolean enabled) {
        // Alpha changes only on a real state change, so enabling an already enabled button leaves
        // any alpha set elsewhere untouched.
        if (isEnabled() != enabled) { setImageAlpha(enabled ? 255 : 63); }
        super.setEnabled(enabled);
    }
}
