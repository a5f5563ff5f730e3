package net.drarera.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import app.billing.Connection;
import app.billing.ConnectionStore;
import app.billing.Logger;
import app.tv.guided.CardPresenter;

import b.m.c.g;
import b.m.h.i1;
import b.m.h.j0;

import java.util.ArrayList;

import net.drarera.R;
import net.dortevo.xctool.XCXID;

/**
 * Grid with one XCXID per stored connection uniqueId, plus one trailing empty XCXID.
 */
public class FrontTVGridFragment extends g {
    public static final String TAG = FrontTVGridFragment.class.getSimpleName();

    public b.m.h.b_2 sessionsAdapter;

    /**
     * Set only when z receives an Activity context and cleared in H; the other methods read it and
     * assume it is set.
     */
    public Activity activity;

    @Override
    public void C(Bundle savedInstanceState) {
        super.C(savedInstanceState);

        Logger.debug(TAG, "onCreate");

        i1 gridTV;

        gridTV = new SessionsAdapter();

        // as many columns as cells fit the screen width, 4 if none
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float cellWidth = o().getDimension(R.dimen.cellTVSessionSide);
        // Example: the 240dp cell is 480 px at density 2, and a 1920 px width gives 4 columns. A
        // width under 480 px gives 0 and falls back to 4.
        int columnsCount = (int) cellWidth;
        columnsCount = displayMetrics.widthPixels / columnsCount;
        if (columnsCount == 0) columnsCount = 4;

        int gridViewNumberOfColumns = columnsCount;

        if (gridViewNumberOfColumns < 0) {
            throw new IllegalArgumentException("Invalid number of columns");
        }
        if (gridTV.a != gridViewNumberOfColumns) {
            gridTV.a = gridViewNumberOfColumns;
        }
        gridTV.d = false;
        this.p0 = gridTV;
        gridTV.f = v0;
        if (this.r0 != null) {
            gridTV.g = r0;
        }

        Logger.debug(TAG, "onCreate sessions adapter");

        o0 = sessionsAdapter = new b.m.h.b_2(new CardPresenter());
        w0();

        r0 = new j0() {
            @Override
            public void onItemClicked(androidx.leanback.widget.Presenter.ViewHolder itemViewHolder, Object item,
                                      androidx.leanback.widget.RowPresenter.ViewHolder rowViewHolder, androidx.leanback.widget.Row row) {
                // a connection's card opens its connection step, the trailing empty card the add step
                Intent intent = new Intent(activity, ((XCXID) item).isEmpty() ? AddNodeTVActivity.class : ConnectionTVActivity.class);
                intent.putExtra("GENERATEDID", (XCXID) item);
                activity.startActivity(intent);
            }
        };

        i1 p0 = this.p0;
        if (p0 != null) {
            p0.g = r0;
        }
    }

    @Override
    public void H() {
        super.H();
        Logger.debug(TAG, "onDetach");

        activity = null;
    }

    @Override
    public void R() {
        super.R();
        Logger.debug(TAG, "onResume");

        ArrayList<Connection> connections;

        // reload connections
        connections = ConnectionStore.loadConnections(activity);

        int old_size;

        old_size = sessionsAdapter.c.size();
        if (old_size != 0) {
            sessionsAdapter.c.clear();
            sessionsAdapter.a.d(0, old_size);
        }

        for (Connection connections_iterator : connections) {
            int position;

            position = sessionsAdapter.c.size();
            sessionsAdapter.c.add(position, new XCXID(connections_iterator.uniqueId));
            sessionsAdapter.a.c(position, 1);
        }

        // add last empty session, just for add button
        int position;
        position = sessionsAdapter.c.size();
        sessionsAdapter.c.add(position, new XCXID());
        sessionsAdapter.a.c(position, 1);

        old_size = sessionsAdapter.c.size();
        sessionsAdapter.a.b(0, old_size);
    }

    @Override
    public void z(Context context) {
        super.z(context);
        Logger.debug(TAG, "onAttach");
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    public class SessionsAdapter extends i1 {
    }
}
