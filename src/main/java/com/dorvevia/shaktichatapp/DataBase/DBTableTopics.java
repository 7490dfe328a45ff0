/*
 * Data holder for one topic: its numeric id and its text.
 */
package com.dorvevia.shaktichatapp.DataBase;

public class DBTableTopics {
    public int id;
    public String topic;
}
