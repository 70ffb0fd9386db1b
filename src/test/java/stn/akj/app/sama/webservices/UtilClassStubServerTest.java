/*
 * These tests call UtilClass.sendAndRetrievData against the stub server, which is started before
 * each one. One stores the country list through DBhelper and reads it back to find Senegal's
 * dialling code. Another shows that a call the server doesn't know answers null even right after a
 * good reply. The last registers an account, is refused with a wrong password, then signs in with
 * the country code joined to the mobile number and checks the returned id against the server's
 * store.
 */
package stn.akj.app.sama.webservices;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.DBhelper;
import model_classes.CountryModel;

import stn.akj.app.sama.StubServerSupport;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** UtilClass's calls against the stub server: the country list into DBhelper, a failed call, and a login with a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class UtilClassStubServerTest {

    @Before
    public void startServer() throws Exception {
        StubServerSupport.ensureStarted();
    }

    @Test
    public void countryListReachesTheLocalDatabase() throws Exception {
        // As the sign-up's Country_code_list fetches and stores it.
        JSONObject reply = new JSONObject(UtilClass.sendAndRetrievData(WebServiceUrls.Country_list, "GET", ""));
        // The status is checked before the data array is read.
        assertTrue(reply.getBoolean("status"));
        DBhelper dBhelper = new DBhelper(RuntimeEnvironment.getApplication());
        dBhelper.setCountryData(reply.getJSONArray("data"));

        CountryModel senegal = null;
        for (CountryModel country : dBhelper.getCountryData()) {
            // The name is matched case-insensitively; if none matches, senegal stays null and the
            // next assertion fails.
            if (country.name.equalsIgnoreCase("Senegal")) {
                senegal = country;
            }
        }
        assertNotNull(senegal);
        assertEquals("+221", senegal.code);
    }

    @Test
    public void aFailedCallAnswersNothingRatherThanTheLastReply() throws Exception {
        assertNotNull(UtilClass.sendAndRetrievData(WebServiceUrls.Country_list, "POST", "{}"));
        // Replacing "country_list" in the URL names a call the server doesn't have, so the answer
        // is null rather than the reply of the call just before.
        assertNull(UtilClass.sendAndRetrievData(WebServiceUrls.Country_list.replace("country_list", "no_such_call"), "POST", "{}"));
    }

    @Test
    public void loginWithAWrongPasswordIsRefused() throws Exception {
        JSONObject account = new JSONObject();
        account.put("user_name", "fatou");
        account.put("first_name", "Fatou");
        account.put("last_name", "Sow");
        account.put("email", "fatou.sow@example.sn");
        account.put("password", "secret12");
        account.put("mobile", "771112233");
        account.put("country_code", "+221");
        account.put("country_name", "Senegal");
        JSONObject registered = new JSONObject(UtilClass.sendAndRetrievData(WebServiceUrls.Custom_Register, "POST", "" + account));
        assertTrue(registered.getBoolean("status"));

        JSONObject login = new JSONObject();
        login.put("email", "fatou.sow@example.sn");
        login.put("password", "wrong-password");
        login.put("device_type", "Android");
        JSONObject refused = new JSONObject(UtilClass.sendAndRetrievData(WebServiceUrls.Custom_Login, "POST", "" + login));
        // A refusal carries status false and a non-empty message.
        assertFalse(refused.getBoolean("status"));
        assertFalse(refused.getString("message").isEmpty());

        // The email field carries "+221" joined to "771112233", and with the right password this
        // login is accepted.
        login.put("email", "+221771112233");
        login.put("password", "secret12");
        JSONObject accepted = new JSONObject(UtilClass.sendAndRetrievData(WebServiceUrls.Custom_Login, "POST", "" + login));
        assertTrue(accepted.getBoolean("status"));
        String id = accepted.getJSONObject("data").getString("id");
        // The returned id must name the registered user in the server's own store.
        assertEquals("Fatou", StubServer.store().user(id).first_name);
    }
}
