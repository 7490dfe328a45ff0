/*
 * A broadcast receiver that, each time it fires and an active network exists, starts MyService and
 * asks MyService.xmpp to connect. It stores the ConnectivityManager in a static field that
 * isNetworkConnected reads.
 */
package com.dorvevia.shaktichatapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class InternetServiceReceiver extends BroadcastReceiver {
	private static final String TAG = "InternetServiceReceiver";
	public static ConnectivityManager cm ;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive");
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (isNetworkConnected()) {
			context.startService(new Intent(context.getApplicationContext(), MyService.class));
			// xmpp may still be null here; in that case only the service start is requested.
			if(MyService.xmpp != null){
				MyService.xmpp.connect("Internet Available");
			}
			Log.i("Network Available ", "Flag No 1");
		}
	}

	/**
	 * Reads the cm stored by onReceive, so it must not be called before the receiver has fired at
	 * least once.
	 */
	public static boolean isNetworkConnected() {
		return !(null == cm.getActiveNetworkInfo());
	}
}
