/*
 * Shows AvatarFragment as the root guided step in the content view. A new fragment is added on
 * every onCreate, including after a restore.
 */
package net.drarera.tv;

import android.os.Bundle;

import app.tv.guided.AvatarFragment;
import app.tv.guided.SingleFinishActivity;

import androidx.leanback.app.GuidedStepSupportFragment;

import net.drarera.R;

public class AvatarTVActivity extends SingleFinishActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_tv);

        // Add avatar fragment
        GuidedStepSupportFragment.addAsRoot(this, new AvatarFragment(), android.R.id.content);
    }
}
