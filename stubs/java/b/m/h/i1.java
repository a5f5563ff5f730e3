// Stand-in: adapter giving leanback's VerticalGridPresenter the short public fields the app's code sets (a = columns, d = shadow, f/g = selected/clicked listeners); they are handed on to the presenter before it builds or binds the grid.
package b.m.h;

import android.view.ViewGroup;

import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridPresenter;

public class i1 extends VerticalGridPresenter {
    public int a = -1;
    public boolean d = true;
    public OnItemViewSelectedListener f;
    public OnItemViewClickedListener g;

    private void apply() {
        setNumberOfColumns(a);
        setShadowEnabled(d);
        setOnItemViewSelectedListener(f);
        setOnItemViewClickedListener(g);
    }

    @Override
    protected VerticalGridPresenter.ViewHolder createGridViewHolder(ViewGroup parent) {
        apply();
        return super.createGridViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        apply();
        super.onBindViewHolder(viewHolder, item);
    }
}
