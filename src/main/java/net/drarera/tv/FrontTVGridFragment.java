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

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import java.util.ArrayList;

import net.drarera.R;
import net.dortevo.xctool.XCXID;

/**
 * Grid with one XCXID per stored connection uniqueId, plus one trailing empty XCXID.
 */
public class FrontTVGridFragment extends VerticalGridSupportFragment {
    public static final String TAG = FrontTVGridFragment.class.getSimpleName();

    public ArrayObjectAdapter sessionsAdapter;

    /**
     * Set only when onAttach receives an Activity context and cleared in onDetach; the other methods
     * read it and assume it is set.
     */
    public Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(TAG, "onCreate");

        VerticalGridPresenter gridTV;

        gridTV = new SessionsPresenter();

        // as many columns as cells fit the screen width, 4 if none
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float cellWidth = getResources().getDimension(R.dimen.cellTVSessionSide);
        // Example: the 240dp cell is 480 px at density 2, and a 1920 px width gives 4 columns. A
        // width under 480 px gives 0 and falls back to 4.
        int columnsCount = (int) cellWidth;
        columnsCount = displayMetrics.widthPixels / columnsCount;
        if (columnsCount == 0) columnsCount = 4;

        gridTV.setNumberOfColumns(columnsCount);
        gridTV.setShadowEnabled(false);
        setGridPresenter(gridTV);

        Logger.debug(TAG, "onCreate sessions adapter");

        sessionsAdapter = new ArrayObjectAdapter(new CardPresenter());
        setAdapter(sessionsAdapter);

        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                // a connection's card opens its connection step, the trailing empty card the add step
                Intent intent = new Intent(activity, ((XCXID) item).isEmpty() ? AddNodeTVActivity.class : ConnectionTVActivity.class);
                intent.putExtra("GENERATEDID", (XCXID) item);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debug(TAG, "onDetach");

        activity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");

        ArrayList<Connection> connections;

        // reload connections
        connections = ConnectionStore.loadConnections(activity);

        sessionsAdapter.clear();

        for (Connection connections_iterator : connections) {
            sessionsAdapter.add(new XCXID(connections_iterator.uniqueId));
        }

        // add last empty session, just for add button
        sessionsAdapter.add(new XCXID());

        sessionsAdapter.notifyArrayItemRangeChanged(0, sessionsAdapter.size());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.debug(TAG, "onAttach");
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    public class SessionsPresenter extends VerticalGridPresenter {
    }
}
