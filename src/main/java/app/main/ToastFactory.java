/*
 * Builds a connection toast with a TV or phone layout chosen by device type, and returns null if
 * the inflater, content view or text view cannot be obtained.
 */
package app.main;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.ui.ConnectionToast;

import net.drarera.DrareraApplication;
import net.drarera.R;

public class ToastFactory {
  public static ConnectionToast createToast(Context ctx, SparseArray<Object> options) {
    Resources res;
    TextView text;
    int xoffset, yoffset;
    LayoutInflater inflater;
    View toastContent;

    // Adds the TV flag under key 1 to the caller's own options map, so the caller sees the change.
    options.put(1, DrareraApplication.isTvDevice(ctx));
    inflater = LayoutInflater.from(ctx);
    if (inflater == null)
      return null;

    int resource = DrareraApplication.isTvDevice(ctx) ? R.layout.toast_tv_content : R.layout.toast_content;
    toastContent = inflater.inflate(resource, null);
    if (toastContent == null)
      return null;

    if (DrareraApplication.isTvDevice(ctx))
      resource = R.id.toast_tv_text;
    else
      resource = R.id.toast_text;
    text = (TextView)toastContent.findViewById(resource);
    if (text == null)
      return null;

    res = ctx.getResources();
    // getDimension returns pixels as a float, and the int cast drops the fraction.
    xoffset = (int)res.getDimension(R.dimen.infoXOffset);
    yoffset = (int)res.getDimension(R.dimen.infoYOffset);
    return new ConnectionToast(ctx, options, toastContent, text, xoffset, yoffset);
  }
}
