// Stand-in: adapter giving leanback's GuidanceStylist the short names the app's code uses (d = icon view; a_2 = Guidance).
package b.m.h;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.GuidanceStylist;

public class p extends GuidanceStylist {

    public static class a_2 extends GuidanceStylist.Guidance {
        public a_2(String title, String description, String breadcrumb, Drawable icon) {
            super(title, description, breadcrumb, icon);
        }
    }

    public ImageView d;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Guidance guidance) {
        View view = super.onCreateView(inflater, container, guidance);
        d = getIconView();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        d = null;
    }
}
