/*
 * Data holder for one row of the files table, which can write itself back through DBHelper.
 */
package com.dorvevia.shaktichatapp.DataBase;

import android.content.ContentValues;
import android.content.Context;

public class DBTableFiles {

    public int id;
    public int chat_id;
    public String filepath_local;
    public String filepath_server;
    public String extra;
    public int upload_status = 0;

    /**
     * Puts chat_id (as a string), both file paths and upload_status into the files row whose id
     * equals this.id. The extra field is not part of this update.
     */
    public void update(Context ctx) {
        DBHelper db = new DBHelper(ctx);

        ContentValues valuesfile = new ContentValues();
        valuesfile.put("chat_id", this.chat_id + "");
        valuesfile.put("filepath_local", this.filepath_local);
        valuesfile.put("filepath_server", this.filepath_server);
        valuesfile.put("upload_status", this.upload_status);
        db.update("files", valuesfile, "id=" + this.id);
    }
}
