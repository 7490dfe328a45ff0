/*
 * Holds one notification parsed from a JSON object, with every field kept as a String.
 */
package com.dorvevia.shaktichatapp.helper;

import org.json.JSONException;
import org.json.JSONObject;

public class CANotificationList
{
    public String id;
    public String rfid;
    public String notiType;
    public String noti_title;
    public String noti_desc;
    public String is_read;
    public String time_abow;

    /**
     * Each key must be present; a missing one makes getString throw JSONException, so no partial
     * object is built.
     */
    public CANotificationList(JSONObject jobj) throws JSONException
    {
        this.id=jobj.getString("pk_notification_id");
        this.rfid=jobj.getString("fk_ref_id");
        this.notiType=jobj.getString("noti_type");
        this.noti_title=jobj.getString("title");
        this.noti_desc=jobj.getString("msg");
        this.is_read=jobj.getString("is_read");
        this.time_abow=jobj.getString("created");

    }

}
