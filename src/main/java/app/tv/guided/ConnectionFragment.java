package app.tv.guided;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import b.m.h.p;
import b.m.h.q;

import app.billing.ChannelManager;
import app.billing.ConnectionStore;

import java.util.List;

import net.drarera.R;
import net.drarera.tv.AddNodeTVActivity;
import net.drarera.tv.VideoTVActivity;
import net.dortevo.xctool.XCXID;

/**
 * Guided step to connect to, edit or remove one connection, identified by the GENERATEDID extra.
 */
public class ConnectionFragment extends b.m.c.e
{
	public Activity activity;
	public XCXID generatedId;

	// Fills the list of guided actions.
	@Override
	public void w0(List<q> actions, Bundle savedInstanceState)
	{
		Intent intent = activity.getIntent();
		Bundle bundle = intent.getExtras();

		// get connection id
		generatedId = new XCXID();
		// With no extras, or no GENERATEDID value, a fresh id is used instead.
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

		q connectAction = new q();
		connectAction.a = 0;
		connectAction.c = "Connect";
		connectAction.f = null;
		connectAction.d = "Connect to the Streamer";
		connectAction.g = null;
		connectAction.b = null;
		connectAction.h = 0;
		connectAction.i = 524289;
		connectAction.j = 524289;
		connectAction.k = 1;
		connectAction.l = 1;
		connectAction.e = 112;
		connectAction.m = null;

		q editAction = new q();
		editAction.a = 1;
		editAction.c = "Edit";
		editAction.f = null;
		editAction.d = "Edit Connection";
		editAction.g = null;
		editAction.b = null;
		editAction.h = 0;
		editAction.i = 524289;
		editAction.j = 524289;
		editAction.k = 1;
		editAction.l = 1;
		editAction.e = 112;
		editAction.m = null;

		q removeAction = new q();
		removeAction.a = 2;
		removeAction.c = "Remove";
		removeAction.f = null;
		removeAction.d = "Remove Connection";
		removeAction.g = null;
		removeAction.b = null;
		removeAction.h = 0;
		removeAction.i = 524289;
		removeAction.j = 524289;
		removeAction.k = 1;
		removeAction.l = 1;
		removeAction.e = 112;
		removeAction.m = null;

		q cancelAction = new q();
		cancelAction.a = 3;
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

		actions.add(connectAction);
		actions.add(editAction);
		actions.add(removeAction);
		actions.add(cancelAction);

	}

	// Handles a click on one of the guided actions.
	@Override
	public void A0(q action)
	{
		// Ids 0 to 3 match the actions built in w0.
		int id = (int) action.a;
		Intent intent;
		switch (id)
		{
		case 0:
			intent = new Intent(activity, VideoTVActivity.class);
			XCXID channelId = ChannelManager.buildChannelId(0, 0);
			intent.putExtra("GENERATEDID", generatedId);
			intent.putExtra("CHANNELID", channelId);
			// REORDER_TO_FRONT brings an existing instance of the target activity forward instead
			// of stacking a second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			q0(intent);
			break;
		case 1:
			intent = new Intent(activity, AddNodeTVActivity.class);
			intent.putExtra("GENERATEDID", generatedId);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			q0(intent);
			// Edit returns without finishing, so this step is still there when the editor closes.
			return;
		case 2:
			// Remove and Cancel fall through to finish. Unknown ids return and leave the step
			// open.
			ConnectionStore.removeConnection(activity, generatedId);
			break;
		case 3:
			break;
		default:
			return;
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
		String title = "Connection";
		String description = "Please choose your action";
		String breadcrumb = null;
		Drawable icon = activity.getDrawable(R.drawable.options);

		return new p.a_2(title, description, breadcrumb, icon);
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
