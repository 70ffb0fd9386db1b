/*
 * Exercises the favourites screen with Robolectric against the stub server. Each test registers
 * users and pros, adds them as favourites, opens the screen and checks its list, buttons and map
 * switch. The helpers read the list back from the RecyclerView, either as the rows it currently
 * lays out or through one holder bound twice, which mimics a recycled row. The tests cover sorting
 * and deletion including failed deletes, then calls, directions, the switch and a private user,
 * and finally that shown rows stay in place until a reload's result is handled.
 */
package stn.akj.app.sama.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static stn.akj.app.sama.ScreenHelper.addFavourite;
import static stn.akj.app.sama.ScreenHelper.confirm;
import static stn.akj.app.sama.ScreenHelper.latestToast;
import static stn.akj.app.sama.ScreenHelper.locate;
import static stn.akj.app.sama.ScreenHelper.next;
import static stn.akj.app.sama.ScreenHelper.open;
import static stn.akj.app.sama.ScreenHelper.prefs;
import static stn.akj.app.sama.ScreenHelper.registerProUser;
import static stn.akj.app.sama.ScreenHelper.registerUser;
import static stn.akj.app.sama.ScreenHelper.setPrivacy;
import static stn.akj.app.sama.ScreenHelper.signIn;
import static stn.akj.app.sama.ScreenHelper.texts;
import static stn.akj.app.sama.ScreenHelper.waitForRequest;
import static stn.akj.app.sama.activities.SocialScreens.green;
import static stn.akj.app.sama.activities.SocialScreens.linked;
import static stn.akj.app.sama.activities.SocialScreens.markers;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stn.akj.app.sama.R;
import stn.akj.app.sama.ScreenHelper;
import stubserver.StubServer;

