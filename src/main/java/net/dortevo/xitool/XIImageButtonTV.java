/*
 * Image button for focus-driven navigation that signals focus through image alpha. It starts half
 * transparent at 128; afterwards every focus change sets 240 while focused and 176 while not, so
 * the 128 start value is never shown again.
 */
package net.dortevo.xitool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageButton;

@Keep
public class XIImageButtonTV extends AppCompatImageButton {
    public XIImageButtonTV(Context context) {
        super(context);
        init(context);
    }

    public XIImageButtonTV(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XIImageButtonTV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setImageAlpha(128);
        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Reads the button's own isFocused() rather than the callback flag to pick the
                // alpha.
                XIImageButtonTV.this.setImageAlpha(isFocused() ? 240 : 176);
            }
        });
    }
}
