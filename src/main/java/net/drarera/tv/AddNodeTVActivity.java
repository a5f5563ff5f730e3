package net.drarera.tv;

import android.os.Bundle;

import app.tv.guided.ConnectionStepFragment;

import b.m.c.e;

import net.drarera.R;

/**
 * A new ConnectionStepFragment is passed to e.s0 on every onCreate, with or without saved state.
 */
public class AddNodeTVActivity extends TVScreenCastActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addnode_tv);

        // Add connection step fragment
        e.s0(this, new ConnectionStepFragment(), android.R.id.content);
    }
}
