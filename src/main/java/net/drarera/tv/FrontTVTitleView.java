package net.drarera.tv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import b.m.h.f1;

import net.drarera.R;

/**
 * Shows only the inflated front_tv_title_view layout. setTitle ignores its argument and the
 * adapter's d passes null, so any title given is dropped.
 */
public class FrontTVTitleView extends RelativeLayout implements f1.a_2 {

    public FrontTVTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.front_tv_title_view, this);
    }

    public void setTitle(CharSequence title) {
    }

    @Override
    public f1 getTitleViewAdapter() {
        return titleViewAdapter;
    }

    public final f1 titleViewAdapter = new f1() {
        @Override
        public void b(Drawable drawable) {
        }

        @Override
        public void c(View.OnClickListener onClickListener) {
        }

        @Override
        public void d(CharSequence title) {
            setTitle(null);
        }
    };
}
