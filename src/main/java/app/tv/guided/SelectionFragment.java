package app.tv.guided;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import b.m.h.p;
import b.m.h.q;

import app.billing.Logger;
import app.ui.TextTriple;

import java.util.ArrayList;
import java.util.List;

import net.drarera.R;

/**
 * Guided list built from intent extras. It returns the chosen index as SELECTION_RESULT or opens
 * the activity an item names.
 */
public class SelectionFragment extends b.m.c.e
{
	public final static String TAG = SelectionFragment.class.getSimpleName();
	public Activity activity;
	public String title;
	public String subtitle;
	public ArrayList<TextTriple> items = new ArrayList<>();

	// Fills the list of guided actions from the intent extras.
	@Override
	public void w0(List<q> actions, Bundle savedInstanceState)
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

				q a = new q();
				// The action id is the item's index, which A0 uses to look the item up again.
				a.a = idx;
				a.c = name;
				a.f = null;
				a.d = description;
				a.g = null;
				a.b = null;
				a.h = 0;
				a.i = 524289;
				a.j = 524289;
				a.k = 1;
				a.l = 1;
				a.e = 112;
				a.m = null;

				actions.add(a);
				idx++;
			}
		}

		q cancelAction = new q();
		// 1000 lies outside the item index range unless there are more than 1000 items, so Cancel
		// ends as RESULT_CANCELED.
		cancelAction.a = 1000;
		cancelAction.c = "Cancel";
		cancelAction.f = null;
		cancelAction.d = "Return Back";
		cancelAction.g = null;
		cancelAction.b = null;
		cancelAction.h = 0;
		cancelAction.i = 524289;
		cancelAction.j = 524289;
		cancelAction.k = 1;
		cancelAction.l = 1;
		cancelAction.e = 112;
		cancelAction.m = null;
		actions.add(cancelAction);
	}

	// Handles a click on one of the guided actions.
	@Override
	public void A0(q action)
	{
		int id = (int) action.a;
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
	public void H()
	{
		D = true;
		activity = null;
	}

	// Theme of the guided step.
	@Override
	public int D0()
	{
		return R.style.AppTVTheme_Leanback_GuidedStep;
	}

	// Builds the guidance shown beside the actions.
	@Override
	public p.a_2 z0(Bundle savedInstanceState)
	{
		String breadcrumb = null;
		Drawable icon = activity.getDrawable(R.drawable.settings);

		return new p.a_2(title, subtitle, breadcrumb, icon);
	}

	// Keeps the hosting activity.
	@Override
	public void z(Context context)
	{
		super.z(context);
		if (context instanceof Activity)
		{
			activity = (Activity) context;
		}
	}
}
