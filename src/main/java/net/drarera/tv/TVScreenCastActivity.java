/*
 * Base activity for the TV screens that forwards the results of two request codes to the
 * application object. Code 1000 passes the result code and data to screenMirrorResult; code 1001
 * passes the result code to audioMirrorResult and, only on RESULT_OK, calls
 * acceptIncomingConnection with this activity. Any other code does nothing beyond the superclass
 * handling.
 */
package net.drarera.tv;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Keep;

import app.billing.Logger;
import app.tv.guided.SingleFinishActivity;

import net.drarera.DrareraApplication;

@Keep
public class TVScreenCastActivity extends SingleFinishActivity {

    private static final String TAG = TVScreenCastActivity.class.getSimpleName();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            default:
                break;
            // screen mirror request
            case 1000:
                Logger.debug(TAG, "onActivityResult call screenMirrorResult");
                ((DrareraApplication)getApplicationContext()).screenMirrorResult(resultCode, data);
                break;
            // audio mirror request
            case 1001:
                Logger.debug(TAG, "onActivityResult call audioMirrorResult");
                ((DrareraApplication)getApplicationContext()).audioMirrorResult(resultCode);

                // acceptIncomingConnection runs after audioMirrorResult has received the result
                // code, and only when the request was granted.
                if (resultCode == Activity.RESULT_OK) {
                    Logger.debug(TAG, "onActivityResult call acceptIncomingConnection");
                    ((DrareraApplication)getApplicationContext()).acceptIncomingConnection(this);
                }

                break;
        }
    }
}
