package app.tv.guided;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.billing.Logger;
import app.ui.TextTriple;

import java.util.ArrayList;
import java.util.List;

import net.drarera.R;

/**
 * Guided list built from intent extras. It returns the chosen index as SELECTION_RESULT or opens
 * the activity an item names.
 */
public class SelectionFragment extends GuidedStepSupportFragment
{
	public final static String TAG = SelectionFragment.class.getSimpleName();
	public Activity activity;
	public String title;
	public String subtitle;
	public ArrayList<TextTriple> items = new ArrayList<>();

	// Fills the list of guided actions from the intent extras.
	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState)
	{
		Intent intent = activity.getIntent();

		title = "Settings";
		subtitle = "Please choose your action";

		if (intent != null)
		{
			if (intent.getExtras() != null)
			{
				Bundle extras = intent.getExtras();

				// When extras exist, a missing title or subtitle replaces the defaults with null.
				// A missing array makes items null, leaving only Cancel.
				title = extras.getString("SELECTION_TITLE");
				subtitle = extras.getString("SELECTION_SUBTITLE");
				items = (ArrayList<TextTriple>) extras.get("SELECTION_ITEMS_ARRAY");
			}
		}

		if (items != null)
		{
			int idx = 0;
			for (TextTriple item : items)
			{
				final String name = item.first;
				final String description = item.second;

				GuidedAction a = new GuidedAction.Builder(activity)
						// The action id is the item's index, which onGuidedActionClicked uses to
						// look the item up again.
						.id(idx)
						.title(name)
						.description(description)
						.build();

				actions.add(a);
				idx++;
			}
		}

		// 1000 lies outside the item index range unless there are more than 1000 items, so Cancel
		// ends as RESULT_CANCELED.
		GuidedAction cancelAction = new GuidedAction.Builder(activity)
				.id(1000)
				.title("Cancel")
				.description("Return Back")
				.build();
		actions.add(cancelAction);
	}

	// Handles a click on one of the guided actions.
	@Override
	public void onGuidedActionClicked(GuidedAction action)
	{
		int id = (int) action.getId();
		Intent intent = new Intent();
		if (items != null && id >= 0 && id < items.size())
		{
			TextTriple item = items.get(id);
			String url = item.third;
			// A non-empty third field is taken as a class name. On success it is started and this
			// step finishes; on failure it is logged and the step stays open.
			if (url.compareTo("") != 0)
			{
				// the item names an activity class to open
				Logger.debug(TAG, "open url " + url);
				try
				{
					Class cl = Class.forName(url);
					Intent intentNext = new Intent(activity, cl);
					activity.startActivity(intentNext);
					activity.finish();
				}
				catch (Exception ex)
				{
					Logger.error(TAG, "failed on start activity " + ex.getMessage());
				}
				return;
			}
			else
			{
				// An empty third field hands the index back to the caller.
				intent.putExtra("SELECTION_RESULT", id);
				activity.setResult(Activity.RESULT_OK, intent);
			}
		}
		else
		{
			activity.setResult(Activity.RESULT_CANCELED, intent);
		}
		activity.finish();
	}

	// Drops the activity reference when the fragment goes away.
	@Override
	public void onDetach()
	{
		super.onDetach();
		activity = null;
	}

	// Theme of the guided step.
	@Override
	public int onProvideTheme()
	{
		return R.style.AppTVTheme_Leanback_GuidedStep;
	}

	// Builds the guidance shown beside the actions.
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState)
	{
		String breadcrumb = null;
		Drawable icon = activity.getDrawable(R.drawable.settings);

		return new GuidanceStylist.Guidance(title, subtitle, breadcrumb, icon);
	}

	// Keeps the hosting activity.
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof Activity)
		{
			activity = (Activity) context;
		}
	}
}
