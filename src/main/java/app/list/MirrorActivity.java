/*
 * Forwards the outcome of two activity requests to the application object. Request code 1000
 * passes the result code and data to the screen callback. Request code 1001 passes the result code
 * to the audio callback and, only when it is RESULT_OK, also asks the application to accept an
 * incoming connection with this activity. Other request codes are ignored.
 */
package app.list;

import android.app.Activity;
import android.content.Intent;

import app.billing.Logger;

import net.drarera.DrareraApplication;

public class MirrorActivity extends androidx.activity.ComponentActivity {
  public final static String logTag = MirrorActivity.class.getSimpleName();

  @Override
  public void onActivityResult (int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1000) {
      Logger.debug(logTag, "onActivityResult call screenMirrorResult");
      ((DrareraApplication) getApplicationContext()).screenMirrorResult(resultCode, data);
    }
    else if (requestCode == 1001) {
      Logger.debug(logTag, "onActivityResult call audioMirrorResult");
      ((DrareraApplication)getApplicationContext()).audioMirrorResult(resultCode);
      if (resultCode == Activity.RESULT_OK) {
        Logger.debug(logTag, "onActivityResult call acceptIncomingConnection");
        ((DrareraApplication) getApplicationContext()).acceptIncomingConnection(this);
      }
    }
  }
}
