// Stand-in: adapter giving leanback's VerticalGridSupportFragment the short names the app's grid fragment uses (o0 = adapter, p0 = grid presenter, r0 = click listener, v0 = the fragment's selection listener, w0() = update adapter).
package b.m.c;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.VerticalGridPresenter;

import b.m.h.i1;
import b.m.h.j0;

public class g extends VerticalGridSupportFragment {
    public ObjectAdapter o0;
    public i1 p0;
    public j0 r0;
    public OnItemViewSelectedListener v0;

    public g() {
        // the fragment gives its own selection listener to whatever grid presenter it is handed
        VerticalGridPresenter presenter = new VerticalGridPresenter();
        setGridPresenter(presenter);
        v0 = presenter.getOnItemViewSelectedListener();
    }

    // Hands the presenter and adapter on to the fragment and binds the adapter to the grid.
    public void w0() {
        if (p0 != null) {
            setGridPresenter(p0);
        }
        setAdapter(o0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        w0();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // ---- fragment: each hook runs after the real callback's own work

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        z(context);
    }

    public void z(Context context) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        C(savedInstanceState);
    }

    public void C(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        R();
    }

    public void R() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        H();
    }

    public void H() {
    }

    public final Resources o() {
        return getResources();
    }
}
