package net.drarera.tv;

import android.os.Bundle;

import app.tv.guided.OptionsFragment;

import androidx.leanback.app.GuidedStepSupportFragment;

import net.drarera.R;

/**
 * A new OptionsFragment is passed to addAsRoot on every onCreate, with or without saved state.
 */
public class OptionsTVActivity extends TVScreenCastActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options_tv);

        // Add options fragment
        GuidedStepSupportFragment.addAsRoot(this, new OptionsFragment(), android.R.id.content);
    }
}
