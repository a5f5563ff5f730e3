// Stand-in: adapter giving leanback's TitleViewAdapter the short names the app's title view overrides (b = badge, c = search listener, d = title; a_2 = Provider). Leanback's setTitle is not sent to d: the app's d calls setTitle by that name.
package b.m.h;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.leanback.widget.TitleViewAdapter;

public abstract class f1 extends TitleViewAdapter {

    public interface a_2 extends TitleViewAdapter.Provider {
        @Override
        f1 getTitleViewAdapter();
    }

    public void b(Drawable drawable) {
        super.setBadgeDrawable(drawable);
    }

    public void c(View.OnClickListener listener) {
        super.setOnSearchClickedListener(listener);
    }

    public void d(CharSequence title) {
        super.setTitle(title);
    }

    @Override
    public void setBadgeDrawable(Drawable drawable) {
        b(drawable);
    }

    @Override
    public void setOnSearchClickedListener(View.OnClickListener listener) {
        c(listener);
    }

    // The app's title view has no search affordance.
    @Override
    public View getSearchAffordanceView() {
        return null;
    }
}
