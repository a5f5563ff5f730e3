/*
 * Marks the in-app review as done once the Play Core review task completes. The task is not
 * inspected, so a failed flow also sets reviewCompleted to true in the private preferences file
 * named by StorageUtil. apply writes the change in the background.
 */
package app.list;

import android.content.Context;
import android.content.SharedPreferences;

import app.billing.Logger;
import app.billing.StorageUtil;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import net.drarera.mobile.FrontActivity;

public class ReviewListener implements OnCompleteListener<Void> {
  public final FrontActivity.ReviewFlowCallback activity;

  public ReviewListener(FrontActivity.ReviewFlowCallback activity) {
    this.activity = activity;
  }

  @Override
  public void onComplete(Task<Void> task) {
    SharedPreferences.Editor editor;
    String prefsName, logTag = FrontActivity.TAG;

    Logger.debug(logTag, "review completed");
    prefsName = StorageUtil.getPrefsName(null);
    editor = activity.frontActivity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
    editor.putBoolean("reviewCompleted", true);
    editor.apply();
  }
}
