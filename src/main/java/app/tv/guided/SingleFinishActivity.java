/*
 * Passes finish() to the framework once; later calls on the instance do nothing.
 */
package app.tv.guided;

import androidx.fragment.app.FragmentActivity;

public class SingleFinishActivity extends FragmentActivity {
	private boolean mFinished = false;

	@Override
	public void finish() {
		if (!mFinished) {
			super.finish();
		}
		mFinished = true;
	}
}
