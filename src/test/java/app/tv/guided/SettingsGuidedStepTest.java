/*
 * Drives the TV settings screen under the television qualifier as a user would. It opens the
 * screen from the options hub's Settings row, clicks guided-step actions by id, types into text
 * dialogs and follows each activity a screen starts. Each test then checks the saved settings,
 * AppConfig and the text a row shows. The clicking, typing, answering and reading of saved
 * settings come from the phone settings, connection and options tests. Choices pass through
 * IndexSelectionTVActivity and come back as an activity result, and the avatar tests go through
 * AvatarTVActivity and its image picker.
 */
package app.tv.guided;

import static net.drarera.mobile.SettingsActivityTest.answer;
import static net.drarera.mobile.SettingsActivityTest.grantAndPick;
import static net.drarera.mobile.SettingsActivityTest.image;
import static net.drarera.mobile.SettingsActivityTest.saved;
import static net.drarera.tv.ConnectionTVActivityTest.type;
import static net.drarera.tv.OptionsTVActivityTest.click;
import static net.drarera.tv.OptionsTVActivityTest.hub;
import static net.drarera.tv.OptionsTVActivityTest.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.billing.AppConfig;
import app.main.SkuProvider;
import app.billing.StorageUtil;

import java.io.FileInputStream;

import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.tv.AvatarTVActivity;
import net.drarera.tv.IndexSelectionTVActivity;
import net.drarera.tv.PayTVActivity;
import net.drarera.tv.SettingsTVActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

