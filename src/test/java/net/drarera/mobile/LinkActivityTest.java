/*
 * Opens LinkActivity with a VIEW intent carrying a drarera link, as another app would, and checks
 * what gets stored. A well-formed user@IP:port link becomes a stored connection shown on the home
 * grid. A malformed link shows a parse error and stores nothing. AppHost.reset makes each test
 * start from an empty connection store.
 */
package net.drarera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.billing.Connection;
import app.billing.ConnectionStore;
import app.billing.Contact;
import app.imaging.BitmapUtils;

import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.R;
import net.dortevo.xctool.XCXID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkActivityTest {

    private static LinkActivity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup takes the activity through create, start and resume, so the link has been parsed
        // by the time it returns.
        return Robolectric.buildActivity(LinkActivity.class, view).setup().get();
    }

    private static String status(Activity link) {
        return ((TextView) link.findViewById(R.id.link_status)).getText().toString();
    }

    @Test
    public void importLink() {
        AppHost.reset();
        LinkActivity link = open("drarera://alice@127.0.0.1:40000");
        // The status names the link's user part. The button reads Open, and it starts
        // DrareraActivity and finishes this screen.
        assertTrue(status(link).startsWith("The new connection 'alice' was created."));
        Button ok = link.findViewById(R.id.link_ok);
        assertEquals("Open", ok.getText().toString());
        ok.performClick();
        assertTrue(link.isFinishing());
        assertEquals(DrareraActivity.class.getName(),
                shadowOf(link).getNextStartedActivity().getComponent().getClassName());

        // Starting the phone afterwards shows the stored connection plus the add cell, which makes
        // 2 cells.
        Activity front = AppStart.startPhone();
        GridView grid = front.findViewById(R.id.front_list);
        assertEquals(2, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("alice", ((TextView) cell.findViewById(R.id.cell_session_name)).getText().toString());
        // with the avatar generated from that name
        Contact contact = new Contact();
        contact.sessionId = new XCXID().setFromString("alice");
        assertTrue(BitmapUtils.createAvatar(contact, 320, 320).sameAs(((BitmapDrawable) ((ImageView) cell
                .findViewById(R.id.cell_session_image)).getDrawable()).getBitmap()));
        Connection stored = (Connection) grid.getAdapter().getItem(0);
        // The stored alias is a numbered import name rather than the user part; the second import
        // below takes the next number.
        assertEquals("import_link_1", stored.alias);
        assertEquals("127.0.0.1:40000", stored.address.buildString());

        open("drarera://bob@127.0.0.2:40001");
        assertEquals("import_link_2", ConnectionStore.getConnectionAt(front, 1).alias);
    }

    @Test
    public void malformedLinksRefused() {
        AppHost.reset();
        StringBuilder tooLong = new StringBuilder("drarera://");
        while (tooLong.length() <= 1024) {
            tooLong.append("a");
        }
        tooLong.append("@127.0.0.1:40000");
        // Each link breaks one rule: wrong scheme, no host, a three-part IP, port 80, a
        // leading-zero port, no port, and the overlong link.
        String[] links = {"http://alice@127.0.0.1:40000", "drarera://alice", "drarera://alice@127.0.0:40000",
                "drarera://alice@127.0.0.1:80", "drarera://alice@127.0.0.1:040000", "drarera://alice@127.0.0.1",
                tooLong.toString()};
        for (String uri : links) {
            LinkActivity link = open(uri);
            // The uri serves as the failure message, and the button reads OK instead of Open.
            assertEquals(uri, "Failed on parse app link. Please try again", status(link));
            assertEquals("OK", ((Button) link.findViewById(R.id.link_ok)).getText().toString());
        }
        // Not one of the refused links was stored.
        assertEquals(0, ConnectionStore.loadConnections(AppHost.app()).size());
    }
}
