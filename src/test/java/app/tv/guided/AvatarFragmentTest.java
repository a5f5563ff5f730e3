package app.tv.guided;

import static net.drarera.tv.OptionsTVActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import net.drarera.AppHost;
import net.drarera.tv.AvatarTVActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class AvatarFragmentTest {

    /** Asks for the avatar picker and answers the storage permission request as the user would. */
    private static Intent selectAndAnswer(AvatarTVActivity avatar, int answer) {
        row(avatar, "Select Avatar").performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(avatar).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(avatar).getNextStartedActivity(); // the host's permission dialog
        avatar.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
        return shadowOf(avatar).getNextStartedActivity();
    }

    /** The permission's answer reaches the avatar step, which opens the picker only when granted. */
    @Test
    public void selectAvatarOpensThePickerOnceStorageIsGranted() {
        assertNull(selectAndAnswer(AppHost.launch(AvatarTVActivity.class), PackageManager.PERMISSION_DENIED));
        assertEquals(Intent.ACTION_CHOOSER,
                selectAndAnswer(AppHost.launch(AvatarTVActivity.class), PackageManager.PERMISSION_GRANTED).getAction());
    }
}
