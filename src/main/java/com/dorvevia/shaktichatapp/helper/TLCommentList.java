/*
 * Comment model filled from a JSON object or a Parcel; all six fields are held as Strings and
 * passed between components through Parcelable.
 */
package com.dorvevia.shaktichatapp.helper;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TLCommentList implements Parcelable{
    public String id;
    public String user_id;
    public String content;
    public String user_name;
    public String user_image;
    public String time;

    /**
     * Returns the comment id, which is the value read from the "id" key.
     */
    public String getItemId()
    {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(user_id);
        dest.writeString(content);
        dest.writeString(user_name);
        dest.writeString(user_image);
        dest.writeString(time);

    }
    /**
     * Each of the six keys is required; a missing one throws JSONException before the object
     * exists.
     */
    public TLCommentList(JSONObject jobj) throws JSONException {
        this.id   =   jobj.getString("id");
        this.user_id   =   jobj.getString("user_id");
        this.content   =   jobj.getString("content");
        this.user_name   =   jobj.getString("user_name");
        this.user_image   =   jobj.getString("user_image");
        this.time   =   jobj.getString("time");
    }

    public TLCommentList(Parcel in){
        this.id = in.readString();
        this.user_id = in.readString();
        this.content = in.readString();
        this.user_name  = in.readString();
        this.user_image= in.readString();
        this.time= in.readString();
    }

    /**
     * Lets the framework rebuild TLCommentList instances and arrays from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new TLCommentList(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new TLCommentList[size];
        }
    };




}
