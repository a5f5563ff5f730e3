/*
 * Launches the phone and TV entry activities through AppHost and waits until each first screen is
 * ready. Other tests use these as their starting point. The two tests here assert nothing; they
 * print each screen's status text and the connections it lists.
 */
package net.drarera;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import app.billing.Connection;
import app.billing.ConnectionStore;

import java.util.ArrayList;
import java.util.List;

import net.drarera.mobile.DrareraActivity;
import net.drarera.tv.FrontTVActivity;
import net.drarera.tv.FrontTVGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app in its host as a user would and prints what each first screen shows:
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The splash screen hands over to the home screen once the engine answers. */
    public static Activity startPhone() {
        Activity splash = AppHost.launch(DrareraActivity.class);
        Activity front = null;
        // follow returns null until the splash has started its next activity; this tries up to 50
        // times, 100 ms apart, about 5 s in all.
        for (int i = 0; i < 50 && front == null; i++) {
            AppHost.waitFor(100);
            front = AppHost.follow(splash);
        }
        // A further 300 ms lets the home screen's own posted and timed work run before it is used.
        AppHost.waitFor(300);
        // front stays null if the splash never handed over within the limit.
        return front;
    }

    /** The TV home screen covers itself until the engine answers twice. */
    public static FrontTVActivity startTv() {
        FrontTVActivity front = AppHost.launch(FrontTVActivity.class);
        View cover = front.findViewById(R.id.front_tv_cover);
        // Polls until the cover is GONE, at most 50 times 100 ms; the activity is returned even if
        // it is still covered.
        for (int i = 0; i < 50 && cover.getVisibility() != View.GONE; i++) {
            AppHost.waitFor(100);
        }
        return front;
    }

    @Test
    public void phone() {
        Activity front = startPhone();
        GridView list = front.findViewById(R.id.front_list);
        List<String> cells = new ArrayList<>();
        // The loop stops one short of the count, so the last cell is not read.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.cell_session_name);
            cells.add(name.getText().toString());
        }
        print("phone", front, R.id.front_connection, cells);
    }

    @Test
    @Config(qualifiers = "television")
    public void tv() {
        FrontTVActivity front = startTv();
        FrontTVGridFragment grid = (FrontTVGridFragment) front.getSupportFragmentManager()
                .findFragmentById(R.id.front_tv_grid);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < grid.sessionsAdapter.size() - 1; i++) {
            // Each card item but the last is an XCXID unique id, resolved through the store to its
            // alias and address.
            Connection connection = ConnectionStore.getConnectionByUniqueId(front,
                    (net.dortevo.xctool.XCXID) grid.sessionsAdapter.get(i));
            cards.add(connection.alias + " " + connection.address.buildString());
        }
        print("tv", front, R.id.front_tv_status, cards);
    }

    private static void print(String device, Activity front, int statusId, List<String> connections) {
        System.out.println(device + ": " + front.getClass().getSimpleName() + " shows '"
                + ((TextView) front.findViewById(statusId)).getText() + "', connections "
                + connections);
    }
}
