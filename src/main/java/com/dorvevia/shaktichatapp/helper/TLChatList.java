/*
 * Chat message model built from a server JSON object, or rebuilt from a Parcel so it can pass
 * between Android components. writeToParcel and the Parcel constructor must keep the same field
 * order. dateview and bubblearrow are not parcelled; both constructors reset them to false and
 * true.
 */
package com.dorvevia.shaktichatapp.helper;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TLChatList implements Parcelable{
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

    public boolean dateview;
    public boolean bubblearrow;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pk_chat_id);
        dest.writeInt(msg_from);
        dest.writeInt(msg_to);
        dest.writeString(name);
        dest.writeString(msg_type);
        dest.writeString(direction);
        // file_path is written before msg, and the Parcel constructor reads in this same order, so
        // reordering only one side would swap the two values.
        dest.writeString(file_path);
        dest.writeString(msg);
        dest.writeString(status);
        dest.writeString(msg_timestamp);
    }

    /**
     * JSON keys differ from field names: "id", "type" and "timestamp" fill pk_chat_id, msg_type
     * and msg_timestamp; any missing key throws JSONException.
     */
    public TLChatList(JSONObject jobj) throws JSONException {
        dateview = false;
        bubblearrow = true;
        this.pk_chat_id   =   jobj.getInt("id");
        this.msg_from   =   jobj.getInt("msg_from");
        this.msg_to   =   jobj.getInt("msg_to");
        this.name   =   jobj.getString("name");
        this.msg_type   =   jobj.getString("type");
        this.direction   =   jobj.getString("direction");
        this.file_path   =   jobj.getString("file_path");
        this.msg   =   jobj.getString("msg");
        this.status   =   jobj.getString("status");
        this.msg_timestamp   =   jobj.getString("timestamp");
    }

    public TLChatList(Parcel in){
        dateview = false;
        bubblearrow = true;
        this.pk_chat_id = in.readInt();
        this.msg_from = in.readInt();
        this.msg_to = in.readInt();
        this.name  = in.readString();
        this.msg_type= in.readString();
        this.direction= in.readString();
        this.file_path= in.readString();
        this.msg= in.readString();
        this.status= in.readString();
        this.msg_timestamp= in.readString();
    }

    /**
     * Raw Creator that the framework uses to unparcel single objects and to allocate typed arrays.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new TLChatList(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new TLChatList[size];
        }
    };




}
