package app.tv.guided;

/**
 * Activity whose finish takes effect only once, however often it is called.
 */
public class SingleFinishActivity extends b.k.b.e {
	private boolean mFinished = false;

	@Override
	public void finish() {
		if (!mFinished) {
			super.finish();
		}
		mFinished = true;
	}
}
