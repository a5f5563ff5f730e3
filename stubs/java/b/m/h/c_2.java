// Stand-in: adapter giving leanback's BaseCardView the short name the app's card view extends.
package b.m.h;

import android.content.Context;
import android.util.AttributeSet;

import androidx.leanback.widget.BaseCardView;

public class c_2 extends BaseCardView {
    public c_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
