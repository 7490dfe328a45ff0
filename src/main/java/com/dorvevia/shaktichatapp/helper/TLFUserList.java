/*
 * User entry holding id, name, image and email as Strings, built from a JSON object or restored
 * from a Parcel for passing between components.
 */
package com.dorvevia.shaktichatapp.helper;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TLFUserList implements Parcelable{
    public String user_id;
    public String user_name;
    public String user_image;
    public String user_email;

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
    }
    /**
     * Every key must exist in jobj, or getString throws JSONException and no object is created.
     */
    public TLFUserList(JSONObject jobj) throws JSONException {
        this.user_id   =   jobj.getString("user_id");
        this.user_name   =   jobj.getString("user_name");
        this.user_image   =   jobj.getString("user_image");
        this.user_email   =   jobj.getString("user_email");
    }

    public TLFUserList(Parcel in){
        this.user_id = in.readString();
        this.user_name = in.readString();
        this.user_image = in.readString();
        this.user_email  = in.readString();
    }

    /**
     * Framework hook for unparcelling single users and for sizing typed arrays.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new TLFUserList(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new TLFUserList[size];
        }
    };




}
