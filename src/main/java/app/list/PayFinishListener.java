/*
 * Works like the close variant but holds a finish action: dismissing the confirm dialog finishes
 * that action's pay activity.
 */
package app.list;

import app.ui.ConfirmDialog;

import net.drarera.mobile.PayActivity;

public class PayFinishListener implements ConfirmDialog.DismissListener {
  public final PayActivity.FinishAction activity;

  public PayFinishListener(PayActivity.FinishAction activity) {
    this.activity = activity;
  }

  @Override
  public void onClosed(ConfirmDialog dialog) {
    activity.payActivity.finish();
  }
}
