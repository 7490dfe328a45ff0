/*
 * Relays a finished contact fetch to the friend list screen: a response hides the loader and goes
 * to updateFriendList2 for upload, while a failure only clears sync_status and logs the code.
 */
package com.dorvevia.shaktichatapp;

import android.util.Log;

import com.dorvevia.shaktichatapp.helper.TLHTTPCallback;

class ContactsFetchCallback implements TLHTTPCallback {
    final FriendListActivity owner;

    ContactsFetchCallback(FriendListActivity friendListActivity) {
        this.owner = friendListActivity;
    }

    public void processFinish(String response) {
        Log.e("Response", response);
        this.owner.hlp.hideLoader();
        this.owner.updateFriendList2(response);
    }

    public void processFailed(int responseCode, String output) {
        this.owner.sync_status = false;
        Log.i("Response Failed", Integer.toString(responseCode) + " - " + output);
    }
}
