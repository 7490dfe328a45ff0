/*
 * Holds the server endpoints as public static strings, most built by joining a root address when
 * the class loads, plus two parallel arrays of user category labels and their one-letter keys.
 * Static fields initialise in declaration order, so SITE_URL must stay above every field that uses
 * it, and BASE_URL above the fields built from it.
 */
package appconfig;

// This is for API methods and API link storage
public class API {

    private static String SITE_URL = "https://chatportal.example/";
    public static String getVersion_api = SITE_URL + "public/api.php?method=1";
    public static String update_latlong_api = SITE_URL + "public/api.php?method=2";
    /**
     * Built once when the class loads; reassigning SITE_URL later changes neither this nor any
     * endpoint already derived from it.
     */
    private static String BASE_URL = SITE_URL + "api/";

    /**
     * These three are absolute addresses on a separate host and port and do not depend on
     * SITE_URL.
     */
    public static String LOGIN = "https://erp.chatportal.example:8423/sap/bc/bsp/sap/zmessageapp1/login.htm";
    public static String CONTACTS = "https://erp.chatportal.example:8423/sap/bc/bsp/sap/zmessageapp1/contacts_sync_copy.htm";
    public static String RESET = "https://erp.chatportal.example:8423/sap/bc/bsp/sap/zmessageapp1/Reset_Password.htm";

    public static String GET_USER = BASE_URL + "user/getUser";
    public static String GET_CONTACTS = BASE_URL + "user/updatecontacts";
    public static String URL_GET_IMAGE = BASE_URL + "user/getimage";

    public static String URL_SYNC_MESSEGE_MULTI = BASE_URL + "chat/syncMessageMulti";
    public static String URL_SEND_MESSEGE = BASE_URL + "chat/getChatMessage";
    public static String URL_UPDATE_SEEN = BASE_URL + "chat/updateSeen";
    public static String URL_UPLOAD_FILE = BASE_URL + "chat/uploadFile";
    public static String URL_DOWNLOAD_FILE = BASE_URL + "chat/getFile/";
    public static String UPDATE_PROFILE_IMG = BASE_URL + "user/updatepic";
    public static String URL_DELETE_CHAT = BASE_URL + "chat/deletechat";

    public static String URL_CREATE_TOPIC = BASE_URL + "user/createTopic";
    public static String URL_ADD_MEMBER = BASE_URL + "user/addmember";
    public static String URL_UPDATE_TOPIC_CONTACTS = BASE_URL + "user/updatetopiccontcats";
    public static String URL_LOGOUT = BASE_URL + "user/logout";


    public static String[] USER_CATEGORY = {"Customer","Employee","Vendor"};
    /**
     * Index-aligned with USER_CATEGORY: "Vendor" at index 2 pairs with "V" at index 2, so both
     * arrays must keep the same order and length.
     */
    public static String[] USER_CATEGORY_KEY = {"C","E","V"};
}
