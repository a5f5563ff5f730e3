/*
 * Binds TextTriple items into rows inflated from cell_subtitle, showing first as a black title and
 * second as blue details, and tracks one selected row through selectedPosition and selectedView.
 * getView reuses a recycled row only when it carries a ViewHolder tag; otherwise newView builds
 * one. It then resets colours and visibility before binding, so a recycled row keeps nothing from
 * its previous item. A touch listener attached to each row highlights it on press and restores its
 * colours on release. On release, a non-empty third value is treated as a class name to start as
 * an activity, and an empty one moves the check mark to the touched row.
 */
package app.list;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.billing.Logger;

import app.ui.TextTriple;

import java.util.ArrayList;

import net.drarera.R;

/**
 *
 * Custom adapter class for a single-choice list view.
 *
 */
public class CellAdapter extends ArrayAdapter<TextTriple>
{
    // ~Fields
    // ----------------------------------------------------------
    public static final String TAG = CellAdapter.class.getSimpleName();

    /**
     * Index of the checked row, -1 when none; getView compares each position against it, and the
     * touch handler replaces it on release.
     */
    public int                 selectedPosition = -1;
    /**
     * Row last bound or touched at selectedPosition; the touch handler hides the check on this
     * view before checking the new row.
     */
    public View                selectedView     = null;
    /**
     * Only CHOICE_MODE_SINGLE and CHOICE_MODE_MULTIPLE are tested below; under any other mode the
     * check view stays GONE.
     */
    public int                 choiceMode       = GridView.CHOICE_MODE_SINGLE;

    /**
     * Cached child views of one row, stored as the row's tag so getView and the touch listener
     * avoid repeated findViewById; position and item are rewritten on every bind.
     */
    public static class ViewHolder
    {
        public int        position;
        public TextView   titleView;
        public TextView   detailsView;
        public ImageView  checkView;
        public ProgressBar progressView;

        public TextTriple item;
    }


    // ~Public methods
    // ----------------------------------------------------------


    /**
     * Create adapter instance with initial data set
     * <p>
     * [context] current activity
     * [data]    data to initial load
     */
    public CellAdapter(Context context, ArrayList<TextTriple> data)
    {
        // The layout id given to ArrayAdapter is the same one newView inflates, but getView here
        // builds rows itself rather than through the base class.
        super(context, R.layout.cell_subtitle, data);
    }


