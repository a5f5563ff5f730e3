/*
 * Activity that sets its layout and then places an UpgradeStepFragment as the root guided step in
 * the content view; results of mirror requests are handled by TVScreenCastActivity.
 */
package net.drarera.tv;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;

import app.tv.guided.UpgradeStepFragment;

import net.drarera.R;

public class PayTVActivity extends TVScreenCastActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_tv);

        UpgradeStepFragment fragment = new UpgradeStepFragment();
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
    }

}
