package net.drarera.tv;

import android.os.Bundle;

import app.tv.guided.ConnectionInfoFragment;

import androidx.leanback.app.GuidedStepSupportFragment;

import net.drarera.R;

/**
 * A new ConnectionInfoFragment is passed to addAsRoot on every onCreate, with or without saved state.
 */
public class InfoTVActivity extends TVScreenCastActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_tv);

        // Add info fragment
        GuidedStepSupportFragment.addAsRoot(this, new ConnectionInfoFragment(), android.R.id.content);
    }
}