    /**
     * Inflates without attaching to parent, since the list adds the row itself, and stores the
     * ViewHolder as the tag that getView later casts back.
     */
    public final View newView(ViewGroup parent)
    {
        View                aConvertView = null;

        final LayoutInflater inflater    = LayoutInflater.from(getContext());
        final ViewHolder     holder      = new ViewHolder();
        aConvertView = inflater.inflate(R.layout.cell_subtitle, parent, false);

        holder.titleView =
            (TextView)aConvertView.findViewById(R.id.cell_subtitle_title);
        holder.detailsView =
            (TextView)aConvertView.findViewById(R.id.cell_subtitle_details);
        holder.checkView =
            (ImageView)aConvertView.findViewById(R.id.cell_subtitle_check);
        holder.progressView =
            (ProgressBar)aConvertView.findViewById(R.id.cell_subtitle_progress);

        aConvertView.setTag(holder);

        return aConvertView;
    }


    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }


    @Override
    public long getItemId(int aPosition)
    {
        // The position doubles as the id, so an id follows its row index rather than the item.
        return aPosition;
    }


    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup aParent)
    {
        final TextTriple triple = getItem(aPosition);

        // A recycled view with no tag was not built by newView, so it can't be cast to a
        // ViewHolder and is replaced.
        if (aConvertView == null || aConvertView.getTag() == null)
        {
            aConvertView = newView(aParent);
        }


        final ViewHolder holder = (ViewHolder)aConvertView.getTag();

        // Resets every property the touch listener or an earlier bind may have changed, since
        // recycled rows keep their old colours and visibility.
        aConvertView.setBackgroundColor(aConvertView.getResources().getColor(android.R.color.white));
        // black title, blue details
        holder.titleView.setTextColor(0xFF000000);
        holder.detailsView.setTextColor(0xFF007AFF);
        holder.titleView.setVisibility(View.VISIBLE);
        holder.detailsView.setVisibility(View.VISIBLE);
        // GONE by default; single choice mode below switches it to VISIBLE or INVISIBLE, which
        // keeps its space in the layout.
        holder.checkView.setVisibility(View.GONE);
        holder.progressView.setVisibility(View.GONE);

        holder.item     = triple;
        holder.position = aPosition;

        holder.titleView.setText(triple.first);

        holder.detailsView.setText(triple.second);

        if (choiceMode == GridView.CHOICE_MODE_SINGLE)
        {
            if (aPosition == selectedPosition)
            {
                holder.checkView.setVisibility(View.VISIBLE);
                // Remembers this row so a later touch can clear its check mark.
                selectedView = aConvertView;
            }
            else
            {
                holder.checkView.setVisibility(View.INVISIBLE);
            }
        }

        // Each bind replaces the previous listener; it reads position and item from the view's
        // tag, which this bind just refreshed.
        aConvertView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View aT, MotionEvent event)
                {
                    ViewHolder holder = (ViewHolder)aT.getTag();
                    int        aPos   = holder.position;
                    // Press highlights the row with colorPrimaryDark and white text; returning
                    // true claims the gesture so the later MOVE, UP and CANCEL events reach this
                    // listener.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        aT.setBackgroundColor(aT.getResources().getColor(R.color.colorPrimaryDark));
                        holder.titleView.setTextColor(aT.getResources().getColor(android.R.color.white));
                        holder.detailsView.setTextColor(aT.getResources().getColor(android.R.color.white));
                        return true;
                    }
                    else if (event.getAction() != MotionEvent.ACTION_MOVE)
                    {
                        aT.setBackgroundColor(aT.getResources().getColor(android.R.color.white));
                        holder.titleView.setTextColor(0xFF000000);
                        holder.detailsView.setTextColor(0xFF007AFF);
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            // a non-empty third value names an activity class to open
                            if (holder.item.third.compareTo("") != 0)
                            {
                                Logger.debug(TAG, "open url " + holder.item.third);

                                try
                                {
                                    // Class.forName throws for an unknown name, and the catch
                                    // below logs it instead of letting it propagate.
                                    Class<?> activityClass = Class.forName(triple.third);

                                    Activity activity   = null;
                                    Context  aContext   = aT.getContext();
                                    // Unwraps ContextWrapper layers until an Activity is found,
                                    // since the view's context may wrap the activity; if none is
                                    // found, nothing is started.
                                    while (aContext instanceof ContextWrapper)
                                    {
                                        if (aContext instanceof Activity)
                                        {

                                            activity = (Activity)aContext;
                                            break;
                                        }
                                        aContext = ((ContextWrapper)aContext).getBaseContext();
                                    }
                                    if (activity != null)
                                    {
                                        activity.startActivity(new Intent(aT.getContext(), activityClass));
                                        // The current activity finishes right after starting the
                                        // new one, so the list screen is replaced rather than left
                                        // underneath.
                                        activity.finish();
                                    }
                                }
                                catch (Exception e)
                                {
                                    Logger.error(TAG, "failed on start activity " + e.getMessage());
                                }
                            }
                            else
                            {
                                if (choiceMode == GridView.CHOICE_MODE_SINGLE)
                                {
                                    // In single mode, clears the check on the previously selected
                                    // row before the touched row is marked.
                                    if (selectedView != null)
                                    {
                                        ViewHolder  viewHolder =
                                            (ViewHolder)selectedView.getTag();
                                        viewHolder.checkView.setVisibility(View.INVISIBLE);
                                    }
                                }
                                else if (choiceMode == GridView.CHOICE_MODE_MULTIPLE)
                                {
                                    holder.progressView.setVisibility(View.GONE);
                                }

                                // Records the new selection; the touched row becomes the one a
                                // later touch will clear.
                                selectedPosition = aPos;
                                selectedView     = aT;


                                if (choiceMode == GridView.CHOICE_MODE_SINGLE)
                                {
                                    holder.checkView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    // Only ACTION_DOWN is reported as handled; every other event returns false.
                    return false;
                }
            });

        return aConvertView;
    }


    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }
}
