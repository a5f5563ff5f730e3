/*
 * Shows label and value pairs from text triples as white rows and turns touches into item clicks.
 * getView reuses a row whose tag holds a holder, resets its colors and texts, and installs a fresh
 * touch listener bound to that position. The listener highlights the row on press and restores the
 * resting colors on release or any other action except a move. It calls clickListener only for a
 * release, and only when one is set.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ui.TextTriple;

import java.util.ArrayList;

import net.drarera.R;

public class DetailAdapter extends ArrayAdapter<TextTriple> {
  public static class ViewHolder {
    public TextView fieldText;
    public TextView valueText;
  }
  public interface ItemClickListener {
    void onItemClick(int position);
  }
  public DetailAdapter(Context context, ArrayList<TextTriple> data) {
    super(context, R.layout.cell_details, data);
  }

  public ItemClickListener clickListener;

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  public final View createView(ViewGroup parent) {
    LayoutInflater inflater;
    final ViewHolder holder;
    View view;

    inflater = LayoutInflater.from(getContext());
    holder = new ViewHolder();
    view = inflater.inflate(R.layout.cell_details, parent, false);
    holder.fieldText = (TextView)view.findViewById(R.id.cell_details_field);
    holder.valueText = (TextView)view.findViewById(R.id.cell_details_value);
    view.setTag(holder);
    return view;
  }

  @Override
  public View getView(final int position, View view, ViewGroup parent) {
    TextTriple item;

    item = getItem(position);
    if (view == null || view.getTag() == null)
      view = createView(parent);
    final ViewHolder holder = (ViewHolder)view.getTag();

    // Colors and visibility are reset on every bind, since a recycled row may still be highlighted
    // from an unfinished touch.
    view.setBackgroundColor(view.getResources().getColor(android.R.color.white));
    holder.fieldText.setTextColor(view.getResources().getColor(android.R.color.black));
    holder.valueText.setTextColor(view.getResources().getColor(android.R.color.darker_gray));
    holder.fieldText.setVisibility(View.VISIBLE);
    holder.valueText.setVisibility(View.VISIBLE);

    // Only the first and second parts of the triple are shown.
    holder.fieldText.setText(item.first);
    holder.valueText.setText(item.second);

    // Replaced on each bind, so the captured position matches the item the row now shows.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;

        DetailAdapter.ViewHolder holder = (DetailAdapter.ViewHolder)view.getTag();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          view.setBackgroundColor(view.getResources().getColor(R.color.colorPrimaryDark));
          holder.fieldText.setTextColor(view.getResources().getColor(android.R.color.white));
          holder.valueText.setTextColor(view.getResources().getColor(android.R.color.white));
          // Returning true on the press makes the view receive the move and release events that
          // follow.
          result = true;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
          result = false;
        }
        else {
          // Up, cancel and any other action restore the resting colors, so a cancel clears the
          // highlight without a click.
          view.setBackgroundColor(view.getResources().getColor(android.R.color.white));
          holder.fieldText.setTextColor(view.getResources().getColor(android.R.color.black));
          holder.valueText.setTextColor(view.getResources().getColor(android.R.color.darker_gray));
          // The click fires on release wherever the finger lifts, since moves are not tracked.
          if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null)
            clickListener.onItemClick(position);
        }
        return result;
      }
    });
    return view;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }
}
