/*
 * Plain data holder for one chat message row: sender, recipient, text, type, status, file, group
 * and topic details, plus a few flags. The group, topic and extra fields start as empty strings
 * rather than null.
 */
package com.dorvevia.shaktichatapp.DataBase;

public class DBTableChats {
    public Long id;
    public int pk_chat_id;
    public String msg_from;
    public String msg_to;
    public String msg;
    public String msg_timestamp;
    public String msg_type;
    public String xmpp_user;
    public String direction;
    public String status;
    public String name;
    public String delivery_type = "";
    public String group_id = "";
    public String group_name = "";
    public String extra = "";
    public String file_path;
    public String file_name;
    public String topic_id = "";
    public String topic = "";
    public boolean dateview = false;

    public boolean bubblearrow = true;

    public boolean downloading = false;
    public int downloadprogress = 0;

    public int reply_id=0;
}
