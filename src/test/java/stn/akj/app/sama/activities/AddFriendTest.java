/*
 * Exercises the people-search screen against the stub server. A typed name or a full phone number
 * filters the results, and a friend request lands in the store. A tapped result opens the map
 * screen, and the phone's address book is read through a test ContentProvider. The nested Contacts
 * provider answers every query from its static NAMES_AND_NUMBERS list, which each contacts test
 * clears and refills before registering the provider under ContactsContract.AUTHORITY. The
 * contacts permission is granted or denied through Robolectric. One test notifies a change from a
 * separate thread to check that the screen reads the contacts again and that destroying it drops
 * its observer.
 */
package stn.akj.app.sama.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stn.akj.app.sama.ScreenHelper.open;
import static stn.akj.app.sama.ScreenHelper.registerUser;
import static stn.akj.app.sama.ScreenHelper.rows;
import static stn.akj.app.sama.ScreenHelper.signIn;
import static stn.akj.app.sama.ScreenHelper.text;
import static stn.akj.app.sama.ScreenHelper.waitForRequest;
import static stn.akj.app.sama.ScreenHelper.waitUntil;
import static stn.akj.app.sama.activities.SocialScreens.map;
import static stn.akj.app.sama.activities.SocialScreens.markerAt;
import static stn.akj.app.sama.activities.SocialScreens.openHome;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import database.DBhelper;
import model_classes.UserDetail;
import stn.akj.app.sama.R;
import stn.akj.app.sama.ScreenHelper;
import stubserver.Store;
import stubserver.StubServer;

