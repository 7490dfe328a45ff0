/*
 * Lets an activity obtain a video file path, either from a camera recording or from a gallery
 * pick. getVideo stores the activity and callback, then shows a chooser dialog or launches an
 * intent directly, each tagged with a request code. This class is not an activity, so the host
 * must pass its onActivityResult arguments to this object's onActivityResult after getVideo has
 * run. That method turns the returned content URI into a filesystem path and calls processFinish.
 * A cancelled pick produces no callback at all.
 */
package com.dorvevia.shaktichatapp.helper;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvevia.shaktichatapp.R;

public class VideoCaptureOnly {
    private static final int CROP_FROM_CAMERA = 92;
    /**
     * Request codes that mark which intent produced a result; the camera and file paths are
     * handled the same way.
     */
    private static final int PICK_FROM_CAMERA = 91;
    private static final int PICK_FROM_FILE = 93;
    private String size_width;
    public TLImagePathCallback delegate = null;
    private byte[] byteArray;
    protected static final int CAMERA_REQUEST = 0;
    protected static final int GALLERY_PICTURE = 1;

    private Uri mImageCaptureUri;
    private AppCompatActivity mContext;
    String datas = "";
    String returnpath = "";
    public AlertDialog dialog;

    /**
     * Depends on mContext and delegate, which getVideo sets; any other request code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final AppCompatActivity activity = mContext;

        // Cancelled or failed results fall through silently, and processFailed is not called.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_CAMERA:
                    mImageCaptureUri = data.getData();
                    returnpath = getRealPathFromURI(mImageCaptureUri);
                    callbackPicture();
                    break;
                case PICK_FROM_FILE:
                    mImageCaptureUri = data.getData();
                    returnpath = getRealPathFromURI(mImageCaptureUri);
                    callbackPicture();
                    break;
            }
        }
    }

    /**
     * Choice 0 shows the camera-or-gallery dialog.
     */
    public void getVideo(AppCompatActivity context, TLImagePathCallback delegate) {
        getVideo(context, 0, delegate);
    }

    public void getVideo(AppCompatActivity context, int selectedChoice, TLImagePathCallback delegate) {
        mContext = context;
        this.delegate = delegate;

        // Select Video Choice
        if (selectedChoice == 0) {
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View v = inflater.inflate(R.layout.cameragallery_selector, null);
            TextView labelPick = (TextView) v.findViewById(R.id.labelPick);
            labelPick.setText("Select Video");

            View camera = v.findViewById(R.id.btnCamera);
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("Clicking", "Camera");

                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                    // The dialog is closed once the intent has been launched, so a second tap
                    // cannot start another request.
                    mContext.startActivityForResult(intent, PICK_FROM_CAMERA);
                    closeDialog();
                }
            });


            LinearLayout gallery = (LinearLayout) v.findViewById(R.id.btnGallery);
            gallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("Clicking", "Gallery");
                    Intent intent =  new Intent(Intent.ACTION_PICK,
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    mContext.startActivityForResult(intent, PICK_FROM_FILE);
                    closeDialog();
                }
            });

            builder.setView(v);
            dialog = builder.create();
            dialog.show();
        }

        // Camera Only
        else if (selectedChoice == 1) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            mContext.startActivityForResult(intent, PICK_FROM_CAMERA);
        }
        // Gallery Only
        else if (selectedChoice == 2) {
                Intent intent = new Intent();
                intent.setType("video/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                mContext.startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
        }
    }

    /**
     * Assumes the dialog exists, which holds only after getVideo was called with choice 0.
     */
    public void closeDialog(){
        dialog.cancel();
        dialog.dismiss();
        Log.i("Dialog", "Dismissed");
    }

    private void callbackPicture() {
        delegate.processFinish(returnpath);
    }

    /**
     * Reads the DATA column of the first row; it returns null when that row or column is missing,
     * and the callback then receives null.
     */
    private String getRealPathFromURI(Uri contentURI) {

        Cursor cursor = mContext.getContentResolver().query(contentURI, null, null, null, null);

        String result = null;

        if (cursor == null) {
            result = contentURI.getPath();
        } else {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            if (cursor.moveToFirst() && idx >= 0) {
                result = cursor.getString(idx);
            }
            cursor.close();
        }
        return result;
    }
}
