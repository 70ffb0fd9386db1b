/*
 * These tests check that the share screen lists only the signed-in user's accepted friends, and
 * that tapping one and confirming makes the server list the place to that friend. Each test
 * registers and links users on the stub server and signs in. It then opens the share screen,
 * either from the home map's share button or from a saved place's share button. shareWith taps a
 * row, confirms, waits for the request and returns what the server now shares with that friend, so
 * each test ends by checking that list.
 */
package stn.akj.app.sama.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stn.akj.app.sama.ScreenHelper.befriend;
import static stn.akj.app.sama.ScreenHelper.confirm;
import static stn.akj.app.sama.ScreenHelper.locate;
import static stn.akj.app.sama.ScreenHelper.next;
import static stn.akj.app.sama.ScreenHelper.open;
import static stn.akj.app.sama.ScreenHelper.registerUser;
import static stn.akj.app.sama.ScreenHelper.rows;
import static stn.akj.app.sama.ScreenHelper.savePlace;
import static stn.akj.app.sama.ScreenHelper.sendFriendRequest;
import static stn.akj.app.sama.ScreenHelper.signIn;
import static stn.akj.app.sama.ScreenHelper.text;
import static stn.akj.app.sama.ScreenHelper.waitForRequest;
import static stn.akj.app.sama.activities.MyFriendsActivityTest.names;
import static stn.akj.app.sama.activities.MyFriendsActivityTest.rows;
import static stn.akj.app.sama.activities.MyFriendsActivityTest.sharedWith;

import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stn.akj.app.sama.R;
import stn.akj.app.sama.ScreenHelper;

/** Sharing a place with a friend, from the home map's "share my position" and from a saved place. */
@RunWith(RobolectricTestRunner.class)
public class ShareLocationActivityTest {

    @Before
    public void setUp() {
        // Runs before each test, so that registerUser, befriend and signIn below reach a running
        // server.
        ScreenHelper.startServer();
    }

    /** Taps the friend's row and confirms; returns what the server then lists to the friend. */
    private static JSONArray shareWith(ShareLocationActivity screen, int row, JSONObject friend) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.friend_listview);
        List<View> rows = rows(list);
        // The clicked view, its position and its id are all given as the same row index.
        list.performItemClick(rows.get(row), row, row);
        confirm();
        // The screen is expected to be finishing only once the share request has gone out, so the
        // wait comes before the assertion.
        waitForRequest();
        assertTrue(screen.isFinishing());
        // The server's list for the friend is returned so the caller can check its length and
        // fields.
        return sharedWith(friend);
    }

    @Test
    public void shareMyPositionOnTheHomeMapListsMyFriendsAndSharesMyPositionWithTheOneTapped() throws Exception {
        JSONObject me = registerUser("Elhadji", "Mbodj");
        JSONObject first = registerUser("Fama", "Diouf");
        JSONObject second = registerUser("Goundo", "Kante");
        JSONObject asked = registerUser("Habib", "Sall");
        // The friendship is made from my side with first and from the other side with second, and
        // both must be listed; asked only gets a pending request.
        befriend(me, first);
        befriend(second, me);
        sendFriendRequest(me, asked);
        HomeActivity home = signIn(me);
        // The device fix set here is what the screen shows and shares as my position.
        locate(14.73, -17.48);

        ShareLocationActivity screen = open(home, R.id.share_position, ShareLocationActivity.class);
        // Row order is first then second, so row 1 tapped below is Goundo Kante.
        assertEquals(Arrays.asList("Fama Diouf", "Goundo Kante"), names(rows(screen)));
        assertEquals("Ma position\n14.73,-17.48", text(screen, R.id.tv_share_address));

        JSONArray shared = shareWith(screen, 1, second);
        assertEquals(1, shared.length());
        assertEquals("14.73,-17.48", shared.getJSONObject(0).getString("address_value"));
        // The label on screen reads "Ma position" while the stored type is "My Location".
        assertEquals("My Location", shared.getJSONObject(0).getString("address_type"));
        assertEquals("Elhadji", shared.getJSONObject(0).getString("first_name"));
    }

    @Test
    public void aSavedPlacesShareButtonSharesThatPlaceWithTheFriendTapped() throws Exception {
        JSONObject me = registerUser("Insa", "Badji");
        JSONObject friend = registerUser("Jules", "Mendy");
        befriend(me, friend);
        // The place as the "name your address" screen saves it.
        savePlace(me, "Bureau", "Rue 10, Dakar", "14.72", "-17.47");
        HomeActivity home = signIn(me);

        MyAddressActivity places = open(home, R.id.tv_location, MyAddressActivity.class);
        View place = null;
        // The rows are matched on the address text, not the place name; if none matches, place
        // stays null and the click below throws NullPointerException.
        for (View row : rows((ListView) places.findViewById(R.id.address_listview))) {
            if (text(row, R.id.tv_address_name).equals("Rue 10, Dakar")) {
                place = row;
            }
        }
        place.findViewById(R.id.share).performClick();
        ShareLocationActivity screen = next(places, ShareLocationActivity.class);
        // The friend list is fetched from the server after the screen opens, so the rows are read
        // only after this wait.
        waitForRequest();
        assertEquals(Arrays.asList("Jules Mendy"), names(rows(screen)));

        JSONArray shared = shareWith(screen, 0, friend);
        assertEquals(1, shared.length());
        // A saved place is shared with its address as the value and its name, "Bureau", as the
        // type; the latitude stays the string it was saved as.
        assertEquals("Rue 10, Dakar", shared.getJSONObject(0).getString("address_value"));
        assertEquals("Bureau", shared.getJSONObject(0).getString("address_type"));
        assertEquals("14.72", shared.getJSONObject(0).getString("latitude"));
    }
}
