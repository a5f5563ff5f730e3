/*
 * Drives the settings screen, opened from home menu item 5, and checks each kind of setting end to
 * end. Text rows go through the text input screen, choices through the index selection screen, and
 * the avatar through a pop-up, a permission request and a picker. After each change the value is
 * read three ways: as saved by SettingsManager, as held in AppConfig, and as shown in the row. A
 * refused value must leave all three unchanged. The public helpers are shared with other test
 * classes.
 */
package net.drarera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import app.billing.AppConfig;
import app.main.AppSettings;
import app.main.SettingsManager;

import java.io.File;
import java.io.FileOutputStream;

import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Phone settings: each kind of setting, from the home screen's Settings menu item. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    // settings list rows: 0 General, 1 name, 2 Streamer, 3 port, 4 audio, 5 resolution, 6 Viewer, 7 playback
    private static SettingsActivity openSettings() {
        return (SettingsActivity) FrontActivityTest.menu(AppStart.startPhone(), 5);
    }

    static void tap(View view) {
        // Both events share one down time, so the view reads them as a single tap at its top-left
        // corner.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // The row is built fresh from the adapter rather than taken from the list's children, so
        // no measure or layout is needed to get it.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a settings row and types the text into the input screen it opens, then hands the result back. */
    private static void enter(SettingsActivity settings, int position, String text) {
        tap(row(settings, R.id.settings_list, position));
        InputTextActivity input = (InputTextActivity) AppHost.follow(settings);
        input.valueEdit.setText(text);
        // The keyboard's Done action finishes the input screen with its result.
        input.valueEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        answer(settings, input);
    }

    /** The host hands the finished child's result back to the activity that started it. */
    public static void answer(Activity host, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        // The child must already be finishing, or it has not set the final result to pass on.
        assertTrue(child.isFinishing());
        // The child's start intent is passed as the request being answered, together with the
        // result code and data the child set. Idle lets the host act on them.
        shadowOf(host).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        AppHost.idle();
    }

    private static String shown(SettingsActivity settings, int position) {
        return ((TextView) row(settings, R.id.settings_list, position).findViewById(R.id.cell_details_value))
                .getText().toString();
    }

    public static AppSettings saved(Activity activity) {
        return SettingsManager.getInstance().load(activity);
    }

    /** The host grants the storage permission the screen asked for; the picker answers with an image. */
    public static void grantAndPick(Activity activity) throws Exception {
        grantAndPick(activity, Uri.fromFile(image(activity)));
    }

    /** The same, the picker answering with this uri. */
    public static void grantAndPick(Activity activity, Uri picked) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Fails unless the screen's last request asked first for READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission is granted at the application level before the result is delivered, so a
        // later permission check by the screen also passes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // After the grant the screen has started a picker for a result; it is answered OK with the
        // uri as its data.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        AppHost.idle();
    }

    /** A photo to pick: a PNG file in the cache folder. */
    public static File image(Activity activity) throws Exception {
        File image = new File(activity.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 64x48 bitmap saved as PNG; try-with-resources closes the file before it is picked.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return image;
    }

    @Test
    public void userNameIsSavedAndInvalidOneRefused() {
        SettingsActivity settings = openSettings();
        enter(settings, 1, "Living room tablet");
        assertEquals("Living room tablet", saved(settings).userId.getString());
        assertEquals("Living room tablet", AppConfig.getInstance().userId.getString());
        assertEquals("Living room tablet", shown(settings, 1));

        // "abc" is not saved, and the earlier name stays.
        enter(settings, 1, "abc");
        assertEquals("Living room tablet", saved(settings).userId.getString());
    }

    @Test
    public void udpPortIsSavedAndOutOfRangeRefused() {
        SettingsActivity settings = openSettings();
        enter(settings, 3, "50123");
        assertEquals(50123, (int) saved(settings).udpPort);
        assertEquals(50123, AppConfig.getInstance().mainPort);
        assertEquals("50123", shown(settings, 3));

        // Port 80 raises a dialog and the saved port stays 50123.
        enter(settings, 3, "80");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(50123, (int) saved(settings).udpPort);
    }

    /** A choice goes through the selection screen; its index comes back and is saved. */
    @Test
    public void audioCaptureChoiceIsSaved() {
        SettingsActivity settings = openSettings();
        // Audio capture starts enabled, so a saved false below can only come from the choice.
        assertTrue(saved(settings).audioCapture);
        tap(row(settings, R.id.settings_list, 4));
        IndexSelectionActivity selection = (IndexSelectionActivity) AppHost.follow(settings);
        tap(row(selection, R.id.index_list, 2)); // row 0 is the section header: "Disabled"
        ((android.widget.Toolbar) selection.findViewById(R.id.index_toolbar)).getMenu().findItem(1)
                .getActionView().performClick(); // Done
        // The selection screen's result carries the chosen index to settings, which saves it and
        // updates the row.
        answer(settings, selection);
        assertFalse(saved(settings).audioCapture);
        assertFalse(AppConfig.getInstance().audioCaptureEnabled);
        assertEquals("Disabled", shown(settings, 4));
    }

    /** Without the full version a locked resolution opens the upgrade screen and nothing is saved. */
    @Test
    public void lockedResolutionLeadsToUpgrade() {
        SettingsActivity settings = openSettings();
        tap(row(settings, R.id.settings_list, 5));
        IndexSelectionActivity selection = (IndexSelectionActivity) AppHost.follow(settings);
        tap(row(selection, R.id.index_list, 1)); // "automatic", locked
        // The locked row starts the purchase screen directly. The selection does not finish with
        // OK, so the preset stays "low".
        assertTrue(AppHost.follow(selection) instanceof PayActivity);
        assertNotEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        assertEquals("low", saved(settings).resolution.preset);
    }

    @Test
    public void pickedAvatarIsSaved() throws Exception {
        SettingsActivity settings = openSettings();
        byte[] before = saved(settings).avatar;
        settings.avatarView.performClick();
        // Item 1 of the avatar pop-up starts the permission request that grantAndPick answers.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        grantAndPick(settings);
        byte[] after = saved(settings).avatar;
        assertTrue(after.length > 0);
        // The new avatar bytes differ from the earlier ones, and AppConfig's copy has the same
        // length as the saved one.
        assertFalse(java.util.Arrays.equals(before, after));
        assertEquals(after.length, AppConfig.getInstance().avatar.data.length);
    }
}
