// Stand-in: leanback's ArrayObjectAdapter under its short name: an ObjectAdapter over the public item list c, with its change notices under a (b = changed, c = inserted, d = removed).
package b.m.h;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

import java.util.ArrayList;

public class b_2 extends ObjectAdapter {

    public final class DataObservable {
        public void b(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        public void c(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        public void d(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }
    }

    public final DataObservable a = new DataObservable();
    public final ArrayList<Object> c = new ArrayList<>();

    public b_2(Presenter presenter) {
        super(presenter);
    }

    @Override
    public int size() {
        return c.size();
    }

    @Override
    public Object get(int position) {
        return c.get(position);
    }
}
