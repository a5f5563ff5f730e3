// Stand-in: adapter giving leanback's OnItemViewClickedListener the short name the app's code uses.
package b.m.h;

import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

public interface j0 extends OnItemViewClickedListener {
    // A listener that overrides nothing ignores clicks.
    @Override
    default void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                               RowPresenter.ViewHolder rowViewHolder, Row row) {
    }
}
