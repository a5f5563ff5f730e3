/*
 * Runs the TV connection steps reached from the home grid's cards: adding through the trailing add
 * card, and editing or removing through a connection's card. `startWith` stores a connection
 * before the home screen opens. `clickCard` resolves a position, clicks the card's inner view and
 * follows to the screen it starts. `enter` clicks a guided-step row and answers the dialog it
 * opens through `type`. `description` reads the text a row shows under its title. The tests check
 * the validation toasts, the row descriptions and what `ConnectionStore` holds after Save or
 * Remove.
 */
package net.drarera.tv;

import static net.drarera.mobile.VideoActivityTest.toast;
import static net.drarera.tv.OptionsTVActivityTest.item;
import static net.drarera.tv.OptionsTVActivityTest.row;
import static net.drarera.tv.OptionsTVActivityTest.startTv;
import static net.drarera.tv.OptionsTVActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.Connection;
import app.billing.ConnectionStore;
import app.billing.ConnectionStoreTest;

import java.util.List;

import net.drarera.AppHost;
import net.drarera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** TV connections: add (job 2), edit or remove (job 3), from the home grid's cards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class ConnectionTVActivityTest {

    /** Stores a connection, then starts the TV home screen showing it. */
    static FrontTVActivity startWith(String alias, String address) {
        // Saved before `startTv`, so the grid is built with this connection as its first card.
        ConnectionStore.saveConnection(AppHost.app(), ConnectionStoreTest.connection(alias, address));
        return startTv();
    }

    /** Clicks the home grid's card at this position (the last one is the add card) and opens its screen. */
    static Activity clickCard(FrontTVActivity front, int position) {
        RecyclerView grid = front.getSupportFragmentManager().findFragmentById(R.id.front_tv_grid).getView()
                .findViewById(androidx.leanback.R.id.browse_grid);
        // Negative positions count from the end: with three items, -1 becomes 2, which is the add
        // card.
        position = position < 0 ? grid.getAdapter().getItemCount() + position : position;
        // The holder found below is cast and used without a null check, so it must exist for this
        // position once `item` has run.
        item(grid, position);
        ((ItemBridgeAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(position)).getViewHolder().view.performClick();
        // Returns whichever activity the home screen started in response.
        return AppHost.follow(front);
    }

    /** Clicks a row of the connection step and answers its edit dialog with this text. */
    private static void enter(Activity step, String title, String value) {
        row(step, title).performClick();
        // Toasts are cleared between the row click and typing, so a later `toast()` sees only what
        // this entry raised.
        ShadowToast.reset();
        type(value);
    }

    /** Types into the edit dialog a row opened and presses its positive button. */
    public static void type(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the step apply the value and refresh the row before its description is read.
        AppHost.idle();
    }

    private static String description(Activity step, String title) {
        // The description is the line under a row's title; it shows the stored value, or the edit
        // hint while nothing valid is set.
        return text(row(step, title), androidx.leanback.R.id.guidedactions_item_description);
    }

    @Test
    public void emptyCardAddsAConnection() {
        FrontTVActivity front = startTv();
        // -1 selects the trailing add card, which opens `AddNodeTVActivity` rather than a
        // connection's own step.
        Activity step = clickCard(front, -1);
        assertTrue(step instanceof AddNodeTVActivity);
        enter(step, "Connection Alias", "Office");
        enter(step, "IP Address", "127.0.0.1");
        enter(step, "UDP Port", "6000");
        // A valid entry is echoed as the row's description.
        assertEquals("127.0.0.1", description(step, "IP Address"));
        row(step, "Save").performClick();
        assertTrue(step.isFinishing());
        List<Connection> stored = ConnectionStore.loadConnections(step);
        assertEquals(1, stored.size());
        assertEquals("Office", stored.get(0).alias);
        // The alias and address are stored as one connection, with the address rebuilt as
        // "ip:port".
        assertEquals("127.0.0.1:6000", stored.get(0).address.buildString());
    }

    @Test
    public void invalidInputIsRefused() {
        Activity step = clickCard(startWith("Office", "127.0.0.1:6000"), -1);
        // Saving with nothing entered is refused on the alias first.
        row(step, "Save").performClick();
        assertEquals("Invalid connection alias value. Please provide correct connection alias value", toast());
        enter(step, "Connection Alias", "");
        assertEquals("Invalid connection alias value. Please provide correct connection alias value", toast());
        // Refused addresses: one with only three parts, one with an octet over 255, and a host
        // name.
        for (String ip : new String[] {"127.0.0", "127.0.0.256", "localhost"}) {
            enter(step, "IP Address", ip);
            assertEquals("Invalid IP address value. Please provide correct IP address value", toast());
        }
        // Refused ports: 1023, 65536, and a value broken by a space.
        for (String port : new String[] {"1023", "65536", "60 00"}) {
            enter(step, "UDP Port", port);
            assertEquals("Invalid UDP port value. Please provide correct UDP port value", toast());
        }
        // Each refused entry leaves its row unset, so every row still shows the edit hint.
        assertEquals("Press to edit value", description(step, "Connection Alias"));
        assertEquals("Press to edit value", description(step, "IP Address"));
        assertEquals("Press to edit value", description(step, "UDP Port"));

        // A duplicate alias is caught only at Save. Save then checks the alias, the address and
        // the port in that order, reporting the first failure; the steps below clear each one in
        // turn.
        enter(step, "Connection Alias", "Office");
        row(step, "Save").performClick();
        assertEquals("Connection alias already exists. Please provide other connection alias value", toast());
        enter(step, "Connection Alias", "Den");
        row(step, "Save").performClick();
        assertEquals("Invalid IP address value. Please provide correct IP address value", toast());
        enter(step, "IP Address", "127.0.0.2");
        row(step, "Save").performClick();
        assertEquals("Invalid UDP port value. Please provide correct UDP port value", toast());
        assertFalse(step.isFinishing());
        // Nothing refused was stored: only the connection from `startWith` remains, and the step
        // stays open.
        assertEquals(1, ConnectionStore.loadConnections(step).size());
    }

    @Test
    public void cardEditsOrRemovesItsConnection() {
        FrontTVActivity front = startWith("Office", "127.0.0.1:6000");
        // Kept to prove that editing keeps the same `uniqueId`.
        Connection office = ConnectionStore.loadConnections(front).get(0);
        Activity step = clickCard(front, 0);
        assertTrue(step instanceof ConnectionTVActivity);
        row(step, "Edit").performClick();
        // Edit opens a further screen, already filled with the connection's values.
        Activity edit = AppHost.follow(step);
        assertEquals("Office", description(edit, "Connection Alias"));
        assertEquals("6000", description(edit, "UDP Port"));
        enter(edit, "UDP Port", "6001");
        row(edit, "Save").performClick();
        assertTrue(edit.isFinishing());
        List<Connection> stored = ConnectionStore.loadConnections(edit);
        assertEquals(1, stored.size());
        // The edit replaces the stored connection in place rather than adding a second one.
        assertEquals(office.uniqueId, stored.get(0).uniqueId);
        assertEquals("127.0.0.1:6001", stored.get(0).address.buildString());

        // The card is clicked again after the edit, so Remove acts on the edited connection.
        step = clickCard(front, 0);
        row(step, "Remove").performClick();
        assertTrue(step.isFinishing());
        // Remove finishes the step and empties the store.
        assertTrue(ConnectionStore.loadConnections(step).isEmpty());
    }
}
