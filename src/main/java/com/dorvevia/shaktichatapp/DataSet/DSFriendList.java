/*
 * Holds one contact record of six strings that can be built from a JSON object or rebuilt from a
 * Parcel, so it can be passed between Android components. The JSON constructor and the Parcel
 * constructor fill the same fields, and writeToParcel writes them in the same order the Parcel
 * constructor reads them back.
 */
package com.dorvevia.shaktichatapp.DataSet;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class DSFriendList implements Parcelable {

    public String name = "";
    public String telnr = "";
    public String pernr = "";
    public String btrtlTxt = "";
    public String xmpp_id  = "";
    public String xmpp_pass = "";

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * would silently swap values between fields.
     */
    public DSFriendList(Parcel in) {
        name = in.readString();
        telnr = in.readString();
        pernr = in.readString();
        btrtlTxt = in.readString();
        xmpp_id = in.readString();
        xmpp_pass   = in.readString();
    }

    /**
     * getString throws JSONException if any of the six keys is missing, so a partial JSON object
     * yields no instance.
     */
    public DSFriendList(JSONObject jobj) throws JSONException {
        name = jobj.getString("name");
        telnr = jobj.getString("telnr");
        pernr = jobj.getString("pernr");
        btrtlTxt = jobj.getString("btrtlTxt");
        xmpp_id = jobj.getString("xmpp_id");
        xmpp_pass   = jobj.getString("xmpp_pass");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in the Parcel constructor.
        dest.writeString(name);
        dest.writeString(telnr);
        dest.writeString(pernr);
        dest.writeString(btrtlTxt);
        dest.writeString(xmpp_id);
        dest.writeString(xmpp_pass);
    }

    /**
     * Android uses CREATOR to rebuild instances; createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public DSFriendList createFromParcel(Parcel in) {
            return new DSFriendList(in);
        }

        @Override
        public DSFriendList[] newArray(int size) {
            return new DSFriendList[size];
        }
    };
}
