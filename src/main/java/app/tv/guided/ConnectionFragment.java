/*
 * Offers actions for one saved connection, whose id comes from the host intent's GENERATEDID
 * extra. Connect opens VideoTVActivity with that id and the channel built from 0 and 0. Edit opens
 * AddNodeTVActivity with the id and keeps this screen. Remove deletes the connection from
 * ConnectionStore, and Cancel does nothing. Every action but Edit then finishes the host.
 * onCreateActions must run before any click, because it is where generatedId gets set.
 */
package app.tv.guided;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.billing.ChannelManager;
import app.billing.ConnectionStore;

import java.util.List;

import net.drarera.R;
import net.drarera.tv.AddNodeTVActivity;
import net.drarera.tv.VideoTVActivity;
import net.dortevo.xctool.XCXID;

public class ConnectionFragment extends GuidedStepSupportFragment
{
	public Activity activity;
	/**
	 * Set in onCreateActions and passed on by every action that needs the connection.
	 */
	public XCXID generatedId;

	// Fills the list of guided actions.
	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState)
	{
		Intent intent = activity.getIntent();
		Bundle bundle = intent.getExtras();

		// get connection id
		generatedId = new XCXID();
		// Without extras the new, freshly made id stays in use.
		if (bundle != null)
		{
			// try to restore connection id
			generatedId = (XCXID) bundle.get("GENERATEDID");

			// if restoring failed use new id
			if (generatedId == null)
			{
				generatedId = new XCXID();
			}
		}

		GuidedAction connectAction = new GuidedAction.Builder(activity)
				.id(0)
				.title("Connect")
				.description("Connect to the Streamer")
				.build();

		GuidedAction editAction = new GuidedAction.Builder(activity)
				.id(1)
				.title("Edit")
				.description("Edit Connection")
				.build();

		GuidedAction removeAction = new GuidedAction.Builder(activity)
				.id(2)
				.title("Remove")
				.description("Remove Connection")
				.build();

		GuidedAction cancelAction = new GuidedAction.Builder(activity)
				.id(3)
				.title("Cancel")
				.description("Return Back")
				.build();

		actions.add(connectAction);
		actions.add(editAction);
		actions.add(removeAction);
		actions.add(cancelAction);

	}

	// Handles a click on one of the guided actions.
	@Override
	public void onGuidedActionClicked(GuidedAction action)
	{
		// Ids 0 to 3 match the actions built in onCreateActions.
		int id = (int) action.getId();
		Intent intent;
		switch (id)
		{
		case 0:
			intent = new Intent(activity, VideoTVActivity.class);
			// Channel built from 0 and 0, the only channel this screen ever opens.
			XCXID channelId = ChannelManager.buildChannelId(0, 0);
			intent.putExtra("GENERATEDID", generatedId);
			intent.putExtra("CHANNELID", channelId);
			// REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			break;
		case 1:
			intent = new Intent(activity, AddNodeTVActivity.class);
			intent.putExtra("GENERATEDID", generatedId);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			// Returning here skips the finish below, so this screen stays under the editor.
			return;
		case 2:
			ConnectionStore.removeConnection(activity, generatedId);
			break;
		case 3:
			break;
		default:
			// Unknown ids return without closing the host.
			return;
		}
		// Reached after Connect, Remove and Cancel.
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
		String title = "Connection";
		String description = "Please choose your action";
		String breadcrumb = null;
		Drawable icon = activity.getDrawable(R.drawable.options);

		return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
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
