package net.drarera.tv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.leanback.widget.TitleViewAdapter;

import net.drarera.R;

/**
 * Shows only the inflated front_tv_title_view layout. setTitle ignores its argument and the
 * adapter's setTitle passes null, so any title given is dropped.
 */
public class FrontTVTitleView extends RelativeLayout implements TitleViewAdapter.Provider {

    public FrontTVTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.front_tv_title_view, this);
    }

    public void setTitle(CharSequence title) {
    }

    @Override
    public TitleViewAdapter getTitleViewAdapter() {
        return titleViewAdapter;
    }

    public final TitleViewAdapter titleViewAdapter = new TitleViewAdapter() {
        @Override
        public void setBadgeDrawable(Drawable drawable) {
        }

        @Override
        public void setOnSearchClickedListener(View.OnClickListener onClickListener) {
        }

        @Override
        public void setTitle(CharSequence title) {
            FrontTVTitleView.this.setTitle(null);
        }

        // The title view has no search affordance.
        @Override
        public View getSearchAffordanceView() {
            return null;
        }
    };
}
