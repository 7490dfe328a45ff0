/*
 * Data holder for one group record; msg_count starts at zero.
 */
package com.dorvevia.shaktichatapp.DataBase;

public class DBTableGroups {
    public  int id;
    public String group_id;
    public String group_type;
    public String groupName;
    public String groupNo;
    public int msg_count= 0;


}
