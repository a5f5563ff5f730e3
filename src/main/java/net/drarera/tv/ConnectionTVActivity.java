package net.drarera.tv;

import android.os.Bundle;

import app.tv.guided.ConnectionFragment;

import androidx.leanback.app.GuidedStepSupportFragment;

import net.drarera.R;

/**
 * A new ConnectionFragment is passed to addAsRoot on every onCreate, with or without saved state.
 */
public class ConnectionTVActivity extends TVScreenCastActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_tv);

        // Add connection fragment
        GuidedStepSupportFragment.addAsRoot(this, new ConnectionFragment(), android.R.id.content);
    }
}
