/*
 * Registers handlers on StubServer for the account, profile and start-up paths, plus the
 * "uploads/" and "flags/" prefixes; each handler reads its fields from the Request, reads or
 * changes the shared Store from StubServer.store(), and answers with a map from StubServer.reply,
 * or with inactive() when user_id names no user. register and login both run setDevice, and
 * register also runs setProfile on a fresh Store.User. A photo sent to edit_profile is kept in
 * store.uploads and later served back by upload. flag draws a 30 by 20 PNG with three vertical
 * stripes, each 10 pixels wide.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import static stubserver.StubServer.inactive;
import static stubserver.StubServer.reply;

/*
 * Part of the stub server; stands in for the web service's accounts calls: register, login,
 * forgot_password, change_password, view_profile, edit_profile (with the profile photo, served back at
 * uploads/<name>), delete_account, and the lists and checks of the start (country_list with the flags
 * at flags/<code>.png, service_list, chkversion).
 */
final class Accounts {

    private static final Random random = new Random();

    static void routes() {
        StubServer.on("webservices/register", Accounts::register);
        StubServer.on("webservices/login", Accounts::login);
        StubServer.on("webservices/forgot_password", Accounts::forgotPassword);
        StubServer.on("webservices/change_password", Accounts::changePassword);
        StubServer.on("webservices/view_profile", Accounts::viewProfile);
        StubServer.on("webservices/edit_profile", Accounts::editProfile);
        StubServer.on("webservices/delete_account", Accounts::deleteAccount);
        StubServer.on("webservices/country_list", Accounts::countryList);
        StubServer.on("webservices/service_list", Accounts::serviceList);
        StubServer.on("webservices/chkversion", Accounts::checkVersion);
        StubServer.on("uploads/", Accounts::upload);
        StubServer.on("flags/", Accounts::flag);
    }

    /** Multipart fields of the sign-up (private or business user, with its address). */
    private static Object register(Request r) throws IOException {
        Store store = StubServer.store();
        String email = r.get("email").trim();
        if (email.isEmpty()) {
            return reply(false, "L'adresse e-mail est obligatoire.");
        }
        if (store.userByLogin(email) != null) {
            return reply(false, "Cette adresse e-mail est d\u00e9j\u00e0 utilis\u00e9e.");
        }
        String mobile = r.get("mobile").trim();
        if (!mobile.isEmpty() && store.userByLogin(r.get("country_code").trim() + mobile) != null) {
            return reply(false, "Ce num\u00e9ro de t\u00e9l\u00e9phone est d\u00e9j\u00e0 utilis\u00e9.");
        }
        Store.User user = store.addUser();
        user.password = r.get("password");
        setProfile(user, r);
        setDevice(user, r);
        Map<String, Object> reply = reply(true, "Votre compte a \u00e9t\u00e9 cr\u00e9\u00e9.");
        reply.put("data", store.userJson(user));
        return reply;
    }

    /** JSON {email (an e-mail or a phone number), password, device_type, device_token, device_id}. */
    private static Object login(Request r) {
        Store store = StubServer.store();
        Store.User user = store.userByLogin(r.get("email").trim());
        if (user == null) {
            return reply(false, "Aucun compte ne correspond \u00e0 cet e-mail ou ce num\u00e9ro.");
        }
        if (!user.password.equals(r.get("password"))) {
            return reply(false, "Mot de passe incorrect.");
        }
        setDevice(user, r);
        Map<String, Object> reply = reply(true, "Vous \u00eates connect\u00e9.");
        reply.put("data", store.userJson(user));
        return reply;
    }

