/*
 * Builds a titled alert dialog with a centered black message and an Ok button. It tells an
 * optional DismissListener once when the dialog closes. The Ok click and the dismiss callback both
 * call the listener and then clear it, so it runs at most once per assignment even if both paths
 * fire. The listener is read only when the dialog closes, so it can be set after construction.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConfirmDialog
{
    public interface DismissListener
    { void onClosed(ConfirmDialog dialog); }

    public AlertDialog dialog = null;
    public DismissListener listener = null;

    public ConfirmDialog(Activity activity, String title, String messageText){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        TextView message = new TextView(activity);
        message.setText(messageText);
        message.setTextColor(activity.getResources().getColor(android.R.color.black));
        message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(40, 40, 40, 40);
        layout.addView(message);

        dialogBuilder.setTitle(title);
        dialogBuilder.setView(layout);

        dialog = dialogBuilder.create();
        // Cancelling the dialog also leads to the dismiss callback, and clearing the listener here
        // stops a second onClosed call from that path.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener(){
            @Override public void onClick(DialogInterface iFace, int iI) {
                iFace.cancel();
                if (listener != null){
                    listener.onClosed(ConfirmDialog.this);
                    listener = null;
                }
            }
        });
        // Covers closes that do not come from the Ok button, such as a back press.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override public void onDismiss(DialogInterface iFace){
                iFace.cancel();
                if (listener != null){
                    listener.onClosed(ConfirmDialog.this);
                    listener = null;
                }
            }
        });
        // The button is colored at show time, when it exists.
        dialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override public void onShow(DialogInterface iFace){
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(android.R.color.holo_blue_dark));
            }
        });
        // Before the dialog is shown this button may still be null, hence the check.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (okButton != null){ okButton.requestFocus(); }
    }
}
