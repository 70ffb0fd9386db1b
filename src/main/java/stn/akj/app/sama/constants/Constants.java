/*
 * Central store of shared constants: string keys for user, session, location, profile and chat
 * values, plus a few fixed values such as the device type, default country, a share message, a
 * server address and map icon dimensions. Every field is a static final literal, so it is a
 * compile-time constant that the compiler copies into each class that uses it; after a value
 * changes, every dependent class must be recompiled to see it.
 */
package stn.akj.app.sama.constants;

public class Constants {

    public static final String Custome_share_location_message = "Télécharge l’application SAMA Position pour me retrouver plus facilement.";
    public static final String FIREBASE_URL = "https://demo-app-000000.firebaseio.example/";

    //---------------------------------------
    // User and Session Info Constants keys
    public static final String FirstTime = "user_first_time";
    public static final String USER_ID = "user_id";
    /**
     * Unlike most fields around it, this is a value to send or compare, not the name of a stored
     * entry.
     */
    public static final String DEVICE_TYPE = "Android";
    public static final String ACCESS_TOKEN_EXPIRES = "accessTokenExpire";
    public static final String ACCESS_TOKEN = "accesstoken";
    public static final String KEY_PRO_USER = "Pro";
    public static final String KEY_NORMAL_USER = "Normal";

    public static final String KEY_ACC_TYPE = "account_type";
    public static final String KEY_CATEGORY_NAME = "category_name";
    public static final String KEY_CATEGORY_ID = "category_id";

    public static final String KEY_CURRENT_LATITUDE = "current_lat";
    public static final String KEY_CURRENT_LONGITUDE = "current_long";

    public static final String KEY_origin_LATITUDE = "origin_lat";
    public static final String KEY_origin_LONGITUDE = "origin_long";

    public static final String KEY_USER_NAME = "user_name";
    /**
     * Holds the same string as EMAIL further down, so the two constants name the same entry in any
     * store where both are used.
     */
    public static final String KEY_EMAIL = "email";
    public static final String KEY_COUNTRY_CODE = "country_code";
    public static final String KEY_COUNTRY_NAME = "country_name";
    public static final String KEY_MOBILE = "mobile";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_VISIBILITY = "visible";

    public static final String KEY_CONTACT_EMAIL = "contact_email";
    /**
     * Lookups match this string value as written, not the constant name, so changing it makes
     * readers and writers that use the old string disagree.
     */
    public static final String KEY_COMPANY_NAME = "commany_name";
    public static final String KEY_WEBSITE = "website";

    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_USER_TYPE = "user_type";


    public static final String KEY_SHARE = "shared";
    public static final String KEY_Description = "description";




    //---------------------------------------
    // common Constants keys
    public static final String EMAIL = "email";
    public static final String isAddedFriend_see_on_map = "isAddedFriend_see_on_map";
    public static final String isFav_see_on_map = "isFav_see_on_map";
    public static final String green_pin = "green_pin";

    public static final String origional_address_visibility_status = "origional_address_visibility_status";
    public static final  String Confidential_status = "Confidential_status";

    public static final String FB_PROFILE_PIC = "FB_profile_pic";
    /**
     * Code and name of the same default country; keep the pair consistent when changing either.
     */
    public static final String Default_country_code = "+221";
    public static final String Default_country_name = "Senegal";


    public static final String KEY_SAVED = "saved";

    // Chat Module Keys
    public static final String KEY_NOTIFY_COUNT = "notification_count";
    public static final String KEY_NOTIFY_CHAT_NOTIFY = "chatNotify";

    // Map Module Keys
    public static final int map_icon_width = 180;
    public static final int map_icon_height = 170;

}
