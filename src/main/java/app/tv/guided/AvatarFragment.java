/*
 * Lets the user pick a new avatar image, reset it to a generated default, or leave. Select first
 * checks read access, then opens an image chooser; the returned image is decoded, scaled to
 * 320x320, compressed to JPEG, shown as the guidance icon, sent through XCCenterAction.nodeField
 * and stored in AppSettings. Remove pushes an empty byte array to AppConfig, the node field and
 * the settings, and shows an avatar generated from the user id. Most callbacks use the activity
 * field, which onAttach sets and onDetach clears, so they depend on the fragment being attached.
 */
package app.tv.guided;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.main.AppSettings;
import app.main.SettingsManager;
import app.billing.AppConfig;
import app.billing.Contact;
import app.billing.ImageBytes;
import app.billing.Logger;

import app.imaging.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import net.drarera.R;
import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCSize;
import net.dortevo.xctool.XCXID;

public class AvatarFragment extends GuidedStepSupportFragment
{
	public final static String TAG = AvatarFragment.class.getSimpleName();
	/**
	 * Set in onAttach only when the context is an Activity and nulled in onDetach; the action,
	 * result and loading code all go through it.
	 */
	public Activity activity;

	// Fills the list of guided actions.
	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState)
	{
		// Ids 0, 1 and 2 are the cases onGuidedActionClicked switches on, so changing an id here
		// means changing it there too.
		GuidedAction selectAction = new GuidedAction.Builder(activity)
				.id(0)
				.title("Select Avatar")
				.description("Change Avatar Image")
				.build();

		GuidedAction removeAction = new GuidedAction.Builder(activity)
				.id(1)
				.title("Remove Avatar")
				.description("Reset Avatar to Default")
				.build();

		GuidedAction cancelAction = new GuidedAction.Builder(activity)
				.id(2)
				.title("Cancel")
				.description("Return Back")
				.build();

		// The add order is the order the actions appear on screen.
		actions.add(selectAction);
		actions.add(removeAction);
		actions.add(cancelAction);
	}

	// Handles a click on one of the guided actions.
	@Override
	public void onGuidedActionClicked(GuidedAction action)
	{
		// Action ids are longs; the cast is exact for the small ids built in onCreateActions.
		int id = (int) action.getId();
		switch (id)
		{
		case 0:
			try
			{
				// Ask for read access first; the picker opens once it is granted.
				final String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE };
				// When read access is already granted the picker opens at once. Otherwise the
				// answer arrives in onRequestPermissionsResult under request code 100.
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					// Calling the fragment's own requestPermissions routes the answer to this
					// fragment's onRequestPermissionsResult rather than the activity's.
					requestPermissions(permissions, 100);
				}
				else
				{
					launchImagePicker();
				}
			}
			catch (Exception ex)
			{
				// On a thrown exception only the log entry remains; the picker is not opened.
				Logger.error(TAG, "failed on request permissions " + ex.getLocalizedMessage());
			}
			break;
		case 1:
			// An empty array means no custom avatar. onCreateGuidance checks for zero length to
			// fall back to the generated image.
			byte[] avatarBytes = new byte[0];

			// A fresh Contact serves only to carry the session id that createAvatar draws from.
			Contact contact = new Contact();
			SettingsManager sm = SettingsManager.getInstance();
			// Settings are loaded before the change so the save below writes back the loaded
			// object with only its avatar replaced.
			AppSettings settings = sm.load(activity);

			// set avatar for app config
			AppConfig.getInstance().avatar = new ImageBytes(avatarBytes);

			// default avatar is generated from the user id
			contact.sessionId = new XCXID(AppConfig.getInstance().userId);

			// 320x320 matches the size used for picked images and in onCreateGuidance, so both
			// kinds of avatar show at one size.
			Bitmap bitmap = BitmapUtils.createAvatar(contact, 320, 320);
			getGuidanceStylist().getIconView().setImageBitmap(bitmap);

			// set avatar for connect
			final XCXID nodeField = new XCXID().setFromString("node.avatar.field");
			// The same empty array goes to every store, so they all agree that no custom avatar is
			// set.
			XCCenterAction.getInstance().nodeField(nodeField, avatarBytes);

			// set avatar for settings
			settings.avatar = avatarBytes;
			sm.save(activity, settings);

			break;
		case 2:
			// Cancel changes no state and only closes the host.
			activity.finish();
			break;
		}
	}

	// Drops the activity reference when the fragment goes away.
	@Override
	public void onDetach()
	{
		super.onDetach();
		// After this, any callback that reaches the activity field would see null.
		activity = null;
	}

	// Theme of the guided step.
	@Override
	public int onProvideTheme()
	{
		return R.style.AppTVTheme_Leanback_GuidedStep;
	}

	/**
	 * Wraps a get-content request for any image type in a chooser and adds a pick from the
	 * external image store as an extra entry, so both kinds of source show in one list.
	 */
	public final void launchImagePicker()
	{
		Intent intentGet = new Intent(Intent.ACTION_GET_CONTENT);
		intentGet.setType("image/*");
		Intent intentPick = new Intent(Intent.ACTION_PICK);
		intentPick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

		Intent chooserIntent = Intent.createChooser(intentGet, "Select Image");
		// EXTRA_INITIAL_INTENTS lists the pick intent alongside the targets resolved for
		// get-content.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intentPick });

		// started for result, answered in onActivityResult
		startActivityForResult(chooserIntent, 4000);
	}

	// Result of the permission request.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only request code 100 with its first result granted opens the picker; a denial, or an
		// empty result array from an interrupted request, does nothing.
		if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			launchImagePicker();
		}
	}

	// Result of the image picker.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A null Intent, for example when the user backs out, ends here with nothing changed.
		if (data == null)
		{
			return;
		}

		// Only RESULT_OK with request code 4000 is handled; every other combination falls through
		// untouched.
		switch (resultCode)
		{
		case Activity.RESULT_OK:
			switch (requestCode)
			{
			case 4000:
				Uri selectedImage = data.getData();
				if (selectedImage == null)
				{
					break;
				}

				// The scheme picks the reader: content goes through the resolver, file through a
				// path, and any other scheme leaves bitmap null for the "no bitmap" exit below.
				String scheme = selectedImage.getScheme();
				if (scheme == null)
				{
					break;
				}

				Bitmap bitmap = null;

				if (scheme.compareTo("content") == 0)
				{
					// The DATA column only decides which decoder runs; the image itself is read
					// through the Uri in both branches.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					if (cursor != null)
					{
						boolean hasRow = cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						// Null when the cursor has no row or lacks the column, which sends
						// decoding to the stream branch.
						String picturePath = (hasRow && columnIndex >= 0) ? cursor.getString(columnIndex) : null;
						cursor.close();

						try
						{
							if (picturePath != null)
							{
								// API 28 and above use ImageDecoder; older releases fall back to
								// MediaStore.getBitmap.
								if (Build.VERSION.SDK_INT > 27)
								{
									ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), selectedImage);
									bitmap = ImageDecoder.decodeBitmap(source);
								}
								else
								{
									bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
								}
							}
							else
							{
								//Using inputStream operation
								InputStream bitmapStream = activity.getContentResolver().openInputStream(selectedImage);
								if (bitmapStream != null)
								{
									bitmap = BitmapFactory.decodeStream(bitmapStream);
									bitmapStream.close();
								}
							}
						}
						catch (Exception ex)
						{
							// The message names the branch that failed; bitmap stays null, so the
							// check below stops processing.
							if (picturePath != null)
							{
								Logger.error(TAG, "failed on decodeFile " + ex.getLocalizedMessage());
							}
							else
							{
								Logger.error(TAG, "failed on openInputStream " + ex.getLocalizedMessage());
							}
						}
					}
				}
				else if (scheme.compareTo("file") == 0)
				{
					// A file Uri is decoded straight from its path, with no resolver involved.
					bitmap = BitmapFactory.decodeFile(selectedImage.getPath());
				}

				if (bitmap == null)
				{
					Logger.error(TAG, "no bitmap");
					break;
				}

				// Fits the image to 320x320 before anything is stored; a null result abandons the
				// update.
				bitmap = BitmapUtils.scaleBitmap(bitmap, new XCSize(320, 320));
				if (bitmap == null)
				{
					break;
				}

				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// JPEG at quality 70; these bytes are what gets sent and saved, while the screen
				// shows the scaled bitmap itself.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
				byte[] avatarBytes = byteArrayOutputStream.toByteArray();

				SettingsManager sm = SettingsManager.getInstance();
				AppSettings settings = sm.load(activity);

				// Updates the icon in place, without rebuilding the guidance.
				getGuidanceStylist().getIconView().setImageBitmap(bitmap);

				final XCXID nodeField = new XCXID().setFromString("node.avatar.field");
				XCCenterAction.getInstance().nodeField(nodeField, avatarBytes);

				settings.avatar = avatarBytes;
				sm.save(activity, settings);

				break;
			}
			// Closes the RESULT_OK case.
			break;
		}
	}

	// Builds the guidance shown beside the actions.
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState)
	{
		Bitmap bitmap;
		if (AppConfig.getInstance().avatar.data.length != 0)
		{
			// The current avatar is read from AppConfig, not from AppSettings.
			bitmap = BitmapUtils.decodeBytes(AppConfig.getInstance().avatar.data);
		}
		else
		{
			Contact contact = new Contact();
			contact.sessionId = new XCXID(AppConfig.getInstance().userId);
			bitmap = BitmapUtils.createAvatar(contact, 320, 320);
		}

		String title = "Avatar";
		String description = "Please choose your action";
		String breadcrumb = null;
		// BitmapDrawable sizes the bitmap using the display density from the resources.
		Drawable icon = new BitmapDrawable(getResources(), bitmap);

		return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
	}

	// Keeps the hosting activity.
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// A non-Activity context leaves the field unchanged.
		if (context instanceof Activity)
		{
			activity = (Activity) context;
		}
	}

}
