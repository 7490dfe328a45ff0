/*
 * Friend entry with id, name, image, email and msg_count, all kept as Strings and filled from a
 * JSON object or a Parcel.
 */
package com.dorvevia.shaktichatapp.helper;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TLFriendList implements Parcelable{
    public String user_id;
    public String user_name;
    public String user_image;
    public String user_email;
    public String msg_count;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_id);
        dest.writeString(user_name);
        dest.writeString(user_image);
        dest.writeString(user_email);
        dest.writeString(msg_count);
    }
    /**
     * msg_count is read with getString, so a caller has to parse it to use it as a number; any
     * missing key throws JSONException.
     */
    public TLFriendList(JSONObject jobj) throws JSONException {
        this.user_id   =   jobj.getString("user_id");
        this.user_name   =   jobj.getString("user_name");
        this.user_image   =   jobj.getString("user_image");
        this.user_email   =   jobj.getString("user_email");
        this.msg_count   =   jobj.getString("msg_count");
    }

    public TLFriendList(Parcel in){
        this.user_id = in.readString();
        this.user_name = in.readString();
        this.user_image = in.readString();
        this.user_email  = in.readString();
        this.msg_count = in.readString();
    }

    /**
     * Rebuilds TLFriendList objects and arrays for the framework when unparcelling.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new TLFriendList(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new TLFriendList[size];
        }
    };




}
