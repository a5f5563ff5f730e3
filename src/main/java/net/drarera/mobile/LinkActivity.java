/*
 * Imports a connection from a VIEW intent whose data is the app's link scheme followed by
 * name@address. It checks the address, saves it under the first free alias import_link_N, and
 * shows a result message with a button. A non-empty resultName marks success and decides the
 * message, the button label and whether clicking launches the app. Both result fields are saved
 * across recreation, and the intent is replaced after use, so a link is imported only once. On TV
 * devices the result appears as a toast and the screen closes.
 */
package net.drarera.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import app.main.ToastFactory;
import app.billing.Connection;
import app.billing.ConnectionStore;
import app.billing.Logger;

import app.util.MessageFormat;

import net.drarera.DrareraApplication;
import net.drarera.R;
import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCXID;

public class LinkActivity extends ComponentActivity {
    public static final String tag = LinkActivity.class.getSimpleName();

    /**
     * Empty means nothing was imported. The initial resultText is what shows when the screen is
     * opened without a VIEW action.
     */
    public String resultName = "";
    public String resultText = "Please wait...";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link);
        Logger.debug(tag, "onCreate");

        final Intent intent = getIntent();
        String action = intent.getAction();
        // A recreated screen (after a rotation) shows its saved result and imports nothing again.
        if (savedInstanceState != null || !Intent.ACTION_VIEW.equals(action)) {
            if (savedInstanceState != null) {
                resultText = savedInstanceState.getString("RESULT_TEXT");
                resultName = savedInstanceState.getString("RESULT_NAME");
            }

        } else {
            Uri uri = intent.getData();
            if (uri != null) {
                String uriStr = uri.toString();
                // Links over 1024 characters are refused before parsing; resultName stays empty,
                // so the failure text is shown.
                if (uriStr.length() > 1024) {
                    String err_msg = MessageFormat.builder("invalid url length ")
                            .append(uriStr.length()).toString();
                    Logger.error(tag, err_msg);

                } else {
                    try {
                        // The prefix must start the string; only that first occurrence is removed
                        // next.
                        boolean isProtocol = uriStr.indexOf("drarera://") == 0;
                        if (!isProtocol) {
                            throw new Exception("invalid URL prefix");
                        }

                        String addrStr = uriStr.replaceFirst("drarera://", "");
                        // For example, a@b@c yields name a and address b, and c is ignored. A link
                        // with no @, or only a trailing one such as a@, splits into one part and
                        // fails.
                        String[] params = addrStr.split("@");
                        if (params.length < 2) {
                            String err_msg = "invalid name or addr";
                            Logger.error(tag, err_msg);
                            throw new Exception(err_msg);
                        }

                        String nameStr = params[0];
                        String addrPair = params[1];
                        XCAddress address = new XCAddress(addrPair);
                        boolean isInvalid;

                        // Rejected if the port or IP is empty, if rebuilding the address does not
                        // reproduce addrPair exactly (so any non-canonical spelling fails), or if
                        // the port is outside the user-space range.
                        isInvalid = address.isEmptyPort() ||
                                address.isEmptyIP() ||
                                address.buildString().compareTo(addrPair) != 0 ||
                                !address.isUserSpacePort();
                        if (isInvalid) {
                            String err_msg = "invalid addr";
                            Logger.error(tag, err_msg);
                            throw new Exception(err_msg);
                        }

                        // find the first free import alias and store the connection under it
                        int conn = 0;
                        // Tries aliases import_link_1 through import_link_65536 and stores under
                        // the first one not already saved. If all are taken, conn ends at 65536.
                        for (; conn<65536; ++conn) {
                            String def_alias = MessageFormat.builder("import_link_")
                                    .append(conn+1)
                                    .toString();
                            if (!ConnectionStore.hasConnectionAlias(this, def_alias)) {
                                // The name part of the link becomes the connection's user id.
                                XCXID userId = new XCXID().setFromString(nameStr);

                                Connection connection = new Connection();
                                connection.address = new XCAddress(address); //IP + user space port
                                connection.alias = def_alias;
                                connection.userId = new XCXID(userId);
                                connection.configured = true;
                                ConnectionStore.saveConnection(this, connection);

                                break;
                            }
                        }

                        if (conn >= 65536) {
                            String err_msg = "connections overflow";
                            Logger.error(tag, err_msg);
                            throw new Exception(err_msg);
                        }

                        // Set only after a successful save; any exception above skips this and
                        // leaves resultName empty.
                        resultName = nameStr;

                    } catch (Exception ex) {
                    }
                }

                // The success message names the app through the app_name_lower string resource.
                if (resultName.compareTo("") != 0) {
                    resultText = MessageFormat.builder("The new connection '")
                            .append(resultName)
                            .append("' was created. Please open ")
                            .append(getResources().getString(R.string.app_name_lower))
                            .append(" app and select it to connect")
                            .toString();
                } else {
                    resultText = "Failed on parse app link. Please try again";
                }
            }

            setIntent(new Intent()); // this actually clears the intent
        }

        TextView linkText = (TextView) findViewById(R.id.link_status);
        linkText.setText(resultText);

        Button ok = (Button) findViewById(R.id.link_ok);
        // On success the button reads Open and also launches the app. If the package has no launch
        // intent, the click only finishes.
        if (resultName.compareTo("") != 0) {
            ok.setText("Open");
        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultName.compareTo("") != 0) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("net.drarera");
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                finish();
            }
        });

        // on TV devices the result is shown as a toast and the activity closes
        if (DrareraApplication.isTvDevice(this)) {
            // The result text goes to ToastFactory through this attribute array. The activity then
            // finishes at once, so the button is never used on TV.
            SparseArray<Object> dialogAttr = new SparseArray<>();
            dialogAttr.put(32, 20);
            dialogAttr.put(9, resultText);

            ToastFactory.createToast(this, dialogAttr);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        // Stored so a recreated screen shows the same outcome without importing the link again.
        saveInstanceState.putString("RESULT_TEXT", resultText);
        saveInstanceState.putString("RESULT_NAME", resultName);

        super.onSaveInstanceState(saveInstanceState);
    }
}
