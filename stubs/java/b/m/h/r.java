// Stand-in: adapter handing the short name the app's code calls (p = setActions) on to a guided step's leanback GuidedActionAdapter.
package b.m.h;

import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionAdapter;

import java.util.ArrayList;
import java.util.List;

public class r {
    private final GuidedActionAdapter adapter;

    public r(GuidedActionAdapter adapter) {
        this.adapter = adapter;
    }

    public void p(List<q> actions) {
        for (q action : actions) {
            action.apply();
        }
        adapter.setActions(new ArrayList<GuidedAction>(actions));
    }
}
