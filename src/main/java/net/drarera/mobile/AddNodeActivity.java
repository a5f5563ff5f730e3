/*
 * Lets the user create a connection or edit a stored one through three rows: alias, IPv4 address
 * and UDP port. onCreate looks up the stored connection by the id passed in, or builds a fresh
 * one, and fills editedConnection, which every later edit changes. Tapping a row opens
 * InputTextActivity with a request code for that row. onActivityResult checks the returned text,
 * writes it into editedConnection and redraws the rows through refreshConnectionInfo. Nothing
 * reaches ConnectionStore until the Done button passes its checks, so backing out leaves the
 * stored connection as it was.
 */
package net.drarera.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toolbar;

import app.billing.Connection;
import app.billing.ConnectionStore;
import app.billing.Logger;
import app.list.DetailAdapter;
import app.list.MirrorActivity;
import app.list.SectionAdapter;
import app.ui.ConfirmDialog;
import app.ui.TextTriple;

import java.util.ArrayList;

import net.drarera.R;
import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCXID;

public class AddNodeActivity extends MirrorActivity {

    public static final String TAG = AddNodeActivity.class.getSimpleName();

    public ListView listView;

    public SectionAdapter sectionAdapter;

    public DetailAdapter infoAdapter;

    /**
     * savedConnection is the stored connection, or a new one, and is the reference for the
     * duplicate-alias test; editedConnection holds the pending changes and is what Done saves.
     */
    public Connection savedConnection;
    public Connection editedConnection;

    /**
     * These flags decide whether the IP and port rows show the address text or stay blank. They
     * start true only when savedConnection has a non-empty id, and each turns true once a value
     * for its row is accepted.
     */
    public boolean ipEdited;
    public boolean portEdited;

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        Logger.debug(TAG, "onCreate");

        setContentView(R.layout.activity_addnode);

        listView = (ListView) findViewById(R.id.addnode_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.addnode_toolbar);
        setActionBar(toolbar);

        Bundle extras = getIntent().getExtras();

        // Without extras, or with no id under GENERATEDID, a new XCXID is used for the lookup
        // below.
        XCXID unique_id = new XCXID();

        if (extras != null) {
            unique_id = (XCXID) extras.get("GENERATEDID");
            if (unique_id == null) unique_id = new XCXID();
        }

        //load edited version of Connection
        savedConnection = ConnectionStore.getConnectionByUniqueId(this, unique_id);

        Toolbar addToolbar = (Toolbar) findViewById(R.id.addnode_toolbar);

        if (addToolbar != null) {
            if (savedConnection != null) {
                Logger.debug(TAG, "set title");
                addToolbar.setTitle("Edit Connection");
            }
        }

        //if not editing
        if (savedConnection == null) {
            // No stored connection matched, so a new Connection gets a copy of a freshly made id;
            // the id from the extras is not reused.
            XCXID id = new XCXID();
            Connection newNode = new Connection();
            newNode.uniqueId = new XCXID(id);
            savedConnection = newNode;
        }

        ipEdited = false;
        portEdited = false;

        editedConnection = new Connection();

        // A non-empty id makes editedConnection a copy of savedConnection and shows the IP and
        // port rows at once. Otherwise editedConnection stays a new Connection and those rows
        // start blank.
        if (!savedConnection.uniqueId.isEmpty()) {
            editedConnection = new Connection(savedConnection);
            ipEdited = true;
            portEdited = true;
        }

        sectionAdapter = new SectionAdapter(this);

        listView.setAdapter(sectionAdapter);

        // Row order must match the click positions below and the order rebuilt in
        // refreshConnectionInfo: 0 alias, 1 IP, 2 port.
        ArrayList<TextTriple> items = new ArrayList();

        String alias = editedConnection.alias;

        items.add(new TextTriple("Connection alias", alias,""));

        String stringIP = "";
        if (ipEdited) stringIP = editedConnection.address.buildStringIP();
        items.add(new TextTriple("IP address", stringIP,""));

        String stringPort = "";
        if (portEdited) stringPort = editedConnection.address.buildStringPort();
        items.add(new TextTriple("UDP port", stringPort,""));

        infoAdapter = new DetailAdapter(this, items);

