// Stand-in: adapter giving leanback's GuidedAction the short public fields the app's code sets; apply() copies them into GuidedAction's own state.
package b.m.h;

import android.graphics.drawable.Drawable;

import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

public class q extends GuidedAction {
    public long a;          // id
    public Drawable b;      // icon
    public CharSequence c;  // title
    public CharSequence d;  // description
    public int e;           // flags: 1 checked, 2 multi-line description, 4 has next, 8 info only, 16 enabled, 32 focusable, 64 auto save/restore
    public CharSequence f;  // edit title
    public CharSequence g;  // edit description
    public int h;           // editing: 0 none, 1 title, 2 description, 3 activator view
    public int i;           // input type
    public int j;           // description input type
    public int k;           // edit input type
    public int l;           // description edit input type
    public List<q> m;       // sub-actions

    public q() {
        super();
    }

    // Copies the fields (and those of the sub-actions) into the state leanback reads.
    public void apply() {
        Values values = new Values();
        values.id(a).icon(b).title(c).description(d).editTitle(f).editDescription(g)
                .inputType(i).descriptionInputType(j).editInputType(k).descriptionEditInputType(l)
                .checked((e & 1) != 0)
                .multilineDescription((e & 2) != 0)
                .hasNext((e & 4) != 0)
                .infoOnly((e & 8) != 0)
                .enabled((e & 16) != 0)
                .focusable((e & 32) != 0)
                .autoSaveRestoreEnabled((e & 64) != 0);
        if (h == 1) {
            values.editable(true);
        } else if (h == 2) {
            values.descriptionEditable(true);
        } else if (h == 3) {
            values.hasEditableActivatorView(true);
        }
        if (m != null) {
            for (q subAction : m) {
                subAction.apply();
            }
            values.subActions(new ArrayList<GuidedAction>(m));
        }
        values.applyTo(this);
    }

    private static final class Values extends GuidedAction.BuilderBase<Values> {
        Values() {
            super(null);
        }

        void applyTo(GuidedAction action) {
            applyValues(action);
        }
    }
}
