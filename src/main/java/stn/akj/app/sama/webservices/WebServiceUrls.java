/*
 * Builds every server endpoint as a full URL string from the sama.server system property, or a
 * built-in host when it is unset, plus the fixed webservices/ segment; MAPS_URL is read the same
 * way from sama.maps. All fields are set once during class initialization in the order written, so
 * a property set after the class is first used has no effect. The endpoint fields are public and
 * not final, so any caller can reassign one for every other user.
 */
package stn.akj.app.sama.webservices;

public class WebServiceUrls {


    /**
     * The property value is joined as is, so it must end with a slash; a base ending in "/" turns
     * Custom_Login into that base followed by webservices/login.
     */
    private static String BASE_URL= System.getProperty("sama.server", "http://app.tracker-service.example/") + "webservices/";

    // base of Google's maps web APIs (geocoding, place autocomplete)
    public static String MAPS_URL = System.getProperty("sama.maps", "https://maps.googleapis.com/");

    // common vars for webservices

    public static String UPDATE_MSG_READ_STATUS = BASE_URL+"update_msg_read_status";

    public static String Custom_Login = BASE_URL+"login";

    public static String Custom_Register = BASE_URL+"register";
    public static String Forgot_password = BASE_URL+"forgot_password";
    public static String Change_password = BASE_URL+"change_password";
    public static String Service_list = BASE_URL+"service_list";


    // Edit profile section
    public static String View_profile = BASE_URL+"view_profile";
    public static String Edit_profile = BASE_URL+"edit_profile";
    public static String Delete_account = BASE_URL+"delete_account";

    // user listing
    public static String Serachuser = BASE_URL+"searchuser_latest";
    public static String user_friend_list = BASE_URL+"user_friend_list";
    public static String friend_user_list = BASE_URL+"friend_user_list";

    public static String search_user = BASE_URL+"search_user_latest";

    // Address section to Save Location

    public static String share_location = BASE_URL+"share_location";
    /**
     * Several paths, this one included, carry a _latest suffix that the field name omits, so
     * search by path string rather than field name.
     */
    public static String favorite_user_list = BASE_URL+"favorite_user_list_latest";
    public static String address_list = BASE_URL+"address_list";
    public static String share_location_list = BASE_URL+"share_location_list";
    public static String delete_address = BASE_URL+"delete_address";
    public static String delete_shareaddress = BASE_URL+"delete_shareaddress";
    public static String add_address = BASE_URL+"add_address";
    public static String User_favorite =  BASE_URL+"user_favorite";

    // User Friends Services
    public static String Add_remove_friend =  BASE_URL+"add_remove_friend_latest";
    public static String Social_login =  BASE_URL+"social_login";

    public static String Country_list =  BASE_URL+"country_list";

    //Friend request
    public static String friend_request = BASE_URL+"friend_request";

    //Friend list
    public static String friend_list = BASE_URL+"friend_list";

    //Accept friend request
    public static String Accept_friend_request = BASE_URL+"accept_friend_request";

    //block friend
    public static String Block_request = BASE_URL+"block_request";

    //unblock friend
    public static String UnBlock_request = BASE_URL+"unblock_request";

    //check status
    public static String Chk_request_status = BASE_URL+"chk_request_status";

    //check version
    public static String  Chk_app_version =  BASE_URL+"chkversion";

    //Chat List
    public static String  CHAT_HISTORY =  BASE_URL+"chat_list";

    // notification chat
    public static String  CHAT_Notification =  BASE_URL+"chat_notification";

    // report user
    public static String REPORT_USER = BASE_URL+"report_user";

    public static String INIT_CHAT = BASE_URL+"init_chat";

    public static String user_friends_and_favorite = BASE_URL+"user_friends_and_favorite";

    /**
     * The path segment is singular, match_phone_contact, unlike the field name.
     */
    public static String matchPhoneContacts = BASE_URL+"match_phone_contact";

}
