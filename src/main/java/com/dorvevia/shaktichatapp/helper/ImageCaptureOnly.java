/*
 * Obtains one image path for a caller, either by launching the camera into a temporary JPEG in the
 * app folder on external storage or by opening a gallery or content picker. getImage stores the
 * host activity, the target width and the delegate, then starts an activity for result. The same
 * instance must receive onActivityResult, because the temp path and the delegate live in its
 * fields. A camera result is checked for its file and passed on as is, while a picked image goes
 * through TLImageCompressor first; either path reaches delegate.processFinish via performCrop.
 */
package com.dorvevia.shaktichatapp.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import appconfig.APP;

import com.dorvevia.shaktichatapp.R;

import java.io.File;

/**
 * Gets an image path from the camera or a picker and passes it to delegate. The host must forward
 * its onActivityResult here, because requests start from mContext.
 */
public class ImageCaptureOnly
{
    protected static final int GALLERY_PICTURE = 1;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell camera,
     * crop and picker results apart.
     */
    private static final int PICK_FROM_CAMERA = 71;
    private static final int PICK_FROM_FILE = 73;
    private static final int CROP_FROM_CAMERA = 72;
    private Uri mImageCaptureUri;
    public AlertDialog dialog;
    private AppCompatActivity mContext;
    protected static final int CAMERA_REQUEST = 0;
    /**
     * Filled from the "bitmapdata" extra of a crop result and kept only in this field.
     */
    private byte[] byteArray;
    public TLImagePathCallback delegate = null;
    String datas = "";
    private String size_width;
    /**
     * Absolute path of the temp JPEG the camera writes to; it is set before the camera launches
     * and checked when the result returns.
     */
    String mImageCaptureURL = "";
    /**
     * Path handed to delegate.processFinish; performCrop sets it.
     */
    String returnpath = "";

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results return silently, so in that case the delegate gets neither
        // processFinish nor processFailed.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode)
        {
            case PICK_FROM_CAMERA:
                    // The camera writes to mImageCaptureURL instead of returning the image, so
                    // success is judged by the file existing; if it is missing, the user sees a
                    // toast and the delegate is not called.
                    File f = new File(mImageCaptureURL);
                    if (f.exists()) {
                        performCrop(mImageCaptureURL);
                    } else {
                        Toast.makeText(mContext, "Unable to capture Image", Toast.LENGTH_SHORT).show();
                    }
                break;
            case CROP_FROM_CAMERA:
                    // Stores the crop's byte array and reports whatever path returnpath currently
                    // holds.
                    byteArray = data.getByteArrayExtra("bitmapdata");
                    callbackPicture();
                break;
            case PICK_FROM_FILE:
                    // The content URI string, the stored width and "1000" go to TLImageCompressor,
                    // and its output path is then reported through performCrop.
                    datas = data.getDataString();
                    TLImageCompressor asyncTask2 = new TLImageCompressor(mContext, new TLCallback() {
                        @Override
                        public void processFinish(String output) {
                            performCrop(output);
                        }
                    });
                    asyncTask2.execute(datas, size_width, "1000");
                break;
        }
    }

    /**
     * Shortcut for type 0, the camera/gallery chooser dialog.
     */
    public void getImage(AppCompatActivity mContext, String size_w, final TLImagePathCallback asyncResponse){
        getImage(mContext, 0, size_w, asyncResponse);
    }
    /**
     * type 0 shows a camera/gallery dialog, 1 opens the camera directly, 2 opens a content picker;
     * any other value does nothing. delegate must be non-null before a result arrives.
     */
    public void getImage(AppCompatActivity mContext, int type,String size_w, final TLImagePathCallback asyncResponse){
        // Stored before any branch, so that onActivityResult later works with the same activity,
        // width and delegate.
        this.size_width = size_w;
        this.mContext = mContext;
        delegate = asyncResponse;

        if (type == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            View v = LayoutInflater.from(mContext).inflate(R.layout.cameragallery_selector, null);
            View l1 = v.findViewById(R.id.btnCamera);
            l1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Makes sure the app folder exists on external storage, since the camera will
                    // write the temp file there.
                    File folder = new File(Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }

                    final File file = new File(Environment.getExternalStorageDirectory().getPath(), APP.FOLDER_NAME);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    Intent in1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (Build.VERSION.SDK_INT <= 22) {
                        // The name is temp_ plus the current millisecond count, so 12345 gives
                        // <folder>/temp_12345.jpg, and each capture gets a fresh file.
                        mImageCaptureURL = file.getAbsolutePath() + "/temp_" + System.currentTimeMillis() + ".jpg";

                        // Up to API 22, a plain file URI goes to the camera.
                        mImageCaptureUri = Uri.fromFile(new File(mImageCaptureURL));
                        in1.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                        in1.putExtra("return-data", true);
                    } else {
                        // As in type 1: newer versions share the file through FileProvider.
                        mImageCaptureURL = file.getAbsolutePath() + "/temp_" + System.currentTimeMillis() + ".jpg";
                        mImageCaptureUri = FileProvider.getUriForFile(ImageCaptureOnly.this.mContext, "com.dorvevia.shaktichatapp.provider", new File(mImageCaptureURL));
                        in1.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                    }

                    try {
                        // If no app handles the camera intent, the delegate gets processFailed(0);
                        // the dialog closes in either case.
                        ImageCaptureOnly.this.mContext.startActivityForResult(in1, PICK_FROM_CAMERA);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        delegate.processFailed(0);
                    }
                    closeDialog();
                }
            });
            LinearLayout l2 = (LinearLayout) v.findViewById(R.id.btnGallery);
            l2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picks from the external image store; the result comes back under
                    // PICK_FROM_FILE.
                    final Intent in = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    ImageCaptureOnly.this.mContext.startActivityForResult(in, PICK_FROM_FILE);
                    closeDialog();

                }
            });

            builder.setView(v);
            dialog = builder.create();
            dialog.show();
        }
        else if(type == 1){
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            final File file = new File(Environment.getExternalStorageDirectory().getPath(), APP.FOLDER_NAME);
            if (!file.exists()) {
                file.mkdirs();
            }
            Intent in11 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Above API 22 the temp file is shared through FileProvider with the app's provider
            // authority, and no inline data is requested.
            if (Build.VERSION.SDK_INT > 22) {
                Log.i("Virsion", "Marsh");
                mImageCaptureURL = file.getAbsolutePath() + "/temp_" + System.currentTimeMillis() + ".jpg";

                mImageCaptureUri = FileProvider.getUriForFile(mContext, "com.dorvevia.shaktichatapp.provider", new File(mImageCaptureURL));
                in11.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                in11.putExtra("return-data", false);

            }else{
                mImageCaptureURL = file.getAbsolutePath() + "/temp_" + System.currentTimeMillis() + ".jpg";
                mImageCaptureUri = Uri.fromFile(new File(mImageCaptureURL));
                in11.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                in11.putExtra("return-data", true);
            }

            try {
                mContext.startActivityForResult(in11, PICK_FROM_CAMERA);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                delegate.processFailed(0);
            }
        }
        else if(type == 2){
            // Opens a content picker through a chooser; its result takes the same
            // compress-then-report path as the gallery.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            mContext.startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
        }
    }


    /**
     * Works only after a type 0 getImage call has created dialog.
     */
    public void closeDialog()
    {
        dialog.cancel();
        dialog.dismiss();
    }

    /**
     * Does no cropping: it records the path and reports it straight to the delegate, which
     * getImage must already have set.
     */
    private void performCrop(String Imagepath)  {
        returnpath = Imagepath;
        callbackPicture();
    }

    private void callbackPicture() {
        delegate.processFinish(returnpath);
    }

    /**
     * Resolves a content URI to a file path. With no cursor it falls back to the URI's own path;
     * otherwise it reads the DATA column of the first row, and gives null when there is no row or
     * no such column.
     */
    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = mContext.getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            return contentURI.getPath();
        } else {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String result = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : null;
            cursor.close();
            return result;
        }
    }

}