    /** JSON {email}: a new password, "mailed" (kept in Store.mails). */
    private static Object forgotPassword(Request r) {
        Store store = StubServer.store();
        Store.User user = store.userByLogin(r.get("email").trim());
        if (user == null || user.email.isEmpty()) {
            return reply(false, "Aucun compte ne correspond \u00e0 cette adresse e-mail.");
        }
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
        }
        user.password = password.toString();
        Store.Mail mail = new Store.Mail();
        mail.to = user.email;
        mail.subject = "Votre nouveau mot de passe";
        mail.text = "Votre nouveau mot de passe : " + user.password;
        store.mails.add(mail);
        return reply(true, "Un nouveau mot de passe a \u00e9t\u00e9 envoy\u00e9 \u00e0 " + user.email + ".");
    }

    /** JSON {user_id, old_password, new_password}. */
    private static Object changePassword(Request r) {
        Store.User user = StubServer.store().user(r.get("user_id"));
        if (user == null) {
            return inactive();
        }
        if (!user.password.equals(r.get("old_password"))) {
            return reply(false, "L'ancien mot de passe est incorrect.");
        }
        user.password = r.get("new_password");
        return reply(true, "Votre mot de passe a \u00e9t\u00e9 modifi\u00e9.");
    }

    /** JSON {user_id}. */
    private static Object viewProfile(Request r) {
        Store store = StubServer.store();
        Store.User user = store.user(r.get("user_id"));
        if (user == null) {
            return inactive();
        }
        Map<String, Object> reply = reply(true, "Votre profil.");
        reply.put("data", store.userJson(user));
        return reply;
    }

    /** Multipart: user_id, the fields that change (a field not sent stays as it is), the file "image". */
    private static Object editProfile(Request r) {
        Store store = StubServer.store();
        Store.User user = store.user(r.get("user_id"));
        if (user == null) {
            return inactive();
        }
        setProfile(user, r);
        Request.Upload photo = r.files.get("image");
        if (photo != null && photo.data.length > 0) {
            String name = photo.filename;
            String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : ".jpg";
            name = "user" + user.id + "_" + store.newId() + extension;
            store.uploads.put(name, photo);
            user.image = r.base() + "uploads/" + name;
        }
        Map<String, Object> reply = reply(true, "Votre profil a \u00e9t\u00e9 mis \u00e0 jour.");
        reply.put("data", store.userJson(user));
        return reply;
    }

    /** JSON {user_id}. */
    private static Object deleteAccount(Request r) {
        Store store = StubServer.store();
        if (store.user(r.get("user_id")) == null) {
            return inactive();
        }
        store.removeUser(r.get("user_id"));
        return reply(true, "Votre compte a \u00e9t\u00e9 supprim\u00e9.");
    }

    private static Object countryList(Request r) {
        List<Object> data = new ArrayList<>();
        for (Store.Country country : StubServer.store().countries) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", country.id);
            item.put("name", country.name);
            item.put("shortname", country.shortname);
            item.put("isd_code", country.isd_code);
            item.put("flag", r.base() + "flags/" + country.shortname.toLowerCase() + ".png");
            data.add(item);
        }
        Map<String, Object> reply = reply(true, "Liste des pays.");
        reply.put("data", data);
        return reply;
    }

    private static Object serviceList(Request r) {
        List<Object> data = new ArrayList<>();
        for (Map.Entry<String, String> category : StubServer.store().categories.entrySet()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", category.getKey());
            item.put("name", category.getValue());
            data.add(item);
        }
        Map<String, Object> reply = reply(true, "Liste des services.");
        reply.put("data", data);
        return reply;
    }

    private static Object checkVersion(Request r) {
        Store store = StubServer.store();
        Map<String, Object> reply = reply(true, "Version de l'application.");
        reply.put("force_status", store.forceUpdate);
        reply.put("app_version", store.appVersion);
        return reply;
    }

    /** GET uploads/<name>: a kept file. */
    private static Object upload(Request r) {
        Request.Upload file = StubServer.store().uploads.get(r.path.substring("uploads/".length()));
        if (file == null) {
            return null;
        }
        return new StubServer.Bytes(file.type.isEmpty() ? "image/jpeg" : file.type, file.data);
    }

    /** GET flags/<shortname>.png: a country's flag, drawn from its stripes. */
    private static Object flag(Request r) throws IOException {
        for (Store.Country country : StubServer.store().countries) {
            if (r.path.equals("flags/" + country.shortname.toLowerCase() + ".png")) {
                BufferedImage image = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 30; x++) {
                    for (int y = 0; y < 20; y++) {
                        image.setRGB(x, y, country.stripes[x / 10]);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                return new StubServer.Bytes("image/png", png.toByteArray());
            }
        }
        return null;
    }

    /** The profile fields that the request sends; address, position, country and city only when not empty. */
    private static void setProfile(Store.User user, Request r) {
        if (r.has("user_name")) user.user_name = r.get("user_name").trim();
        if (r.has("first_name")) user.first_name = r.get("first_name").trim();
        if (r.has("last_name")) user.last_name = r.get("last_name").trim();
        if (r.has("email")) user.email = r.get("email").trim();
        if (r.has("mobile")) user.phone = r.get("mobile").trim();
        if (r.has("country_code")) user.country_code = r.get("country_code").trim();
        if (r.has("country_name")) user.country_name = r.get("country_name").trim();
        if (r.has("user_type")) user.user_type = r.get("user_type");
        if (r.has("account_type")) user.account_type = r.get("account_type");
        if (r.has("company_name")) user.company_name = r.get("company_name").trim();
        if (r.has("category_id")) user.category_id = r.get("category_id");
        if (r.has("cat_id")) user.category_id = r.get("cat_id");
        if (r.has("visibility")) user.visibility = r.get("visibility");
        if (r.has("description")) user.description = r.get("description");
        if (r.has("website")) user.website = r.get("website").trim();
        if (r.has("contact_email")) user.contact_email = r.get("contact_email").trim();
        if (r.has("confidentialite_status")) user.confidentialite_status = r.get("confidentialite_status");
        if (r.has("origional_address_visibility_status")) {
            user.origional_address_visibility_status = r.get("origional_address_visibility_status");
        }
        if (!r.get("address").isEmpty()) user.location = r.get("address");
        if (!r.get("orig_latitude").isEmpty()) user.orig_latitude = r.get("orig_latitude");
        if (!r.get("orig_longitude").isEmpty()) user.orig_longitude = r.get("orig_longitude");
        if (!r.get("country").isEmpty()) user.country = r.get("country");
        if (!r.get("city").isEmpty()) user.city = r.get("city");
    }

    private static void setDevice(Store.User user, Request r) {
        if (r.has("device_type")) user.device_type = r.get("device_type");
        if (r.has("device_token")) user.device_token = r.get("device_token");
        if (r.has("device_id")) user.device_id = r.get("device_id");
    }
}
