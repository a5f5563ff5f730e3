/*
 * Drives the add and edit connection screen end to end from the home screen's grid, as a user
 * would. Tapping the trailing add cell, or a stored cell's pop-up menu, opens the screen. Each of
 * its three rows opens a text input screen whose result is handed back. The toolbar's Done action
 * then either saves or raises an error dialog. The helpers chain in that order, and the tests
 * check the grid's contents, the values the rows show and the dialog texts.
 */
package net.drarera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toolbar;

import app.billing.Connection;
import app.ui.TextTriple;

import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class AddNodeActivityTest {

    /**
     * Done is the action view of the first toolbar menu item, so it is clicked as a view rather
     * than through the menu. Idle then runs whatever the click posted before the caller asserts.
     */
    private static void done(Activity screen, int toolbarId) {
        ((Toolbar) screen.findViewById(toolbarId)).getMenu().getItem(0).getActionView().performClick();
        AppHost.idle();
    }

    /** Taps a row (1 alias, 2 IP, 3 port), types on the input screen and hands its result back. */
    private static void enter(Activity screen, int row, String text) {
        ListView list = screen.findViewById(R.id.addnode_list);
        // Measuring and laying out the list at a phone-sized 1080x1920 creates its child row
        // views; without it getChildAt(row) would have nothing to return.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // A down and then an up at (1,1), inside the row, make the tap that opens the input screen
        // for that field.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            list.getChildAt(row).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        Activity input = AppHost.follow(screen);
        ((EditText) input.findViewById(R.id.input_text_value)).setText(text);
        done(input, R.id.input_text_toolbar);
        // The input screen only finishes with its result; answer delivers that result back to this
        // screen so the row shows the new value.
        SettingsActivityTest.answer(screen, input);
    }

    /** What the screen shows: alias|IP|port. */
    private static String shown(Activity screen) {
        ListView list = screen.findViewById(R.id.addnode_list);
        // Rows 1 to 3 hold the fields, and each TextTriple's second part is the value shown, so a
        // screen with nothing entered yields "||".
        String rows = "";
        for (int i = 1; i <= 3; i++) {
            rows += (i > 1 ? "|" : "") + ((TextTriple) list.getAdapter().getItem(i)).second;
        }
        return rows;
    }

    private static GridView grid(Activity front) {
        return front.findViewById(R.id.front_list);
    }

    private static Connection cell(Activity front, int position) {
        return (Connection) grid(front).getAdapter().getItem(position);
    }

    static void tapCell(Activity front, int position) {
        GridView grid = grid(front);
        // performItemClick needs a view for the position, so one is built from the adapter; the
        // position also serves as the row id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** Taps the trailing add cell and fills in the three fields. */
    private static Activity add(Activity front, String alias, String ip, String port) {
        // The add cell trails the stored connections: with one stored connection the count is 2,
        // so it sits at position 1.
        tapCell(front, grid(front).getAdapter().getCount() - 1);
        Activity screen = AppHost.follow(front);
        enter(screen, 1, alias);
        enter(screen, 2, ip);
        enter(screen, 3, port);
        done(screen, R.id.addnode_toolbar);
        return screen;
    }

    /** Taps a stored connection's cell and picks an item of its pop-up menu (1 connect, 2 edit, 3 remove). */
    static void pick(Activity front, int position, int item) {
        tapCell(front, position);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The pop-up is not clicked on screen; its listener is called directly with the chosen
        // item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        AppHost.idle();
    }

    private static Activity popup(Activity front, int position, int item) {
        pick(front, position, item);
        // follow gives the screen the pick opened, or null when none opened, as after a remove.
        return AppHost.follow(front);
    }

    private static void assertError(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        // The dialog's message is the first child of its custom view. startsWith lets an empty
        // prefix match any error text.
        TextView text = (TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertTrue(text.getText().toString().startsWith(message));
    }

    @Test
    public void addFromHomeScreen() {
        Activity front = AppStart.startPhone();
        // Saving finishes the add screen and leaves one stored connection plus the add cell, which
        // makes 2 cells.
        assertTrue(add(front, "home", "127.0.0.1", "40000").isFinishing());
        assertEquals(2, grid(front).getAdapter().getCount());
        assertEquals("home", cell(front, 0).alias);
        assertEquals("127.0.0.1:40000", cell(front, 0).address.buildString());
    }

    @Test
    public void editAndRemoveFromHomeScreen() {
        Activity front = AppStart.startPhone();
        add(front, "home", "127.0.0.1", "40000");
        add(front, "office", "127.0.0.2", "40001");

        // Item 2 of the pop-up edits: the screen opens titled for editing and prefilled with the
        // stored values.
        Activity edit = popup(front, 0, 2);
        assertEquals("Edit Connection", ((Toolbar) edit.findViewById(R.id.addnode_toolbar)).getTitle());
        assertEquals("home|127.0.0.1|40000", shown(edit));
        // Renaming to the other stored alias is refused, while keeping its own alias "home" is
        // allowed when only the port changes.
        enter(edit, 1, "office");
        done(edit, R.id.addnode_toolbar);
        assertError("Connection alias already exists");
        enter(edit, 1, "home");
        enter(edit, 3, "50000");
        done(edit, R.id.addnode_toolbar);
        assertTrue(edit.isFinishing());
        // Editing replaces rather than adds: two connections plus the add cell still make 3 cells.
        assertEquals(3, grid(front).getAdapter().getCount());
        assertEquals("home", cell(front, 0).alias);
        assertEquals("127.0.0.1:50000", cell(front, 0).address.buildString());

        // Item 3 removes without opening a screen, so follow gives null and "office" moves up to
        // position 0.
        assertEquals(null, popup(front, 0, 3));
        assertEquals(2, grid(front).getAdapter().getCount());
        assertEquals("office", cell(front, 0).alias);
    }

    @Test
    public void invalidInputRefused() {
        Activity front = AppStart.startPhone();
        add(front, "home", "127.0.0.1", "40000");
        // Home menu item 4 opens an empty add screen, which takes every refused value below.
        Activity screen = FrontActivityTest.menu(front, 4);
        // The second alias is 256 copies of 'a'. The refused ports 1023 and 65536 lie on either
        // side of ports the tests accept (40000, 50000, 65535); 08080 has a leading zero and
        // "port" is not a number.
        String[][] refused = {{"1", ""}, {"1", new String(new char[256]).replace('\0', 'a')},
                {"2", "300.1.1.1"}, {"2", "1.2.3"}, {"2", "localhost"},
                {"3", "1023"}, {"3", "65536"}, {"3", "08080"}, {"3", "port"}};
        for (String[] input : refused) {
            // Resetting first makes the latest dialog the one this input raised, not one left from
            // the previous input.
            ShadowAlertDialog.reset();
            enter(screen, Integer.parseInt(input[0]), input[1]);
            assertError("");
            // A refused value is not kept, so all three rows stay empty; the input doubles as the
            // failure message.
            assertEquals(input[1], "||", shown(screen));
        }

        // Each Done reports the first check that fails, in the order alias empty, alias taken, IP
        // empty, port invalid. Each field is therefore filled in turn to reach the next message.
        done(screen, R.id.addnode_toolbar);
        assertError("Connection alias is empty");
        enter(screen, 1, "home");
        done(screen, R.id.addnode_toolbar);
        assertError("Connection alias already exists");
        enter(screen, 1, "lab");
        done(screen, R.id.addnode_toolbar);
        assertError("IP address is empty");
        enter(screen, 2, "127.0.0.1");
        done(screen, R.id.addnode_toolbar);
        assertError("Invalid UDP port value");
        // Every failed Done leaves the screen open; only the final valid port lets it finish.
        assertFalse(screen.isFinishing());
        enter(screen, 3, "65535");
        done(screen, R.id.addnode_toolbar);
        assertTrue(screen.isFinishing());
        assertEquals(3, grid(front).getAdapter().getCount());
    }
}
