/*
 * When the confirm dialog is dismissed, finishes the pay activity reached through the given close
 * action, whichever dialog reports the dismissal.
 */
package app.list;

import app.ui.ConfirmDialog;

import net.drarera.mobile.PayActivity;

public class PayCloseListener implements ConfirmDialog.DismissListener {
  public final PayActivity.CloseAction activity;

  public PayCloseListener(PayActivity.CloseAction activity) {
    this.activity = activity;
  }

  @Override
  public void onClosed(ConfirmDialog dialog) {
    activity.payActivity.finish();
  }
}
