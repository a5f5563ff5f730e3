/*
 * Activity that sets its layout and then places a StreamerConfigFragment as the root guided step
 * in the content view; results of mirror requests are handled by TVScreenCastActivity.
 */
package net.drarera.tv;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;

import app.tv.guided.StreamerConfigFragment;

import net.drarera.R;

public class StreamerTVActivity extends TVScreenCastActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_streamer_tv);

        StreamerConfigFragment fragment = new StreamerConfigFragment();
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
    }

}
