// Stand-in: adapter giving leanback's Presenter the short names the app's presenter overrides (c = bind, d = create, e = unbind; a_2 = ViewHolder, a = its view).
package b.m.h;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

public abstract class o0 extends Presenter {

    public static class a_2 extends Presenter.ViewHolder {
        public final View a;

        public a_2(View view) {
            super(view);
            a = view;
        }
    }

    public abstract void c(a_2 viewHolder, Object item);

    public abstract a_2 d(ViewGroup parent);

    public abstract void e(a_2 viewHolder);

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return d(parent);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        c((a_2) viewHolder, item);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        e((a_2) viewHolder);
    }
}
