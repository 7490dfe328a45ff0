/*
 * Plain holder for a chat row, with public fields and no behaviour beyond its defaults.
 */
package com.dorvevia.shaktichatapp.helper;

public class DBTableChats {
    public Long id;
    public int pk_chat_id;
    public int msg_from;
    public int msg_to;
    public String name;
    public String msg_type;
    public String direction;
    public String msg;
    public String file_path;
    public String status;
    public String msg_timestamp;
    public String xmpp_user;

    public boolean dateview;
    public boolean bubblearrow;
    /**
     * A new row starts with no date view and with the bubble arrow shown.
     */
    public DBTableChats(){
        dateview = false;
        bubblearrow = true;
    }

}
