/*
 * Keeps the app's local SQLite store of contacts, group members, groups, chat messages, file
 * records and topics, and downloads chat attachments into a folder on external storage. The
 * framework calls onCreate to build the five tables on first open, and calls onUpgrade when
 * DATABASE_VERSION rises; onUpgrade applies its version steps and then reruns onCreate, whose IF
 * NOT EXISTS clauses let it run again without harm. Bulk insert methods take JSON arrays from the
 * server, skip entries that are already stored or already seen, and write each batch inside one
 * transaction. Select methods run SQL, copy each cursor row into a record object and return a
 * list, which is empty when nothing matches. Most query and write methods open the database
 * themselves and close it before returning, so callers never hold a connection between calls.
 */
package com.dorvevia.shaktichatapp.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import appconfig.API;
import appconfig.APP;

import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclassing SQLiteOpenHelper gives lazy opening: the database file is created or upgraded on the
 * first getReadableDatabase or getWritableDatabase call, not in the constructor.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Only getCounts logs under this tag; the other log calls use literal tags.
     */
    private static final String TAG = DBHelper.class.getSimpleName();

    // Database Info
    private static final String DATABASE_NAME = "dorvevia";

    // Database Version
    private static final int DATABASE_VERSION = 4;

    // Context
    public Context mContext;


    /**
     * Created once per helper in the constructor, so every download started through the same
     * helper instance is queued on this one manager.
     */
    private ThinDownloadManager downloadManager;

    public DBHelper(Context context) {
        // A null cursor factory means the default cursor is used. Raising DATABASE_VERSION is what
        // makes the framework call onUpgrade with the old and new numbers.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        downloadManager = new ThinDownloadManager();
    }

    // Called when the database is created for the FIRST time.
    // If a database already exists on disk with the same DATABASE_NAME, this method will NOT be called.
    @Override
    public void onCreate(SQLiteDatabase db) {
        // con_type separates the two kinds of row that insertUsers writes: 0 for a direct contact
        // keyed by pernr, and 1 for a group member that also carries groupNo and group_id.
        // msg_count is stored, but selectUsersWithCount computes its own count from the chat table
        // instead of reading it.
        String user_table = "CREATE TABLE IF NOT EXISTS " + "users" +
                " (" +
                "id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "con_type" + " INTEGER," +
                "groupNo" + " TEXT," +
                "group_id" + " TEXT," +
                "pk_user_id" + " TEXT," +
                "pernr" + " TEXT," +
                "telnr" + " TEXT," +
                "name" + " TEXT," +
                "image" + " TEXT," +
                "type_title" + " TEXT," +
                "xmpp_id" + " TEXT," +
                "last_seen_status" + " TEXT," +
                "last_msg_status" + " TEXT," +
                "msg_count" + " INTEGER" +
                ")";
        // Because of IF NOT EXISTS, rerunning onCreate from onUpgrade or dropAllTables only
        // creates tables that are missing.
        db.execSQL(user_table);

        // Groups
        String group_table = "CREATE TABLE IF NOT EXISTS " + "groups" +
                " (" +
                "id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "groupNo" + " TEXT," +
                "group_id" + " TEXT," +
                "groupName" + " TEXT," +
                "group_type" + " TEXT" +
                ")";
        db.execSQL(group_table);


        // Chat
        String chat_table = "CREATE TABLE IF NOT EXISTS " + "chat" +
                " (" +
                "id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "pk_chat_id" + " INTEGER," +
                "msg_from" + " TEXT," +
                "msg_to" + " TEXT," +
                "name" + " TEXT," +
                "xmpp_user" + " TEXT," +
                "msg_type" + " TEXT," +
                "direction" + " TEXT," +
                "file_path" + " TEXT," +
                "file_name" + " TEXT," +
                "msg" + " TEXT," +
                "status" + " TEXT," +
                "msg_timestamp" + " TEXT," +
                "delivery_type" + " TEXT," +
                "group_id" + " TEXT," +
                "group_name" + " TEXT," +
                "extra" + " TEXT," +
                "topic_id" + " TEXT," +
                "topic" + " TEXT," +

                // To track reply
                "reply_id" + " INTEGER" +
                ")";
        db.execSQL(chat_table);

        // Files table
        String fileTable = "CREATE TABLE IF NOT EXISTS " + "files"+
                " (" +
                "id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "chat_id" + " INTEGER," +
                "filepath_local" + " TEXT," +
                "filepath_server" + " TEXT," +
                "upload_status" + " INT," +
                "extra" + " TEXT"+
                ")";
        db.execSQL(fileTable);


        // Topics table
        String topicTable = "CREATE TABLE IF NOT EXISTS " + "topics" +
                " (" +
                "id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "topic_id" + " INTEGER ," +
                "topic" + " TEXT"+

                ")";
        db.execSQL(topicTable);
    }


    /**
     * Builds the lookup indexes on chat. onCreate does not call this, so it must be called on its
     * own after the tables exist. IF NOT EXISTS makes repeated calls harmless, and the database is
     * closed at the end.
     */
    public void createIndex(){

        SQLiteDatabase db = getWritableDatabase();
        Log.e("INDEX","CREATED");

        // The pk_chat_id index serves the duplicate lookup in insertChats. The indexes on
        // msg_from, direction, status, delivery_type and group_id serve the unread-count
        // subqueries and filters.
        String chat_i1 = "CREATE INDEX IF NOT EXISTS pk_chat_id ON chat (pk_chat_id)";
        db.execSQL(chat_i1);

        String chat_i2 = "CREATE INDEX IF NOT EXISTS msg_from ON chat (msg_from)";
        db.execSQL(chat_i2);

        String chat_i3 = "CREATE INDEX IF NOT EXISTS msg_to ON chat (msg_to)";
        db.execSQL(chat_i3);

        String chat_i4 = "CREATE INDEX IF NOT EXISTS direction ON chat (direction)";
        db.execSQL(chat_i4);

        String chat_i5 = "CREATE INDEX IF NOT EXISTS status ON chat (status)";
        db.execSQL(chat_i5);

        String chat_i6 = "CREATE INDEX IF NOT EXISTS group_id ON chat (group_id)";
        db.execSQL(chat_i6);

        String chat_i7 = "CREATE INDEX IF NOT EXISTS delivery_type ON chat (delivery_type)";
        db.execSQL(chat_i7);

        db.close();
    }


    /**
     * Returns Unix time in whole seconds as a string. Integer division drops the milliseconds: a
     * getTime() of 12345678 ms gives 12345 and so "12345".
     */
    public String getDateTime(){
        long time = new Date().getTime()/1000;
        return Long.toString(time);
    }

    // Drops every table and recreates the schema.
    public void dropAllTables(){

        // The same handle is used to drop and then recreate the tables, so the schema exists again
        // before the handle is closed.
        SQLiteDatabase db = getWritableDatabase();

        List<String> tables = new ArrayList<>();
        tables.add("users");
        tables.add("groups");
        tables.add("chat");
        tables.add("files");
        tables.add("topics");

        // Dropping a table in SQLite also drops its indexes, so createIndex has to be called again
        // after this method if the chat indexes are needed.
        for( String table : tables) {
            String dropQuery = "DROP TABLE IF EXISTS " + table;
            db.execSQL(dropQuery);
        }

        // onCreate recreates all five tables empty. Any rows stored before the call are gone.
        onCreate(db);
        db.close();
    }

    // Called when the database needs to be upgraded.
    // This method will only be called if a database already exists on disk with the same DATABASE_NAME,
    // but the DATABASE_VERSION is different than the version of the database that exists on disk.

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         // The version steps add up: a version-2 database runs this block and the next one, while
         // a version-3 database runs only the ALTER.
         if (oldVersion < 3) {
            // Simplest case to remove the old table and create the new table but there is a loss in user data.
            db.execSQL("DROP TABLE IF EXISTS chats");
             // files is dropped here, and onCreate at the end recreates it with the current
             // columns.
             db.execSQL("DROP TABLE IF EXISTS files");
        }
        if (oldVersion < 4) {
            // DEFAULT 0 gives every existing message a reply_id of 0, which is the same value
            // selectChats reads into the record for rows that have no reply.
            db.execSQL("ALTER TABLE chat ADD COLUMN " + "reply_id" + " INTEGER DEFAULT 0");
        }

        // Recreates any table dropped above. Tables that still exist are left alone because of IF
        // NOT EXISTS.
        onCreate(db);
    }

    /**
     * Removes every row but keeps the table and its indexes. The table name is concatenated into
     * the statement, so it must be one of the schema's table names. For the AUTOINCREMENT tables
     * SQLite keeps the last id in sqlite_sequence, so new rows continue numbering after the
     * deleted ones.
     */
    public void blankTable(String table){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM "+table);
        db.close();
    }


    /**
     * Returns the new row id, or -1 when insertOrThrow throws, for example on an unknown column.
     * In that case the transaction ends without being marked successful and nothing is written.
     */
    public long insert(String table,ContentValues values){
        long Id = -1;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Id = db.insertOrThrow(table, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
        db.close();
        return Id;
    }

    /**
     * condition is a raw WHERE clause with no bound arguments, and a null condition updates every
     * row. The return value is the number of rows changed, so 0 means nothing matched.
     */
    public long update(String table, ContentValues values, String condition){
        Log.e("UPDATE SQL",table+"-"+condition);
        SQLiteDatabase db = getWritableDatabase();
        long x =  db.update(table, values, condition, null);
        db.close();
        return x;

    }
    /**
     * Like update, condition is a raw WHERE clause, and null deletes every row. Nothing is
     * returned and exceptions are caught, so the caller cannot tell how many rows were removed or
     * whether the delete failed.
     */
    public void delete(String table, String condition){
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(table, condition, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
        db.close();
    }
    
    // To get the User Details
     public ArrayList<DBTableUsers> selectUsers(String sql) {
        ArrayList<DBTableUsers> data = new ArrayList<DBTableUsers>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            // On an empty result moveToFirst returns false, so an empty list is returned.
            if (cursor.moveToFirst()) {
                do {
                    DBTableUsers newRecord = new DBTableUsers();
                    newRecord.id = cursor.getInt(cursor.getColumnIndex("id"));
                    newRecord.pernr = cursor.getString(cursor.getColumnIndex("pernr"));
                    newRecord.telnr = cursor.getString(cursor.getColumnIndex("telnr"));
                    newRecord.image = cursor.getString(cursor.getColumnIndex("image"));
                    newRecord.name = cursor.getString(cursor.getColumnIndex("name"));
                    newRecord.type_title = cursor.getString(cursor.getColumnIndex("type_title"));
                    newRecord.xmpp_id = cursor.getString(cursor.getColumnIndex("xmpp_id"));
                    newRecord.last_seen_status = cursor.getString(cursor.getColumnIndex("last_seen_status"));
                    newRecord.last_msg_status = cursor.getString(cursor.getColumnIndex("last_msg_status"));
                    newRecord.msg_count = cursor.getInt(cursor.getColumnIndex("msg_count"));
                    newRecord.con_type = cursor.getInt(cursor.getColumnIndex("con_type"));
                    newRecord.pk_user_id = cursor.getString(cursor.getColumnIndex("pk_user_id"));
                    data.add(newRecord);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed in finally so it is released even when a row fails to map. The
            // database itself is closed after the block.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        db.close();
        return data;
    }

    /**
     * Lists direct contacts (con_type 0) with their unread count and ordering, for a conversation
     * list.
     */
    public ArrayList<DBTableUsers> selectUsersWithCount() {
        ArrayList<DBTableUsers> data = new ArrayList<DBTableUsers>();
        // cnt counts incoming direct ('I') messages from the contact whose status is not 'S'. The
        // column named msg_timestamp here is the highest local chat id exchanged with the contact
        // in either direction, not a time. Example: A has 2 unread; B has 0 unread and a last id
        // of 50; C has 0 unread and a last id of 10. The order is A, B, C. Contacts with no
        // messages get NULL, which SQLite sorts last in DESC order.
        String sql = "SELECT users.*,(SELECT COUNT(*) FROM chat WHERE chat.delivery_type='I' AND chat.msg_from=users.pernr AND chat.status != 'S' AND chat.direction='in') AS cnt,(SELECT MAX(chat.id) FROM chat WHERE chat.delivery_type='I' AND (chat.msg_from=users.pernr OR chat.msg_to=users.pernr)) AS msg_timestamp FROM users WHERE con_type=0 ORDER BY cnt DESC,msg_timestamp DESC";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    DBTableUsers newRecord = new DBTableUsers();
                    newRecord.id = cursor.getInt(cursor.getColumnIndex("id"));
                    newRecord.pernr = cursor.getString(cursor.getColumnIndex("pernr"));
                    newRecord.telnr = cursor.getString(cursor.getColumnIndex("telnr"));
                    newRecord.image = cursor.getString(cursor.getColumnIndex("image"));
                    newRecord.name = cursor.getString(cursor.getColumnIndex("name"));
                    newRecord.type_title = cursor.getString(cursor.getColumnIndex("type_title"));
                    newRecord.xmpp_id = cursor.getString(cursor.getColumnIndex("xmpp_id"));
                    newRecord.last_seen_status = cursor.getString(cursor.getColumnIndex("last_seen_status"));
                    newRecord.last_msg_status = cursor.getString(cursor.getColumnIndex("last_msg_status"));
                    // msg_count comes from the computed cnt, not from the stored users.msg_count
                    // column.
                    newRecord.msg_count = cursor.getInt(cursor.getColumnIndex("cnt"));
                    // The string stored here is the largest chat id from the subquery. It orders
                    // conversations and is not a time.
                    newRecord.msg_timestamp = cursor.getString(cursor.getColumnIndex("msg_timestamp"));
                    newRecord.con_type = cursor.getInt(cursor.getColumnIndex("con_type"));
                    newRecord.pk_user_id = cursor.getString(cursor.getColumnIndex("pk_user_id"));

                    data.add(newRecord);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        db.close();
        return data;
    }


    /**
     * The SQL must return every chat column read below, usually through SELECT * on chat. id is
     * read as a long and pk_chat_id as an int.
     */
    public ArrayList<DBTableChats> selectChats(String sql) {
        ArrayList<DBTableChats> data = new ArrayList<DBTableChats>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    DBTableChats newRecord = new DBTableChats();
                    newRecord.id = cursor.getLong(cursor.getColumnIndex("id"));
                    newRecord.pk_chat_id = cursor.getInt(cursor.getColumnIndex("pk_chat_id"));
                    newRecord.msg_from = cursor.getString(cursor.getColumnIndex("msg_from"));
                    newRecord.msg_to = cursor.getString(cursor.getColumnIndex("msg_to"));
                    newRecord.name = cursor.getString(cursor.getColumnIndex("name"));
                    newRecord.xmpp_user = cursor.getString(cursor.getColumnIndex("xmpp_user"));
                    newRecord.msg_type = cursor.getString(cursor.getColumnIndex("msg_type"));
                    newRecord.direction = cursor.getString(cursor.getColumnIndex("direction"));
                    newRecord.file_path = cursor.getString(cursor.getColumnIndex("file_path"));
                    newRecord.file_name = cursor.getString(cursor.getColumnIndex("file_name"));
                    newRecord.msg = cursor.getString(cursor.getColumnIndex("msg"));
                    newRecord.status = cursor.getString(cursor.getColumnIndex("status"));
                    newRecord.msg_timestamp = cursor.getString(cursor.getColumnIndex("msg_timestamp"));
                    newRecord.delivery_type = cursor.getString(cursor.getColumnIndex("delivery_type"));
                    newRecord.group_id = cursor.getString(cursor.getColumnIndex("group_id"));
                    newRecord.group_name = cursor.getString(cursor.getColumnIndex("group_name"));
                    newRecord.extra = cursor.getString(cursor.getColumnIndex("extra"));
                    newRecord.topic_id = cursor.getString(cursor.getColumnIndex("topic_id"));
                    newRecord.topic = cursor.getString(cursor.getColumnIndex("topic"));
                    // reply_id is 0 for rows that got the column's default in onUpgrade.
                    newRecord.reply_id = cursor.getInt(cursor.getColumnIndex("reply_id"));

                    data.add(newRecord);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        db.close();
        return data;
    }


    /**
     * Builds "SELECT count(*) ... WHERE condition" by concatenation, so condition must be a
     * non-empty, valid expression. count(*) always yields exactly one row, so the loop runs once
     * and 0 is returned only when nothing matches or the read fails.
     */
    public int getCounts(String table, String condition){
        int cnt = 0;
        String sql = "SELECT count(*) AS cnt FROM "+table+" WHERE "+condition;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    cnt = cursor.getInt(cursor.getColumnIndex("cnt"));

                } while (cursor.moveToNext());
            }
        }
        catch(Exception e){
            Log.d(TAG, "Error while trying to get posts from database");
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        db.close();
        return cnt;

    }


    // Insert API
    public boolean insertChats(JSONArray jsonArray,String check_user_id,String delivery_type,String group_id) throws JSONException {
        Log.e("INSERT","CHAT DATA");
        String table = "chat";
        SQLiteDatabase db = getWritableDatabase();
        // Existence checks run through dbr while inserts go through db inside the transaction.
        // Both are closed at the end.
        SQLiteDatabase dbr = getReadableDatabase();

        boolean user_found = false;

        db.beginTransaction();
        try{
            int data_len = jsonArray.length();

            for( int i = 0 ; i < data_len ; i++) {
                ContentValues values = new ContentValues();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                boolean available = false;
                // The server id ("id") is compared with pk_chat_id. If the id is already stored,
                // the entry is skipped, so fetching the same page twice does not duplicate
                // messages and does not set user_found for them.
                Cursor cursor = dbr.rawQuery("SELECT * FROM chat WHERE pk_chat_id= ?", new String[]{jsonObject.getString("id")});
                try {
                    if (cursor.moveToFirst()) {
                        // Any returned row is enough to mark the entry as present; the loop only
                        // sets the flag.
                        do {
                            available = true;
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                if(!available) {
                    // Each field is read with getString, which throws JSONException when the key
                    // is absent. That exception jumps to the catch, so every listed key is
                    // required on every entry that is not a duplicate.
                    values.put("pk_chat_id", jsonObject.getString("id"));
                    values.put("msg_from", jsonObject.getString("msg_from"));
                    values.put("msg_to", jsonObject.getString("msg_to"));
                    values.put("name", jsonObject.getString("name"));
                    values.put("xmpp_user", jsonObject.getString("xmpp_user"));
                    // The JSON names differ from some column names: "type" goes to msg_type,
                    // "file" to file_path and "timestamp" to msg_timestamp.
                    values.put("msg_type", jsonObject.getString("type"));
                    values.put("direction", jsonObject.getString("direction"));
                    values.put("file_path", jsonObject.getString("file"));
                    values.put("file_name", jsonObject.getString("file_name"));
                    values.put("msg", jsonObject.getString("msg"));
                    values.put("status", jsonObject.getString("status"));
                    values.put("msg_timestamp", jsonObject.getString("timestamp"));
                    values.put("delivery_type", jsonObject.getString("delivery_type"));
                    values.put("group_id", jsonObject.getString("group_id"));
                    values.put("group_name", jsonObject.getString("group_name"));
                    values.put("extra", jsonObject.getString("extra"));
                    values.put("topic_id", jsonObject.getString("topic_id"));
                    values.put("topic", jsonObject.getString("topic"));
                    values.put("reply_id", jsonObject.getString("reply_id"));


                    // Example: delivery_type "I" and check_user_id "1001", with an entry whose
                    // delivery_type is "i" and msg_from is "1001", sets user_found, because
                    // equalsIgnoreCase matches both.
                    if(delivery_type.equalsIgnoreCase("I") && jsonObject.getString("delivery_type").equalsIgnoreCase("I") && check_user_id.equalsIgnoreCase(jsonObject.getString("msg_from"))){
                        user_found = true;
                    }

                    // Group case: the caller's type and the entry's type must both be "G", and the
                    // entry's group_id must match the group_id argument.
                    if(delivery_type.equalsIgnoreCase("G") && jsonObject.getString("delivery_type").equalsIgnoreCase("G") && group_id.equalsIgnoreCase(jsonObject.getString("group_id"))){
                        user_found = true;
                    }

                    // insertOrThrow makes a failing row abort the batch instead of being skipped
                    // quietly.
                    db.insertOrThrow(table, null, values);
                }
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            // The batch was rolled back, so nothing of it is stored.
            user_found = false;
        } finally {
            // Without the successful mark from above, endTransaction rolls back every row inserted
            // in this batch.
            db.endTransaction();
        }
        dbr.close();
        db.close();
        return user_found;
    }


    /**
     * Replaces nothing and checks nothing against stored rows. Duplicates are filtered only within
     * this array, using keys that start empty on every call. Example: entries {pernr 7}, {pernr 7}
     * and {groupNo 3, pernr 7} store the first contact, skip the second, and store a group member
     * under the key "3_7". Returns true only when the whole batch commits.
     */
    public boolean insertUsers(JSONArray jsonArray) throws JSONException {
        String table = "users";
        SQLiteDatabase db = getWritableDatabase();

        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> ids_group = new ArrayList<String>();
        boolean saved = false;

        db.beginTransaction();

        try{

            int data_len = jsonArray.length();

            for( int i = 0 ; i < data_len ; i++) {

                ContentValues values = new ContentValues();
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // gid stays empty for direct contacts and is only used in the group-member branch.
                String gid = "";
                if(jsonObject.has("groupNo")){
                    gid = jsonObject.getString("groupNo")+"_"+jsonObject.getString("pernr");
                }

                boolean allow_insert = false;
                if(jsonObject.has("groupNo") && !in_array(ids_group, gid)){
                    allow_insert = true;
                }
                else if(!jsonObject.has("groupNo") && !in_array(ids, jsonObject.getString("pernr"))){
                    allow_insert = true;
                }
                if(allow_insert) {
                    // pernr and xmpp_id are read with getString and so are required. A missing one
                    // throws and rolls back the batch.
                    values.put("pernr", jsonObject.getString("pernr"));
                    if(jsonObject.has("telnr")){
                        values.put("telnr", jsonObject.getString("telnr"));
                    }
                    // name falls back to "ename". If neither key exists, getString throws and the
                    // batch is rolled back.
                    if(jsonObject.has("name")){
                        values.put("name", jsonObject.getString("name"));
                    }
                    else{
                        values.put("name", jsonObject.getString("ename"));
                    }
                    // Optional fields get an empty string instead of NULL, so readers see "" for
                    // type_title, image and pk_user_id when the server omits them.
                    if(jsonObject.has("btrtlTxt")){
                        values.put("type_title", jsonObject.getString("btrtlTxt"));
                    }
                    else {
                        values.put("type_title", "");
                    }
                    values.put("xmpp_id", jsonObject.getString("xmpp_id"));

                    if(jsonObject.has("group_id")){
                        values.put("group_id", jsonObject.getString("group_id"));
                    }

                    // con_type 1 marks a group member and 0 a direct contact. The other methods
                    // filter users on this value.
                    if(jsonObject.has("groupNo")){
                        values.put("groupNo", jsonObject.getString("groupNo"));
                        values.put("con_type", 1);
                    }
                    else{
                        values.put("con_type", 0);
                    }

                    if(jsonObject.has("pic")){
                        values.put("image", jsonObject.getString("pic"));
                    }
                    else{
                        values.put("image", "");
                    }

                    if(jsonObject.has("pk_user_id")){
                        values.put("pk_user_id", jsonObject.getString("pk_user_id"));
                    }
                    else{
                        values.put("pk_user_id", "");
                    }



                    db.insertOrThrow(table, null, values);
                    // Keys are recorded only after the insert succeeds, so a later duplicate in
                    // the array is skipped only when the first copy was stored.
                    if (jsonObject.has("groupNo")) {
                        ids_group.add(gid);
                    } else {
                        ids.add(jsonObject.getString("pernr"));
                    }
                }
            }
            db.setTransactionSuccessful();
            saved = true;

        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }

        db.close();
        return saved;

    }


    /**
     * Inserts groups whose group_id is not already in the table. ids is not extended during the
     * loop, so entries are checked only against rows stored before the call. The method returns
     * true in every case, including a rolled-back batch.
     */
    public boolean insertGroups(JSONArray jsonArray) throws JSONException {
        String table = "groups";
        // getGroupIDS opens and closes the database itself, so it runs before the writable handle
        // below is taken.
        ArrayList<String> ids = getGroupIDS();

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try{

            int data_len = jsonArray.length();

            for( int i = 0 ; i < data_len ; i++) {

                ContentValues values = new ContentValues();
                JSONObject jsonObject = jsonArray.getJSONObject(i);


                // Any failing getString or insert throws, and the whole batch is rolled back.
                if(!in_array(ids, jsonObject.getString("group_id"))) {
                    values.put("groupNo", jsonObject.getString("groupNo"));
                    values.put("groupName", jsonObject.getString("groupName"));
                    values.put("group_id", jsonObject.getString("group_id"));
                    values.put("group_type", jsonObject.getString("group_type"));
                    db.insertOrThrow(table, null, values);
                }
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }

        db.close();
        return true;

    }


    /**
     * Counts unread incoming messages from one sender for one delivery type. user_id is
     * concatenated inside quotes, so 42 becomes the text '42' and is compared with the TEXT column
     * msg_from; type is bound as a parameter. Example: (42, "I") counts direct messages from "42"
     * with direction 'in' and status other than 'S'.
     */
    public int getUnreadCount(int user_id,String type) {
        SQLiteDatabase db = getReadableDatabase();
        int cnt = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) as cnt FROM chat WHERE msg_from='"+user_id+"' AND status != 'S' AND delivery_type=? AND direction='in'", new String[]{String.valueOf(type)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    cnt = cursor.getInt(cursor.getColumnIndex("cnt"));


                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        db.close();
        return cnt;
    }


    /**
     * Same unread rule as getUnreadCount, summed over every sender, group and delivery type.
     */
    public int getUnreadCountAll() {
        SQLiteDatabase db = getReadableDatabase();
        int cnt = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) as cnt FROM chat WHERE status != 'S' AND direction='in'", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    cnt = cursor.getInt(cursor.getColumnIndex("cnt"));


                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        db.close();
        return cnt;
    }


    /**
     * Returns pernr for direct contacts only (con_type 0), in whatever order SQLite returns them.
     */
    public ArrayList<String> getUsersSAPIDS(){
        ArrayList<String> data = new ArrayList<String>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT pernr FROM users WHERE con_type=0", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    data.add(  cursor.getString(cursor.getColumnIndex("pernr")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        db.close();
        return data;
    }

    /**
     * Builds each key as groupNo + "_" + pernr, the same format insertUsers uses for gid, so the
     * two can be compared directly. Example: groupNo "3" and pernr "7" give "3_7".
     */
    public ArrayList<String> getUsersSAPIDS_Groups(){
        ArrayList<String> data = new ArrayList<String>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT groupNo, pernr FROM users WHERE con_type=1", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    data.add(  cursor.getString(cursor.getColumnIndex("groupNo"))+"_"+cursor.getString(cursor.getColumnIndex("pernr")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        db.close();
        return data;
    }


    /**
     * Returns every stored group_id, whatever the group_type. insertGroups uses it to skip known
     * groups.
     */
    public ArrayList<String> getGroupIDS(){
        ArrayList<String> data = new ArrayList<String>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT group_id FROM groups", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    data.add(  cursor.getString(cursor.getColumnIndex("group_id")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        db.close();
        return data;
    }

    /**
     * Linear scan using case-sensitive equals, stopping at the first match. An empty list returns
     * false, and a null needle never matches because equals(null) is false.
     */
    public static boolean in_array(ArrayList<String> haystack, String needle) {
        boolean found = false;
        for (int i = 0; i < haystack.size(); i++) {

            if ((haystack.get(i).toString()).equals(needle)) {
                found = true;
                break;
            }
        }

        return found ;
    }


    /**
     * Lists groups of type 'G', with cnt as the unread incoming group messages and mid as the
     * newest local chat id for the group. Groups with unread messages come first, then the most
     * recent. mid is used only for ordering and is not copied into the record.
     */
    public ArrayList<DBTableGroups> getGroups(){
        ArrayList<DBTableGroups> data = new ArrayList<DBTableGroups>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT groups.*,(SELECT COUNT(*) FROM chat WHERE chat.delivery_type='G' AND chat.group_id=groups.group_id AND chat.status != 'S' AND chat.direction='in') AS cnt,(SELECT MAX(chat.id) FROM chat WHERE chat.delivery_type='G' AND (chat.group_id=groups.group_id)) AS mid FROM groups WHERE group_type='G' ORDER BY cnt DESC,mid DESC", null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    DBTableGroups newRecord = new DBTableGroups();
                    newRecord.id = cursor.getInt(cursor.getColumnIndex("id"));
                    newRecord.group_id = cursor.getString(cursor.getColumnIndex("group_id"));
                    newRecord.groupNo = cursor.getString(cursor.getColumnIndex("groupNo"));
                    newRecord.groupName = cursor.getString(cursor.getColumnIndex("groupName"));
                    newRecord.msg_count = cursor.getInt(cursor.getColumnIndex("cnt"));
                    newRecord.group_type = cursor.getString(cursor.getColumnIndex("group_type"));
                    data.add(newRecord);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        db.close();
        return  data;
    }

    /**
     * Runs the same query as getGroups but copies each group into a DBTableUsers record, with
     * groupName in name, so the result has the same record type that selectUsers returns.
     */
    public ArrayList<DBTableUsers> getGroupsShare(){
        ArrayList<DBTableUsers> data = new ArrayList<DBTableUsers>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT groups.*,(SELECT COUNT(*) FROM chat WHERE chat.delivery_type='G' AND chat.group_id=groups.group_id AND chat.status != 'S' AND chat.direction='in') AS cnt,(SELECT MAX(chat.id) FROM chat WHERE chat.delivery_type='G' AND (chat.group_id=groups.group_id)) AS mid FROM groups WHERE group_type='G' ORDER BY cnt DESC,mid DESC", null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    DBTableUsers newRecord = new DBTableUsers();
                    newRecord.id = cursor.getInt(cursor.getColumnIndex("id"));
                    newRecord.group_id = cursor.getString(cursor.getColumnIndex("group_id"));
                    newRecord.groupNo = cursor.getString(cursor.getColumnIndex("groupNo"));
                    newRecord.name = cursor.getString(cursor.getColumnIndex("groupName"));
                    newRecord.msg_count = cursor.getInt(cursor.getColumnIndex("cnt"));
                    newRecord.group_type = cursor.getString(cursor.getColumnIndex("group_type"));
                    data.add(newRecord);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        db.close();
        return  data;
    }

    /**
     * Same counts and ordering as getGroups, restricted to rows whose group_type is 'T'.
     */
    public ArrayList<DBTableGroups> getTopics(){
        ArrayList<DBTableGroups> data = new ArrayList<DBTableGroups>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT groups.*,(SELECT COUNT(*) FROM chat WHERE chat.delivery_type='G' AND chat.group_id=groups.group_id AND chat.status != 'S' AND chat.direction='in') AS cnt,(SELECT MAX(chat.id) FROM chat WHERE chat.delivery_type='G' AND (chat.group_id=groups.group_id)) AS mid FROM groups  WHERE group_type='T'  ORDER BY cnt DESC,mid DESC", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    DBTableGroups newRecord = new DBTableGroups();
                    newRecord.id = cursor.getInt(cursor.getColumnIndex("id"));
                    newRecord.group_id = cursor.getString(cursor.getColumnIndex("group_id"));
                    newRecord.groupNo = cursor.getString(cursor.getColumnIndex("groupNo"));
                    newRecord.groupName = cursor.getString(cursor.getColumnIndex("groupName"));
                    newRecord.msg_count = cursor.getInt(cursor.getColumnIndex("cnt"));
                    newRecord.group_type = cursor.getString(cursor.getColumnIndex("group_type"));
                    data.add(newRecord);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        db.close();
        return  data;
    }



    /**
     * Returns the names of group members stored for group_id, joined with ", ". Example: "Asha"
     * and "Ravi" give "Asha, Ravi". It returns an empty string when the group has no stored
     * members.
     */
    public String getGroupFriends(String group_id){
        ArrayList<String> data = new ArrayList<String>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT name FROM users WHERE con_type=1 AND group_id=?", new String[]{String.valueOf(group_id)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    data.add(  cursor.getString(cursor.getColumnIndex("name")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        db.close();
        return  TextUtils.join(", ", data);
    }


    /**
     * The query must return all six files columns read below, usually through SELECT * on files.
     */
    public ArrayList<DBTableFiles> getFiles(String query) {
        ArrayList<DBTableFiles> data = new ArrayList<DBTableFiles>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    DBTableFiles newRecord = new DBTableFiles();
                    newRecord.id = cursor.getInt(cursor.getColumnIndex("id"));
                    newRecord.chat_id = cursor.getInt(cursor.getColumnIndex("chat_id"));
                    newRecord.filepath_local = cursor.getString(cursor.getColumnIndex("filepath_local"));
                    newRecord.filepath_server = cursor.getString(cursor.getColumnIndex("filepath_server"));
                    newRecord.upload_status = cursor.getInt(cursor.getColumnIndex("upload_status"));
                    newRecord.extra = cursor.getString(cursor.getColumnIndex("extra"));
                    data.add(newRecord);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        db.close();
        return data;
    }


    /**
     * Runs any single statement that returns no rows. Exceptions from execSQL are not caught here
     * and reach the caller.
     */
    public void execSQL(String sql){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    /**
     * Downloads an attachment into APP.FOLDER_NAME on external storage, unless that file already
     * exists. The name is rejected when it resolves outside the folder, for example "../x".
     */
    public void downloadFile(String name,String filepath){
        File folder = new File(Environment.getExternalStorageDirectory() + java.io.File.separator + APP.FOLDER_NAME);
        String destination = Environment.getExternalStorageDirectory() + java.io.File.separator + APP.FOLDER_NAME + File.separator + name;
        File f = new File(destination);
        // The check runs before anything else, so a rejected name causes no file check and no
        // request.
        if(!isInsideFolder(folder, f)) {
            return;
        }
        // An existing file of the same name counts as already downloaded, and nothing is fetched.
        if(!f.exists()) {
            String fileurl = API.URL_DOWNLOAD_FILE + filepath;
            String fileextention = getExtention(name);
            // This is the same path as destination, built a second time.
            String destinationurl = Environment.getExternalStorageDirectory() + java.io.File.separator + APP.FOLDER_NAME + File.separator + name;
            // Images are fetched in their large variant
            if (fileextention.equalsIgnoreCase("JPEG") || fileextention.equalsIgnoreCase("JPG") || fileextention.equalsIgnoreCase("PNG") || fileextention.equalsIgnoreCase("GIF")) {
                // Example: name "photo.JPG" with filepath "abc" requests API.URL_DOWNLOAD_FILE +
                // "abc/large". A name such as "notes.pdf" requests the plain URL.
                fileurl = fileurl + "/large";
            }
            downloadFileDownloader(destinationurl, fileurl);
        }
    }

    /**
     * Returns the text after the last dot. "a.tar.gz" gives "gz", and a name without a dot gives
     * the whole name, because lastIndexOf returns -1 and the substring starts at 0.
     */
    public String getExtention(String filename) {
        return filename.substring(filename.lastIndexOf(".") + 1);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Adding the separator
     * stops a sibling such as "AppX/f" from matching the folder "App", and makes the folder itself
     * fail. An IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Queues an asynchronous download and returns at once. The destination is a plain file path
     * parsed as a Uri. The default retry policy and high priority apply.
     */
    public void downloadFileDownloader(String detination,String url){
        Log.e("DOWNLOAD BACKGROUND",url);
        Uri downloadUri = Uri.parse(url);
        Uri destinationUri = Uri.parse(detination);
        Log.e("DESTINATION URI BG","URI:"+destinationUri.toString());
        Log.e("DESTINATION PATH BG","URI:"+destinationUri.getPath());
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .addCustomHeader("Auth-Token", "YourTokenApiKey")
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
                .setStatusListener(new DownloadStatusListenerV1() {
                    // All three listener callbacks are empty, so completion, failure and progress
                    // are not reported to anything in this class.
                    @Override
                    public void onDownloadComplete(DownloadRequest downloadRequest) {
                    }

                    @Override
                    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode,
                                                 String errorMessage) {
                    }

                    @Override
                    public void onProgress(DownloadRequest downloadRequest, long totalBytes,
                                           long downloadedBytes, int progress) {
                    }
                });

        downloadManager.add(downloadRequest);
    }



    /**
     * The query must return topic_id and topic. The record's id is the server topic_id, not the
     * local row id.
     */
    public ArrayList<DBTableTopics> selectTopics(String sql) {
        ArrayList<DBTableTopics> data = new ArrayList<DBTableTopics>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    DBTableTopics newRecord = new DBTableTopics();
                    newRecord.id = cursor.getInt(cursor.getColumnIndex("topic_id"));
                    newRecord.topic = cursor.getString(cursor.getColumnIndex("topic"));

                    data.add(newRecord);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        db.close();
        return data;
    }



    /**
     * Appends every entry without checking for existing topics, so calling it twice stores each
     * topic twice. "id" and "topic" are required on each entry, a missing one rolls back the
     * batch, and the method returns true in every case.
     */
    public boolean insertTopics(JSONArray jsonArray) throws JSONException {
        String table = "topics";
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();

        try{

            int data_len = jsonArray.length();

            for( int i = 0 ; i < data_len ; i++) {

                ContentValues values = new ContentValues();
                JSONObject jsonObject = jsonArray.getJSONObject(i);


                        values.put("topic_id", jsonObject.getString("id"));
                        values.put("topic", jsonObject.getString("topic"));
                        db.insertOrThrow(table, null, values);
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }

        db.close();
        return true;

    }



    // Close the database connection.
    public void destroy(){
        // If no connection is open, getReadableDatabase opens one first, and that connection is
        // then closed.
        SQLiteDatabase db = getReadableDatabase();
        if(db.isOpen()) {
            db.close();
        }
    }

}
