/*
 * Binds a list of network addresses to rows that show an IP and UDP port with QR, copy and share
 * buttons, or a no-connection notice for an empty address. getView reuses a row when its tag holds
 * a ViewHolder, and otherwise createView inflates a new one. Each button is tagged with the row's
 * holder, so its click handler reads whichever address the row shows at click time. The three
 * listener fields are read at click time and may be set after binding; a click while the matching
 * field is null does nothing.
 */
package app.list;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.main.ToastFactory;

import java.util.ArrayList;

import net.drarera.R;
import net.drarera.mobile.StreamerActivity;
import net.dortevo.xctool.XCAddress;
import net.dortevo.xitool.XIImageButton;

public class AddressAdapter extends ArrayAdapter<XCAddress> {
  public static class ViewHolder {
    public TextView ipText;
    public TextView portText;
    public XIImageButton qrButton;
    public XIImageButton copyButton;
    public XIImageButton shareButton;
    /**
     * Rewritten on every bind, so a recycled row's buttons act on the row's current address rather
     * than the one it was first built for.
     */
    public XCAddress address;
  }
  /**
   * The copy and share click code casts these to the StreamerActivity handler classes, so any
   * other implementation of those two throws ClassCastException.
   */
  public interface QrListener {
    void onQr(View view, int position);
  }
  public interface CopyListener {
    void onCopy(View view, int position);
  }
  public interface ShareListener {
    void onShare(View view, int position);
  }
  public AddressAdapter(Context ctx, ArrayList<XCAddress> data) {
    super(ctx, R.layout.cell_subtitle, data);
  }
  public QrListener qrListener;
  public CopyListener copyListener;
  public ShareListener shareListener;

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }
  @Override
  public boolean isEnabled(int position) {
    return true;
  }
  @Override
  public long getItemId(int position) {
    // The row id equals the position, so ids shift when items are inserted or removed.
    return position;
  }
  public final View createView(ViewGroup parent) {
    LayoutInflater inflater;
    final ViewHolder holder;
    View view;

    inflater = LayoutInflater.from(getContext());
    holder = new ViewHolder();
    view = inflater.inflate(R.layout.cell_address, parent, false);
    holder.ipText = (TextView)view.findViewById(R.id.cell_address_ip);
    holder.portText = (TextView)view.findViewById(R.id.cell_address_port);
    holder.qrButton = (XIImageButton)view.findViewById(R.id.cell_address_qr);
    holder.copyButton = (XIImageButton)view.findViewById(R.id.cell_address_copy);
    holder.shareButton = (XIImageButton)view.findViewById(R.id.cell_address_share);
    // The holder is kept as the view tag so getView can find the child views again on reuse
    // without looking them up.
    view.setTag(holder);
    return view;
  }
  @Override
  public View getView(int position, View view, ViewGroup parent) {
    int visibility;
    XCAddress item;
    ViewHolder holder;

    item = getItem(position);
    // A view without a holder tag is not reused, since createView did not build it.
    if (view == null || (holder = (ViewHolder)view.getTag()) == null)
      view = createView(parent);
    holder = (ViewHolder)view.getTag();

    // Background and port color are set on every bind because a recycled row keeps whatever the
    // previous item left behind.
    view.setBackgroundColor(view.getResources().getColor(R.color.colorPrimaryDark));
    holder.address = item;
    // An empty address gets placeholder text and its buttons hidden with GONE, so they take no
    // space; the other branch makes them visible again for reused rows.
    if (item.isEmpty()) {
      holder.ipText.setText("No connection");
      holder.portText.setText("Please provide network connection");
      holder.portText.setTextColor(0xff007aff);
      visibility = View.GONE;
    }
    else {
      holder.ipText.setText("IP Address " + item.buildStringIP());
      holder.portText.setText("UDP Port " + item.buildStringPort());
      holder.portText.setTextColor(0xffffffff);
      visibility = View.VISIBLE;
    }
    holder.qrButton.setVisibility(visibility);
    holder.copyButton.setVisibility(visibility);
    holder.shareButton.setVisibility(visibility);

    // Tagging each button with the holder lets the click code recover the address from the clicked
    // view alone.
    holder.qrButton.setTag(holder);
    holder.copyButton.setTag(holder);
    holder.shareButton.setTag(holder);

    holder.qrButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AddressAdapter.ViewHolder holder = (AddressAdapter.ViewHolder) view.getTag();

        QrListener listener = qrListener;
        if (listener != null) {
          XCAddress address = holder.address;
          // getPosition searches the adapter's list for the address, so if equal addresses appear
          // twice the first index is reported.
          listener.onQr(view, getPosition(address));
        }
      }
    });
    holder.copyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AddressAdapter.ViewHolder holder = (AddressAdapter.ViewHolder) view.getTag();

        CopyListener listener = copyListener;
        if (listener != null) {
          XCAddress address = holder.address;
          // The copy path does not call onCopy; it uses the handler's activity to build the share
          // text and reach the clipboard service.
          StreamerActivity.CopyClickHandler handler = (StreamerActivity.CopyClickHandler) listener;
          ((ClipboardManager) handler.streamerActivity.getSystemService(Context.CLIPBOARD_SERVICE))
              .setPrimaryClip(ClipData.newPlainText(handler.streamerActivity.getResources()
              .getString(R.string.app_name_lower), StreamerActivity.buildShareText(handler.streamerActivity, address)));
          // The option key and value are passed on to ToastFactory, which adds its own entry
          // before building the toast.
          SparseArray<Object> options = new SparseArray<>();
          options.put(32, 10);
          ToastFactory.createToast(handler.streamerActivity, options);
        }
      }
    });
    holder.shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AddressAdapter.ViewHolder holder = (AddressAdapter.ViewHolder) view.getTag();

        ShareListener listener = shareListener;
        if (listener != null) {
          XCAddress address = holder.address;
          StreamerActivity.ShareClickHandler handler = (StreamerActivity.ShareClickHandler) listener;
          // Sends the same text that copy uses as a plain-text ACTION_SEND, wrapped in an untitled
          // chooser so the user picks the target app.
          Intent intent = new Intent();
          intent.setAction(Intent.ACTION_SEND);
          intent.putExtra(Intent.EXTRA_TEXT, StreamerActivity.buildShareText(handler.streamerActivity, address));
          intent.setType("text/plain");
          Intent chooser = Intent.createChooser(intent, null);
          handler.streamerActivity.startActivity(chooser);
        }
      }
    });
    return view;
  }
}
