/*
 * Data holder for one contact or group entry in the users list, carrying identity, group, status
 * and last-message fields.
 */
package com.dorvevia.shaktichatapp.DataBase;

public class DBTableUsers{
    public int id;
    public String pk_user_id;
    public String name;
    public String xmpp_id;
    public String image;
    public String pernr;
    public String group_id;
    public  String group_type;
    public String telnr;
    public String groupNo;
    public String type_title;
    public String last_msg_status;

    public String last_seen_status;

    public String selectStatus;

    public String msg_timestamp="0";
    /**
     * con_type defaults to 0, the value that FriendListActivityOld's query selects.
     */
    public int con_type=0;
    public int msg_count;

}