/** TV settings: each kind of setting, from the options hub's Settings row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class SettingsGuidedStepTest {

    /**
     * Row 4 of the options hub opens Settings; follow builds the SettingsTVActivity that the hub
     * started, from its intent.
     */
    private static SettingsTVActivity openSettings() {
        Activity options = hub(AppStart.startTv());
        click(options, 4);
        return (SettingsTVActivity) AppHost.follow(options);
    }

    /** Types into the dialog a text row opens and presses Ok. */
    private static void enter(SettingsTVActivity settings, long id, String text) {
        click(settings, id);
        type(text);
    }

    private static String shown(SettingsTVActivity settings, long id) {
        // A row shows its current value as the description of its guided action, looked up by the
        // same id that is clicked.
        return step(settings).findActionById(id).getDescription().toString();
    }

    @Test
    public void userNameIsSavedAndInvalidOneRefused() {
        SettingsTVActivity settings = openSettings();
        // Action ids on this screen: 0 avatar, 1 user name, 2 UDP port, 3 audio capture, 5
        // playback.
        enter(settings, 1, "Living room TV");
        assertEquals("Living room TV", saved(settings).userId.getString());
        assertEquals("Living room TV", AppConfig.getInstance().userId.getString());
        assertEquals("Living room TV", shown(settings, 1));

        // The name "tv" is refused, so the saved name stays the one entered before.
        enter(settings, 1, "tv");
        assertEquals("Living room TV", saved(settings).userId.getString());
    }

    @Test
    public void udpPortIsSavedAndOutOfRangeRefused() {
        SettingsTVActivity settings = openSettings();
        // A valid port is saved, applied to AppConfig's mainPort and shown on the row, all at
        // once.
        enter(settings, 2, "50124");
        assertEquals(50124, (int) saved(settings).udpPort);
        assertEquals(50124, AppConfig.getInstance().mainPort);
        assertEquals("50124", shown(settings, 2));

        // A port of 1023 is refused: both the saved value and the row keep 50124.
        enter(settings, 2, "1023");
        assertEquals(50124, (int) saved(settings).udpPort);
        assertEquals("50124", shown(settings, 2));
    }

    /** The choice opens the selection step; the index chosen there comes back and is saved. */
    @Test
    public void audioCaptureChoiceIsSaved() {
        SettingsTVActivity settings = openSettings();
        click(settings, 3);
        // Clicking a choice row starts the selection activity, which follow then builds.
        Activity selection = AppHost.follow(settings);
        assertTrue(selection instanceof IndexSelectionTVActivity);
        click(selection, 1); // "Disabled"
        // answer passes the selection's result back to the settings activity, which saves it and
        // updates the row.
        answer(settings, selection);
        assertFalse(saved(settings).audioCapture);
        assertFalse(AppConfig.getInstance().audioCaptureEnabled);
        assertEquals("Disabled", shown(settings, 3));
    }

    /** Without the full version a locked choice opens the upgrade screen and is not saved. */
    @Test
    public void lockedPlaybackLeadsToUpgrade() {
        SettingsTVActivity settings = openSettings();
        // Action 5 is the playback row; at index 1 in its selection is minlatency.
        click(settings, 5);
        Activity selection = AppHost.follow(settings);
        click(selection, 1); // "minlatency", locked
        assertTrue(AppHost.follow(selection) instanceof PayTVActivity);
        // The selection finishes without RESULT_OK, so the settings screen receives no choice and
        // the default smooth stays saved.
        assertTrue(selection.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        assertEquals("smooth", saved(settings).playbackMethod.mode);
    }

    /** With the full version (this test's own purchase record) the same choice is saved and applied. */
    @Test
    public void paidPlaybackChoiceIsSaved() {
        SettingsTVActivity settings = openSettings();
        // The purchase record is stored after the settings screen has opened, so the locked check
        // happens when the choice is made, not when the screen is built.
        StorageUtil.savePreference(settings, new SkuProvider().getSkus().get(0), "{\"purchaseState\":0}");
        click(settings, 5);
        Activity selection = AppHost.follow(settings);
        click(selection, 1); // "minlatency"
        answer(settings, selection);
        assertEquals("minlatency", saved(settings).playbackMethod.mode);
        assertEquals("minlatency", AppConfig.getInstance().syncMode.mode);
    }

    /** A choice step given no items offers only Cancel, which cancels. */
    @Test
    public void selectionWithoutItemsCancels() {
        // This activity is built directly rather than followed from another, so the service it
        // binds to must be offered first.
        AppHost.offerService();
        // The intent carries only a title and no item extras.
        Intent noItems = new Intent(AppHost.app(), IndexSelectionTVActivity.class).putExtra("SELECTION_TITLE", "Audio");
        Activity selection = Robolectric.buildActivity(IndexSelectionTVActivity.class, noItems).setup().get();
        // Cancel is action id 1000.
        click(selection, 1000); // Cancel
        assertTrue(selection.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selection).getResultCode());
    }

    private static AvatarTVActivity selectAvatar() {
        SettingsTVActivity settings = openSettings();
        // Action 0 on the settings screen opens AvatarTVActivity, and action 0 there starts the
        // avatar selection.
        click(settings, 0);
        AvatarTVActivity avatar = (AvatarTVActivity) AppHost.follow(settings);
        click(avatar, 0); // Select Avatar
        return avatar;
    }

    @Test
    public void pickedAvatarIsSaved() throws Exception {
        AvatarTVActivity avatar = selectAvatar();
        grantAndPick(avatar);
        assertTrue(saved(avatar).avatar.length > 0);
        assertTrue(AppConfig.getInstance().avatar.data.length > 0);
    }

    /** A gallery whose provider has no row for the picked image: the image is read from its stream. */
    @Test
    public void avatarPickedFromAProviderWithoutItsRowIsSaved() throws Exception {
        AvatarTVActivity avatar = selectAvatar();
        Uri picked = Uri.parse("content://net.drarera.test.gallery/images/1");
        // The provider's query returns an empty cursor with the requested columns, so the picked
        // image has no row and its bytes must come from the registered stream.
        ShadowContentResolver.registerProviderInternal(picked.getAuthority(), new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                return new MatrixCursor(columns);
            }
            public String getType(Uri uri) { return "image/png"; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        // The stream reads the same file that image() gives, so the saved avatar is not empty.
        shadowOf(avatar.getContentResolver()).registerInputStream(picked, new FileInputStream(image(avatar)));
        grantAndPick(avatar, picked);
        assertTrue(saved(avatar).avatar.length > 0);
    }

    /** Storage refused: the avatar step opens no picker. */
    @Test
    public void refusedStorageOpensNoAvatarPicker() {
        // Launched on its own, so the only permission request is the one made by this click.
        AvatarTVActivity avatar = AppHost.launch(AvatarTVActivity.class);
        click(avatar, 0); // Select Avatar
        ShadowActivity.PermissionsRequest request = shadowOf(avatar).getLastRequestedPermission();
        // Discards the activity the permission request started, so the check below sees only what
        // follows the denial.
        shadowOf(avatar).getNextStartedActivity(); // the host's permission dialog
        avatar.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Nothing is started after the denial, so no picker was opened.
        assertNull(shadowOf(avatar).getNextStartedActivity());
    }
}
