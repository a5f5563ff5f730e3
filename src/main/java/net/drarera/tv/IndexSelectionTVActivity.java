/*
 * Sets the activity's layout and then adds a new SelectionFragment as the root guided step in the
 * content frame.
 */
package net.drarera.tv;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;

import app.tv.guided.SelectionFragment;

import net.drarera.R;

/**
 * Shows a SelectionFragment built from the SELECTION_* extras; the chosen index comes back as
 * SELECTION_RESULT.
 */
public class IndexSelectionTVActivity extends TVScreenCastActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_index_selection_tv);

        SelectionFragment fragment = new SelectionFragment();
        // addAsRoot adds no back-stack entry, so Back closes the activity rather than popping the
        // step.
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
    }

}