        // Each row starts InputTextActivity with its current value and a request code, 3000 for
        // alias, 3001 for IP and 3002 for port, which onActivityResult uses to tell the answers
        // apart.
        infoAdapter.clickListener = new DetailAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                switch (position) {
                    case 0: {
                        Intent intent = new Intent(AddNodeActivity.this, InputTextActivity.class);
                        // REORDER_TO_FRONT brings an InputTextActivity already in the task forward
                        // instead of stacking a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        intent.putExtra("INPUT_TEXT_TITLE", "Connection Alias");
                        intent.putExtra("INPUT_TEXT_SUBTITLE", "* Unique name of connection");

                        intent.putExtra("INPUT_TEXT_VALUE", editedConnection.alias);
                        intent.putExtra("INPUT_TEXT_VALUE_HINT", "The name of connection");

                        Logger.debug(TAG, "alias");
                        startActivityForResult(intent, 3000);
                        break;
                    }

                    case 1: {
                        Intent intent = new Intent(AddNodeActivity.this, InputTextActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        intent.putExtra("INPUT_TEXT_TITLE", "Connection IP Address");
                        intent.putExtra("INPUT_TEXT_SUBTITLE", "* Please provide correct IPv4 address");

                        String stringIP = "";
                        // While the address has no IP part, the input field starts blank.
                        if (!editedConnection.address.isEmptyIP()) {
                            stringIP = editedConnection.address.buildStringIP();
                        }
                        intent.putExtra("INPUT_TEXT_VALUE", stringIP);
                        intent.putExtra("INPUT_TEXT_VALUE_HINT", "IP address of streamer");

                        Logger.debug(TAG, "streamer ip");
                        startActivityForResult(intent, 3001);
                        break;
                    }

                    case 2: {
                        Intent intent = new Intent(AddNodeActivity.this, InputTextActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        intent.putExtra("INPUT_TEXT_TITLE", "Connection UDP Port");
                        intent.putExtra("INPUT_TEXT_SUBTITLE", "* Correct UDP port values from 1024 to 65535");

                        String stringPort = "";
                        if (!editedConnection.address.isEmptyPort()) {
                            stringPort = editedConnection.address.buildStringPort();
                        }
                        intent.putExtra("INPUT_TEXT_VALUE", stringPort);
                        intent.putExtra("INPUT_TEXT_VALUE_HINT", "UDP port of streamer");
                        // The number input type gives a digit keyboard for the port.
                        intent.putExtra("INPUT_TEXT_VALUE_TYPE", InputType.TYPE_CLASS_NUMBER);

                        Logger.debug(TAG, "streamer port");
                        startActivityForResult(intent, 3002);
                        break;
                    }

                    default:
                        break;
                }
            }
        };

        // This title is also the key refreshConnectionInfo uses to find the adapter again, so both
        // strings must stay equal.
        sectionAdapter.headers.add("Connection Info");
        sectionAdapter.sections.put("Connection Info", infoAdapter);
        sectionAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger.debug(TAG, "onCreateOptionsMenu");

        // The item has no title; its action view is a custom Done button, so taps go to the
        // button's listener rather than onOptionsItemSelected.
        MenuItem item1 = menu.add(0, 1, 1, "");

        Button done_action = new Button(this);
        done_action.setText("Done");
        done_action.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        done_action.setTextColor(getResources().getColor(R.color.colorAccent));

        done_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: empty alias, duplicate alias, empty IP, then bad port.
                // The first failure shows an error dialog and returns, leaving the screen open.
                if (editedConnection.alias.compareTo("") == 0) {
                    ConfirmDialog dialog = new ConfirmDialog(AddNodeActivity.this, "Error", "Connection alias is empty. Please provide correct connection alias value");
                    dialog.dialog.show();
                    return;
                }

                // When editing, an alias match is allowed if it belongs to this same connection,
                // so keeping the old alias passes. For a new connection any stored match counts as
                // a duplicate.
                if (!savedConnection.uniqueId.isEmpty()) {
                    Connection existingConnection = ConnectionStore.getConnectionByAlias(AddNodeActivity.this, editedConnection.alias);
                    if (existingConnection != null) {
                        if (!existingConnection.uniqueId.equals(savedConnection.uniqueId)) {
                            ConfirmDialog dialog = new ConfirmDialog(AddNodeActivity.this, "Error", "Connection alias already exists. Please provide other connection alias value");
                            dialog.dialog.show();
                            return;
                        }
                    }
                } else {
                    if (ConnectionStore.hasConnectionAlias(AddNodeActivity.this, editedConnection.alias)) {
                        ConfirmDialog dialog = new ConfirmDialog(AddNodeActivity.this, "Error", "Connection alias already exists. Please provide other connection alias value");
                        dialog.dialog.show();
                        return;
                    }
                }

                if (editedConnection.address.isEmptyIP()) {
                    ConfirmDialog dialog = new ConfirmDialog(AddNodeActivity.this, "Error", "IP address is empty. Please provide correct IP address value");
                    dialog.dialog.show();
                    return;
                }

                // The port must be set and pass isUserSpacePort; the port prompt tells the user
                // 1024 to 65535.
                if (editedConnection.address.isEmptyPort() || !editedConnection.address.isUserSpacePort()) {
                    ConfirmDialog dialog = new ConfirmDialog(AddNodeActivity.this, "Error", "Invalid UDP port value. Please provide correct UDP port value");
                    dialog.dialog.show();
                    return;
                }

