package net.drarera.tv;

import android.os.Bundle;

import app.tv.guided.ConnectionStepFragment;

import androidx.leanback.app.GuidedStepSupportFragment;

import net.drarera.R;

/**
 * A new ConnectionStepFragment is passed to addAsRoot on every onCreate, with or without saved state.
 */
public class AddNodeTVActivity extends TVScreenCastActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addnode_tv);

        // Add connection step fragment
        GuidedStepSupportFragment.addAsRoot(this, new ConnectionStepFragment(), android.R.id.content);
    }
}
