package com.dorvevia.shaktichatapp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import appconfig.APP;

/**
 * Keeps the XMPP connection. Every start makes sure the shared MyXMPP instance exists and asks it
 * to connect; connect does nothing when no xmpp_id is stored or when already connected.
 */
public class MyService extends Service {

    /**
     * Set on the first start. Callers check it for null, since startService returns before the
     * service runs.
     */
    public static MyXMPP xmpp;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        xmpp = MyXMPP.getInstance(this, APP.DOMAIN);
        xmpp.connect("MyService");
        return START_STICKY;
    }
}