                // The connection is saved first, then resetConnection is called with the same id,
                // and only after both does the screen close.
                ConnectionStore.saveConnection(AddNodeActivity.this, editedConnection);
                ConnectionStore.resetConnection(AddNodeActivity.this, editedConnection.uniqueId);

                finish();
            }
        });

        item1.setActionView(done_action);
        item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as backing out of the input screen, leaves every
        // value unchanged.
        switch (resultCode) {
            case Activity.RESULT_OK:
                break;
            default:
                return;
        }

        switch (requestCode) {
            case 3000:
                Logger.debug(TAG, "processAlias");
                Bundle alias_extras = data.getExtras();
                if (alias_extras != null) {
                    String aliasResult = alias_extras.getString("INPUT_TEXT_RESULT");
                    if (aliasResult != null) {
                        // Aliases of 1 to 255 characters are accepted. An alias of 256 or more
                        // characters, or an empty one, only shows an error and keeps the old
                        // alias.
                        if (aliasResult.length() >= 256) {
                            ConfirmDialog dialog = new ConfirmDialog(AddNodeActivity.this, "Error", "Connection alias value too long. Please provide correct connection alias value");
                            dialog.dialog.show();
                        } else if (aliasResult.length() == 0) {
                            ConfirmDialog dialog = new ConfirmDialog(AddNodeActivity.this, "Error", "Connection alias value is empty. Please provide correct connection alias value");
                            dialog.dialog.show();
                        } else {

                            editedConnection.alias = aliasResult;
                            refreshConnectionInfo();
                        }
                    }
                }
                break;

            case 3001:
                Logger.debug(TAG, "processIP");
                Bundle ip_extras = data.getExtras();
                if (ip_extras != null) {
                    String ipResult = ip_extras.getString("INPUT_TEXT_RESULT");
                    if (ipResult != null) {
                        // The typed IP is joined with the current port into one address string and
                        // parsed. It is accepted only if buildStringIP gives back exactly the
                        // typed text, so input the parser changes or cannot read is refused.
                        XCAddress testIP = new XCAddress(ipResult + ":" + editedConnection.address.buildStringPort());
                        String result = testIP.buildStringIP();
                        if (result.compareTo(ipResult) != 0) {
                            ConfirmDialog dialog = new ConfirmDialog(AddNodeActivity.this, "Error", "Invalid IP address value. Please provide correct IP address value");
                            dialog.dialog.show();
                        } else {

                            ipEdited = true;

                            // The whole address is replaced by the parsed one, which carries the
                            // port that was current when it was built.
                            editedConnection.address = testIP;

                            refreshConnectionInfo();
                        }
                    }
                }
                break;

            case 3002:
                Logger.debug(TAG, "processPort");
                Bundle port_extras = data.getExtras();
                if (port_extras != null) {
                    String portString = port_extras.getString("INPUT_TEXT_RESULT");
                    if (portString != null) {
                        // This is the same round trip as for the IP, using the current IP text.
                        // The typed port must come back unchanged from buildStringPort and must
                        // also pass isUserSpacePort.
                        XCAddress testPort = new XCAddress(editedConnection.address.buildStringIP() + ":" + portString);
                        String result = testPort.buildStringPort();
                        if (result.compareTo(portString) != 0 || !testPort.isUserSpacePort()) {
                            ConfirmDialog dialog = new ConfirmDialog(AddNodeActivity.this, "Error", "Invalid UDP port value. Please provide correct UDP port value");
                            dialog.dialog.show();
                        } else {

                            portEdited = true;

                            editedConnection.address = testPort;

                            refreshConnectionInfo();
                        }
                    }
                }
                break;

            default:
                break;
        }

        // This runs for every RESULT_OK answer, including rejected ones, so the list redraws
        // either way.
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the three rows in the adapter stored under the Connection Info title, in the same
     * order and with the same blank-row rules as onCreate. If no section has that title, nothing
     * changes.
     */
    public final void refreshConnectionInfo() {
        String sectionTitle = "Connection Info";

        // The section adapter is read back as an ArrayAdapter of TextTriple so its rows can be
        // cleared and added again.
        ArrayAdapter<TextTriple> items = (ArrayAdapter<TextTriple>) sectionAdapter.sections.get(sectionTitle);
        if (items != null) {
            items.clear();
            String alias = editedConnection.alias;
            items.add(new TextTriple("Connection alias", alias, ""));
            String stringIP = "";
            if (ipEdited) stringIP = editedConnection.address.buildStringIP();
            items.add(new TextTriple("IP address", stringIP, ""));
            String stringPort = "";
            if (portEdited) stringPort = editedConnection.address.buildStringPort();
            items.add(new TextTriple("UDP port", stringPort, ""));

            items.notifyDataSetChanged();
        }
    }

}
