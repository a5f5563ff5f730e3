/*
 * Colors a dialog's positive button dark green, using the given context's resources. It does this
 * when the dialog is shown, because that is when the dialog's buttons exist. The factory argument
 * is not kept.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ButtonColorShowListener implements DialogInterface.OnShowListener
{
    public final AlertDialog dialog;
    public final Context context;

    public ButtonColorShowListener(DialogFactory factory, AlertDialog theDialog, Context theContext){
        dialog = theDialog;
        context = theContext;
    }

    public  void onShow(DialogInterface iFace){
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
    }
}
