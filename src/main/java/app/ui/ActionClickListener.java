/*
 * Handles a dialog button click by recording in storage that the first run is done and then
 * cancelling the dialog; the factory argument is not kept.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import app.billing.StorageUtil;

public class ActionClickListener implements DialogInterface.OnClickListener
{
    public final Context context;

    public ActionClickListener(DialogFactory factory, Context appContext){ context = appContext; }

    @Override public void onClick(DialogInterface iFace, int iI) {
        StorageUtil.markFirstTimeRunDone(context);
        iFace.cancel();
    }
}
