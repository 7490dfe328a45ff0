/*
 * Collects app-wide settings: a compile-time log switch, broadcast action names, and folder,
 * preference and domain names; FOLDER_NAME is the external-storage folder whose files logout
 * deletes.
 */
package appconfig;

// This is for APP specific configurations
public class APP {
    public static final boolean LOG_STATUS = false;

    public static final String BROADCAST_ACTION_NOTIFICATION_COUNT = "NCOUNT";
    public static final String BROADCAST_ACTION_NEW_CHAT = "CHATMSG";
    public static String FOLDER_NAME = "shaktiapp";
    public static String PREF_NAME = "shaktiapp";
    public static String DOMAIN = "chatportal.example";

    public static String BROADCAST_PRESENCE = "chat.present";
    public static String BROADCAST_CHAT_COUNT = "chat.count";

}