/** Searching people: by name and phone number, the phone's contacts, a friend request, a result on the map. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendTest {

    /** The phone's address book, as the contacts provider answers the search screen's query: one phone number a contact. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so tests can fill it before Robolectric creates the provider; each entry is
         * {display name, phone number}, and because it outlives a test, tests that use it clear it
         * first.
         */
        static final List<String[]> NAMES_AND_NUMBERS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Reports the provider as ready; there is no state to load.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Builds a cursor with exactly the columns asked for and one row per list entry,
            // whatever the URI, selection or sort order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int id = 0; id < NAMES_AND_NUMBERS.size(); id++) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case ContactsContract.Data.MIMETYPE:
                            row[i] = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
                            break;
                        case ContactsContract.Data.CONTACT_ID:
                            // Ids start at 1, so the first entry gets contact id 1 and the second
                            // id 2.
                            row[i] = id + 1;
                            break;
                        case ContactsContract.Data.DISPLAY_NAME:
                            row[i] = NAMES_AND_NUMBERS.get(id)[0];
                            break;
                        case ContactsContract.CommonDataKinds.Phone.NUMBER:
                            row[i] = NAMES_AND_NUMBERS.get(id)[1];
                            break;
                        default:
                            // Every other requested column gets the mobile phone type constant, so
                            // no column is left without a value.
                            row[i] = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                            break;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider only answers queries: insert returns null, and delete and update report
            // no rows changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        ScreenHelper.startServer();
    }

    /**
     * Reads the text of a result row, which the assertions compare with a name or a name and
     * number.
     */
    private static String label(View row) {
        return text(row, R.id.tv_search_text);
    }

    @Test
    public void aNameGivesTheUserToAskAsFriendAndAPhoneNumberTheUserToSeeOnTheMap() throws Exception {
        // The extra pairs set each user's stored latitude and longitude; the searched user at
        // 15.28, -6.90 is where the result map's single marker must be.
        JSONObject me = registerUser("Lamine", "Gaye", "orig_latitude", "15.30", "orig_longitude", "-6.90");
        JSONObject zeynab = registerUser("Zeynab", "Toure", "orig_latitude", "15.33", "orig_longitude", "-6.90");
        JSONObject yacine = registerUser("Yacine", "Tall", "orig_latitude", "15.28", "orig_longitude", "-6.90");
        // Granting the contacts permission up front keeps the search screen from asking for it in
        // this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        HomeActivity home = openHome(me, 15.30, -6.90);
        AddFriendActivity search = open(home, R.id.card_view_search_layout, AddFriendActivity.class);
        EditText field = (EditText) search.findViewById(R.id.et_search_user);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.search1_recycler_view);

        // A lowercase first name and the initial of the last name are enough to match exactly one
        // user.
        field.setText("zeynab t");
        assertEquals(1, rows(list).size());
        assertEquals("Zeynab Toure", label(rows(list).get(0)));
        // After this click the row is fetched again, so the visibility assertions read the row as
        // it stands once the request has been made.
        rows(list).get(0).findViewById(R.id.iv_add_friend).performClick();
        View row = rows(list).get(0);
        assertEquals(View.GONE, row.findViewById(R.id.iv_add_friend).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_request_in_wait).getVisibility());
        // The last entry of the store's friend requests is taken as the one this click produced.
        Store.FriendRequest request = StubServer.store().friendRequests.get(StubServer.store().friendRequests.size() - 1);
        assertEquals(me.getString("id"), request.from);
        assertEquals(zeynab.getString("id"), request.to);

        // Country code and phone joined with no space make the number the search matches.
        field.setText(yacine.getString("country_code") + yacine.getString("phone"));
        assertEquals(1, rows(list).size());
        assertEquals("Yacine Tall", label(rows(list).get(0)));
        rows(list).get(0).findViewById(R.id.tv_search_text).performClick();
        // Tapping the name finishes the search and starts the map screen for that user.
        assertTrue(search.isFinishing());
        HomeSearchActivity result = ScreenHelper.next(search, HomeSearchActivity.class);
        // The markers are read only after the map screen's request has completed.
        ScreenHelper.waitForRequest();
        GoogleMap map = map(result);
        assertEquals(1, map.getMarkers().size());
        assertNotNull(markerAt(map, 15.28, -6.90));
    }

    @Test
    public void theContactsInTheAppAreShownAndKeptAndTheOthersInvitedBySms() throws Exception {
        JSONObject me = registerUser("Omar", "Dieng", "orig_latitude", "15.30", "orig_longitude", "-4.90");
        // Astou has never been located: the contact check gives her latitude and longitude blank.
        JSONObject astou = registerUser("Astou", "Niang");
        // The number is written with a space after the country code. The kept list below shows it
        // stored as the phone alone.
        String astouNumber = astou.getString("country_code") + " " + astou.getString("phone");
        Contacts.NAMES_AND_NUMBERS.clear();
        Contacts.NAMES_AND_NUMBERS.add(new String[]{"Astou", astouNumber});
        Contacts.NAMES_AND_NUMBERS.add(new String[]{"Tonton Ali", "+221 78 999 00 00"});
        // Registering the provider after filling the list lets the screen's contacts query see
        // these two entries.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        HomeActivity home = openHome(me, 15.30, -4.90);
        final AddFriendActivity search = open(home, R.id.iv_search_toolbar, AddFriendActivity.class);
        // Without the permission the screen asks for READ_CONTACTS when it opens; the test grants
        // it and replays the result callback with a granted result.
        ShadowActivity.PermissionsRequest asked = shadowOf(search).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        search.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The progress bar stays visible while the contacts are being checked, so each wait runs
        // until it is hidden.
        waitUntil(() -> search.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.search1_recycler_view);

        search.findViewById(R.id.tab_my_mobile).performClick();
        waitUntil(() -> search.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        assertEquals(1, rows(list).size());
        // Only the contact with an account is listed, as full name, a newline and the number as
        // the address book holds it.
        assertEquals("Astou Niang\n" + astouNumber, label(rows(list).get(0)));
        assertEquals(View.VISIBLE, rows(list).get(0).findViewById(R.id.iv_add_friend).getVisibility());
        List<String> kept = new ArrayList<>();
        for (UserDetail contact : new DBhelper(search).getContactList()) {
            kept.add(contact.getMobile() + " " + contact.getUser_type());
        }
        // The local database keeps both contacts: the registered one as its phone without country
        // code with type Normal, the other as "+221789990000" with its spaces removed and an empty
        // type; kept.toString() shows the list if an assertion fails.
        assertTrue(kept.toString(), kept.contains(astou.getString("phone") + " Normal"));
        assertTrue(kept.toString(), kept.contains("+221789990000 "));

        ((EditText) search.findViewById(R.id.et_search_user)).setText("tonton");
        assertEquals(1, rows(list).size());
        // A contact without an account gets an SMS invitation to its number with the spaces
        // removed, and the search screen stays open.
        rows(list).get(0).findViewById(R.id.tv_search_text).performClick();
        Intent sms = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+221789990000", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("http://download.example/app"));
        assertFalse(search.isFinishing());
    }

    @Test
    public void withTheContactsRefusedTheSearchFromMyFriendsStillFindsPeopleByName() throws Exception {
        JSONObject me = registerUser("Issa", "Kane", "orig_latitude", "15.30", "orig_longitude", "-5.90");
        registerUser("Zeinabou", "Wade");
        HomeActivity home = openHome(me, 15.30, -5.90);
        home.findViewById(R.id.card_view_search_layout).performClick();
        // The search card asks for the contacts permission first; clearing the started activities
        // means the check below sees only what follows the refusal.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        shadowOf(home).clearNextStartedActivities();
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal from the home screen starts no search screen.
        assertNull(shadowOf(home).getNextStartedActivity());

        MyFriendsActivity friends = open(home, R.id.ll_my_friend, MyFriendsActivity.class);
        AddFriendActivity search = open(friends, R.id.iv_add, AddFriendActivity.class);
        asked = shadowOf(search).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        // Refused again inside the search screen, the name search below must still find the user.
        search.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ((EditText) search.findViewById(R.id.et_search_user)).setText("zeinabou w");
        RecyclerView list = (RecyclerView) search.findViewById(R.id.search1_recycler_view);
        assertEquals(1, rows(list).size());
        assertEquals("Zeinabou Wade", label(rows(list).get(0)));
    }

    @Test
    public void aContactAddedWhileTheSearchIsOpenIsCheckedAndTheClosedSearchNoLongerWatchesTheContacts() throws Exception {
        JSONObject me = registerUser("Pape", "Diouf");
        JSONObject fama = registerUser("Fama", "Sene");
        Contacts.NAMES_AND_NUMBERS.clear();
        Contacts.NAMES_AND_NUMBERS.add(new String[]{"Tonton Ali", "+221 78 999 00 01"});
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        signIn(me);
        // Building the activity directly gives the test its controller, so it can destroy the
        // screen at the end.
        ActivityController<AddFriendActivity> controller = Robolectric.buildActivity(AddFriendActivity.class).setup();
        final AddFriendActivity search = controller.get();
        waitForRequest();
        final View progress = search.findViewById(R.id.progress_bar);
        final RecyclerView list = (RecyclerView) search.findViewById(R.id.search1_recycler_view);
        search.findViewById(R.id.tab_my_mobile).performClick();
        waitUntil(() -> progress.getVisibility() != View.VISIBLE);
        // The only contact at first has no account, so the mobile tab lists nothing.
        assertTrue(rows(list).isEmpty());

        // The contacts provider tells of the new contact on a thread of its own, as a binder thread does.
        Contacts.NAMES_AND_NUMBERS.add(new String[]{"Fama", fama.getString("country_code") + " " + fama.getString("phone")});
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final Throwable[] failure = new Throwable[1];
        // The notification is sent from another thread; any throwable there is kept in the array,
        // since otherwise it would stay on that thread and not fail the test.
        Thread binder = new Thread(() -> {
            try {
                resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        binder.start();
        // join makes sure the notification call has returned before the captured failure is
        // checked.
        binder.join();
        assertNull(failure[0]);
        // The screen reads the contacts again after the change, so the wait ends when the newly
        // added registered contact is the single row.
        waitUntil(() -> progress.getVisibility() != View.VISIBLE && rows(list).size() == 1);
        assertTrue(label(rows(list).get(0)).startsWith("Fama Sene\n"));

        // Destroying the screen must unregister its observer on the contacts URI, which the
        // resolver's shadow shows by listing none.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(resolver).getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
    }
}
