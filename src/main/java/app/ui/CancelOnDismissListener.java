/*
 * Cancels a dialog whenever it is dismissed; the factory argument is ignored.
 */
package app.ui;

import android.content.DialogInterface;

public class CancelOnDismissListener implements DialogInterface.OnDismissListener
{
    public CancelOnDismissListener(DialogFactory factory){ }

    public void onDismiss(DialogInterface iFace){ iFace.cancel(); }
}