/** The favourites screen, opened from the home map's drawer, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FavriotActivityTest {

    @Before
    public void setUp() {
        ScreenHelper.startServer();
    }

    /**
     * Clicks the drawer's favourites entry on home and returns the favourites screen started from
     * it.
     */
    private static FavriotActivity openFavourites(HomeActivity home) {
        return open(home, R.id.tv_faveriot, FavriotActivity.class);
    }

    /** The rows that the favourites list shows. */
    private static List<View> rows(FavriotActivity screen) {
        // Reads the rows currently laid out by the favourites RecyclerView, in display order.
        return ScreenHelper.rows((RecyclerView) screen.findViewById(R.id.fav_listview));
    }

    private static List<String> names(List<View> rows) {
        return texts(rows, R.id.fav_name);
    }

    /** A row bound to the item at first, then, recycled, to the item at then. */
    @SuppressWarnings("unchecked")
    private static View rebound(FavriotActivity screen, int first, int then) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.fav_listview);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A holder of view type 0 is created apart from the laid-out rows. Binding it to two items
        // in turn shows whether anything set by the first item is reset by the second, as happens
        // when a row is recycled.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, first);
        adapter.bindViewHolder(holder, then);
        return holder.itemView;
    }

    @Test
    public void myFavouritesAreListedByFirstOrBusinessNameAndOneIsRemovedAfterTheConfirmation() throws Exception {
        JSONObject me = registerUser("Kader", "Diagne");
        JSONObject garage = registerProUser("Zeta Garage", "Lat", "Dior");
        JSONObject amadou = registerUser("Amadou", "Ba");
        JSONObject workshop = registerProUser("Atelier Sarr", "Modou", "Sarr");
        JSONObject bineta = registerUser("Bineta", "Ndour");
        // The favourites are added in an order unlike the expected one, so the order checked below
        // comes from the screen, not from insertion.
        for (JSONObject favourite : Arrays.asList(garage, amadou, workshop, bineta)) {
            addFavourite(me, favourite);
        }
        FavriotActivity screen = openFavourites(signIn(me));
        // Pros are listed by business name and the others by first and last name, sorted together:
        // Amadou Ba, Atelier Sarr, Bineta Ndour, Zeta Garage.
        assertEquals(Arrays.asList("Amadou Ba", "Atelier Sarr", "Bineta Ndour", "Zeta Garage"), names(rows(screen)));
        assertTrue(screen.findViewById(R.id.option_layout).isShown());

        // Row 1 is Atelier Sarr. The delete needs the confirmation dialog, and the list and the
        // store are checked only after the request has been answered.
        rows(screen).get(1).findViewById(R.id.delete).performClick();
        confirm();
        waitForRequest();
        assertEquals(Arrays.asList("Amadou Ba", "Bineta Ndour", "Zeta Garage"), names(rows(screen)));
        assertFalse(linked(StubServer.store().favourites, me, workshop));

        // A removal that fails (the garage has left the app meanwhile) keeps the list, and its rows still answer.
        StubServer.store().removeUser(garage.getString("id"));
        // Row 2 is now Zeta Garage. The delete is tried twice, so the test also shows that the row
        // still responds after a first failure, each time with the server's error message as a
        // toast.
        for (int attempt = 0; attempt < 2; attempt++) {
            rows(screen).get(2).findViewById(R.id.delete).performClick();
            confirm();
            waitForRequest();
            assertEquals("Cet utilisateur n'existe pas.", latestToast());
        }
        assertEquals(Arrays.asList("Amadou Ba", "Bineta Ndour", "Zeta Garage"), names(rows(screen)));
    }

    @Test
    public void aFavouriteIsCalledNavigatedToAndShownOnTheMapWhichTheSwitchKeepsShowingFavourites() throws Exception {
        JSONObject me = registerUser("Lena", "Coly");
        JSONObject favourite = registerUser("Mame", "Fall");
        JSONObject hidden = registerUser("Nafi", "Diatta");
        addFavourite(me, favourite);
        addFavourite(me, hidden);
        // Nafi hides herself from everybody, so her row must hide its phone and directions
        // buttons.
        setPrivacy(hidden, "Only Me");
        // The favourite signs in and reports a position, which is the destination that appears in
        // the maps link below as 14.75, -17.39.
        signIn(favourite);
        locate(14.75, -17.39);
        // With CALL_PHONE granted beforehand, the phone click can start an ACTION_CALL intent
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        HomeActivity home = signIn(me);
        locate(14.69, -17.44);
        FavriotActivity screen = openFavourites(home);
        List<View> rows = rows(screen);
        assertEquals(Arrays.asList("Mame Fall", "Nafi Diatta"), names(rows));
        assertFalse(rows.get(1).findViewById(R.id.phone).isShown());
        assertFalse(rows.get(1).findViewById(R.id.go_to_location).isShown());
        // The holder is bound to Nafi's row first and then to Mame's. The directions button must
        // be visible again, so hiding it for a private user does not survive recycling.
        assertEquals(View.VISIBLE, rebound(screen, 1, 0).findViewById(R.id.go_to_location).getVisibility());

        rows.get(0).findViewById(R.id.phone).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled URI is tel: followed by +221 and the favourite's registered phone.
        assertEquals("tel:+221" + favourite.getString("phone"), call.getDataString());
        rows.get(0).findViewById(R.id.go_to_location).performClick();
        Intent maps = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The destination is written with six decimals per coordinate, followed by the favourite's
        // name in parentheses.
        assertEquals("http://maps.google.com/maps?daddr=14.750000,-17.390000 (Mame Fall)", maps.getDataString());

        // The switch stores "1" under isFav_see_on_map, and a newly opened favourites screen reads
        // it back as a selected switch.
        screen.findViewById(R.id.option_switch).performClick();
        assertEquals("1", prefs().getString("isFav_see_on_map", ""));
        assertTrue(openFavourites(home).findViewById(R.id.option_switch).isSelected());

        // Tapping the private user's name only shows a toast. Tapping Mame's name closes the
        // screen and opens the search map.
        rows.get(1).findViewById(R.id.fav_name).performClick();
        assertEquals(screen.getString(R.string.msg_search_user_only_me), latestToast());
        rows.get(0).findViewById(R.id.fav_name).performClick();
        assertTrue(screen.isFinishing());
        HomeSearchActivity map = next(screen, HomeSearchActivity.class);
        waitForRequest();
        List<Marker> markers = markers(map);
        assertEquals(1, markers.size());
        // Exactly one marker is shown, at latitude 14.6928 within 1e-6, and it must not use the
        // green icon.
        assertEquals(14.6928, markers.get(0).getPosition().latitude, 1e-6);
        assertFalse(green(markers.get(0)));
    }

    @Test
    public void backOnTheScreenTheShownRowsStayUntilTheReloadHasArrived() throws Exception {
        JSONObject me = registerUser("Ousmane", "Faye");
        JSONObject rama = registerUser("Rama", "Diop");
        JSONObject saliou = registerUser("Saliou", "Gaye");
        addFavourite(me, rama);
        signIn(me);
        // The screen is built directly with the user signed in, and its first load is awaited
        // before the list is read.
        ActivityController<FavriotActivity> controller = buildActivity(FavriotActivity.class).setup();
        waitForRequest();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.fav_listview);
        assertEquals(Arrays.asList("Rama Diop"), names(ScreenHelper.rows(list)));

        addFavourite(me, saliou);
        // The favourite added after the first load is only picked up by the reload that the
        // restart of the stopped screen triggers.
        controller.pause().stop().restart();
        Thread.sleep(1000); // the reload's request has been answered; its result waits on the main thread
        // Until the main thread handles the reload's result, the adapter still holds the single
        // row shown before, so the list is not emptied while it waits.
        assertEquals(1, list.getAdapter().getItemCount());
        waitForRequest();
        assertEquals(Arrays.asList("Rama Diop", "Saliou Gaye"), names(ScreenHelper.rows(list)));
    }
}
