package com.dorvevia.shaktichatapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorvevia.shaktichatapp.helper.RealPathUtils;

/**
 * Launcher without a layout. A share from another app is stored in AppSession and handed to
 * FriendListShareActivity; otherwise FriendListActivity opens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Intent next;

        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            AppSession appSession = new AppSession(this);
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            // The values not shared are cleared so an older share is not sent again.
            if (stream != null) {
                String path = RealPathUtils.getRealPath(this, stream);
                appSession.setShreText("");
                appSession.setImageUri(stream);
                appSession.setImagePAth(path == null ? "" : path);
            } else {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                appSession.setShreText(text == null ? "" : text);
                appSession.setImageUri(Uri.parse(""));
                appSession.setImagePAth("");
            }
            next = new Intent(this, FriendListShareActivity.class);
        } else {
            next = new Intent(this, FriendListActivity.class);
        }

        startActivity(next);
        finish();
    }
}
