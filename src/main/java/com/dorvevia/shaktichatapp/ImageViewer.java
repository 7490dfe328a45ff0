/*
 * Shows one image full screen in a pan-and-zoom view, taking its location from the "path" extra of
 * the starting Intent. onCreate removes the title bar and sets fullscreen, inflates the layout,
 * then has Glide load the image. Glide scales it down, re-encodes it as JPEG bytes and hands them
 * to a callback. The callback hides the progress bar and decodes the bytes into the
 * SubsamplingScaleImageView. closeActivity only finishes the activity.
 */
package com.dorvevia.shaktichatapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class ImageViewer extends AppCompatActivity
{

    SubsamplingScaleImageView imageView;
    Context   mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();

        // Window features must be requested before setContentView below, or Android throws when
        // content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.image_viewer);

        imageView = (SubsamplingScaleImageView) findViewById(R.id.imageView);
        Intent i = getIntent();
        Bundle b = i.getExtras();
        if(b != null) {
            String pth= b.getString("path");
            if(pth.indexOf("http") >= 0) {
                pth += "/large";
            }
            // With atMost and override, the bitmap never exceeds 2048 px on either side; it is
            // then compressed to JPEG at quality 80 before delivery.
            Glide.with(this)
                    .load(pth)
                    .asBitmap().toBytes( Bitmap.CompressFormat.JPEG, 80 )
                    .atMost()
                    .fitCenter()
                    .override( 2048, 2048 )
                    .into(new  SimpleTarget<byte[]>() {
                        @Override
                        public void onResourceReady(byte[] resource, GlideAnimation<? super byte[]> glideAnimation) {
                            findViewById(R.id.progressBar3).setVisibility(View.GONE);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(resource, 0, resource.length);
                            imageView.setImage(ImageSource.bitmap(bitmap));
                        }
                    } );
        }
    }

    /**
     * Its View parameter matches the signature a layout onClick attribute requires.
     */
    public void closeActivity(View v) {
        finish();
    }
}
