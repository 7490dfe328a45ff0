/*
 * Shows the user's name, PERNR, app version and profile picture, and lets the user replace the
 * picture. pickImage offers camera or gallery; each path first checks storage and camera
 * permissions and records in last_request which action to resume after a grant. The camera writes
 * to a temp file whose path and Uri are kept in fields saved across recreation. Either source goes
 * to a square crop, then TLImageCompressor, then saveImage, which uploads the result and, on
 * success, stores and shows the server's image URL.
 */
package com.dorvevia.shaktichatapp;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import appconfig.API;
import appconfig.APP;

import com.bumptech.glide.Glide;
import com.dorvevia.shaktichatapp.helper.TLCallback;
import com.dorvevia.shaktichatapp.helper.TLHTTPCallback;
import com.dorvevia.shaktichatapp.helper.TLHelper;
import com.dorvevia.shaktichatapp.helper.TLImageCompressor;
import com.dorvevia.shaktichatapp.helper.TLStorage;
import com.dorvevia.shaktichatapp.helper.TLUploadRequest;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell which flow a
     * result belongs to.
     */
    private static final int PICK_FROM_CAMERA = 6;
    private static final int PICK_FROM_FILE = 7;
    public static final int REQUEST_ID_WRITE_PERMISSIONS = 2;
    private TLHelper hlp;
    private TLStorage sto;
    /**
     * Path and Uri of the pending camera file. The gallery flow sets both to null, and the crop
     * step deletes the file at the path whenever it is set.
     */
    String mImageCaptureURL;
    Uri mImageCaptureUri;
    public String name;
    public String pernr;
    public AlertDialog dialog;

    /**
     * 0 means nothing pending, 1 camera, 2 gallery; set only when permissions had to be requested.
     */
    int last_request = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        this.sto = new TLStorage(this);
        this.hlp = new TLHelper(this);
        // A camera capture can outlive this instance; the file it writes to comes back here.
        if (savedInstanceState != null) {
            mImageCaptureURL = savedInstanceState.getString("capture_url");
            mImageCaptureUri = savedInstanceState.getParcelable("capture_uri");
        }

        initProfile();
    }

    /**
     * Keeps the capture path and Uri so a recreated activity can still find the camera output in
     * onActivityResult.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("capture_url", mImageCaptureURL);
        outState.putParcelable("capture_uri", mImageCaptureUri);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }




    /**
     * Both permissions must be granted before resuming, even for the gallery path, because
     * captureImageFromGallery asks for the same two; otherwise the permission alert is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_ID_WRITE_PERMISSIONS){
            if (ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Resume the action that asked for the permissions

                if(last_request > 0){
                    if(last_request == 1)
                        captureImageFromCamera();

                    if(last_request == 2)
                        captureImageFromGallery();
                }
            }else{
                this.hlp.showPermissionAlert();
            }

        }
    }




    /**
     * Fills the header from TLStorage: name, sap_id shown as the PERNR, and the stored image URL
     * loaded by Glide.
     */
    public void initProfile(){
        TextView txtName = (TextView)findViewById(R.id.txtName);
        TextView tvVersion = (TextView)findViewById(R.id.tv_version);
        this.name = this.sto.getValueString("name");
        txtName.setText(name);
        tvVersion.setText("Version :" + getAppVersion());

        TextView txtAbout = (TextView)findViewById(R.id.txtPERNR);
        this.pernr = this.sto.getValueString("sap_id");
        txtAbout.setText(this.pernr);

        ImageView userimage = (ImageView)findViewById(R.id.userImage);
        Glide.with(this).load(this.sto.getValueString("image")).dontAnimate().into(userimage);
    }

    /**
     * Returns versionName from the package manager, or an empty string if the lookup throws.
     */
    public String getAppVersion(){
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * dialog is assigned after the listeners are attached, but the buttons can only be tapped once
     * it is shown, so the listeners always find it set.
     */
    public void pickImage(View v){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View vv = LayoutInflater.from(this).inflate(R.layout.cameragallery_selector, null);
        View l1=vv.findViewById(R.id.btnCamera);
        l1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Clicking","Camera");
                dialog.cancel();
                captureImageFromCamera();
                dialog.cancel();
                dialog.dismiss();

            }
        });
        LinearLayout l2=(LinearLayout)vv.findViewById(R.id.btnGallery);
        l2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Clicking","Gallery");
                dialog.cancel();
                captureImageFromGallery();
                dialog.cancel();
                dialog.dismiss();
            }
        });

        builder.setView(vv);

        dialog=builder.create();
        dialog.show();

    }

    /*
     ***** Capturing Image from Camera/Gallery **
     */

    public void captureImageFromCamera(){
        // Either requests the missing permissions and returns, or prepares an output file and
        // launches the camera; the result arrives in onActivityResult under PICK_FROM_CAMERA.
        int permissionWriteStorage = ContextCompat.checkSelfPermission(ProfileActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int permissionCamera = ContextCompat.checkSelfPermission(ProfileActivity.this,
                Manifest.permission.CAMERA);


        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            last_request = 1;
            ActivityCompat.requestPermissions(ProfileActivity.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_ID_WRITE_PERMISSIONS);

        }else{


            final File folder = new File(Environment.getExternalStorageDirectory()+ File.separator + APP.FOLDER_NAME);
            if (!folder.exists())
                folder.mkdirs();

            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);



            // The camera writes into the APP.FOLDER_NAME folder under external storage, which is
            // created here if it is missing.
            File dir = new File( Environment.getExternalStorageDirectory().getPath(), APP.FOLDER_NAME);
            if (!dir.exists())
                dir.mkdirs();

            // Above API 22 the output Uri comes from FileProvider with the app's provider
            // authority, so the camera app gets a content Uri; older versions pass a file Uri.
            if(Build.VERSION.SDK_INT>22){
                Log.i("Virsion","Marsh");

                // The name is temp_ followed by the current time in milliseconds, giving each
                // capture its own file.
                mImageCaptureURL = dir.getAbsolutePath() + "/temp_" + System.currentTimeMillis() + ".jpg";

                mImageCaptureUri = FileProvider.getUriForFile(ProfileActivity.this, "com.dorvevia.shaktichatapp.provider",new File(mImageCaptureURL));

                intent.putExtra(MediaStore.EXTRA_OUTPUT,mImageCaptureUri);
                intent.putExtra("return-data", false);

            }else{

                mImageCaptureURL = dir.getAbsolutePath() + "/temp_" + System.currentTimeMillis() + ".jpg";

                mImageCaptureUri = Uri.fromFile(new File(mImageCaptureURL));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                intent.putExtra("return-data", true);



            }

            // If no app handles the capture intent, the exception is only logged and the user sees
            // nothing.
            try {
                startActivityForResult(intent, PICK_FROM_CAMERA);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same permission check as the camera path, CAMERA included; once both are granted it opens
     * the image picker under PICK_FROM_FILE.
     */
    public void captureImageFromGallery(){

        int permissionWriteStorage = ContextCompat.checkSelfPermission(ProfileActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int permissionCamera = ContextCompat.checkSelfPermission(ProfileActivity.this,
                Manifest.permission.CAMERA);


        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            last_request = 2;
            ActivityCompat.requestPermissions(ProfileActivity.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_ID_WRITE_PERMISSIONS);

        }else {


            try {
                // With the capture fields cleared, the crop step finds no temp path and so never
                // deletes a picked gallery image.
                mImageCaptureURL = null;
                mImageCaptureUri = null;
                Intent i = new Intent(
                        Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(i, PICK_FROM_FILE);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Handles three results in turn: camera capture, gallery pick and crop. The first two start
     * the cropper, whose result comes back here under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_FROM_CAMERA && resultCode == Activity.RESULT_OK) {

            Log.i("Image Capture Url",mImageCaptureURL+"--");
            // The result intent is not read for the camera; the file's existence at the saved path
            // decides whether the capture worked.
            File f = new File(mImageCaptureURL);
            if (f.exists()) {


                // Cropping is fixed to a 1:1 aspect ratio with guidelines on, so the profile
                // picture comes out square.
                CropImage.activity(mImageCaptureUri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(1, 1)
                        .start(this);
            } else {
                this.hlp.showToast("Unable to capture Image");
            }
        }

        if (requestCode == PICK_FROM_FILE && resultCode == Activity.RESULT_OK) {

            // The picked image's Uri is taken from the result intent and cropped directly; no temp
            // file is involved.
            mImageCaptureUri = data.getData();


            if (mImageCaptureUri != null) {

                CropImage.activity(mImageCaptureUri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(1, 1)
                        .start(this);


            } else {
                this.hlp.showToast("Unable to access Image");
            }
        }

        // The temp camera file is deleted on every crop outcome, including cancel and error.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (mImageCaptureURL != null) {
                File f = new File(mImageCaptureURL);
                f.delete();
            }
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                Uri resultUri = result.getUri();

                this.hlp.showLoader("Please wait...");

                TLImageCompressor asyncTask2 = new TLImageCompressor(ProfileActivity.this, new TLCallback() {
                    @Override
                    public void processFinish(String output) {
                        hlp.hideLoader();

                        saveImage(output);

                        Log.i("Path is", output);
                    }
                });
                // Passes the cropped Uri with "500" and "500" as string arguments, then uploads
                // the path that TLImageCompressor returns.
                asyncTask2.execute(resultUri.toString(), "500", "500");



            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error only shows a toast.
                Exception error = result.getError();
                this.hlp.showToast("Unable to access Image");
            }
        }
    }

    /**
     * Uploads the file at image to UPDATE_PROFILE_IMG along with sap_id. On status "1" it stores
     * the returned image URL and reloads it into the view. On failure it shows the no-connection
     * notice, and a JSON error is only logged.
     */
    public void saveImage(String image){
        TLUploadRequest requestUpload = new TLUploadRequest(API.UPDATE_PROFILE_IMG, image, this.sto.getValueString("sap_id"), new TLHTTPCallback() {
            @Override
            public void processFinish(String response) {

                Log.i("Upload Res", response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    if(jObj.getString("status").equalsIgnoreCase("1")){
                        JSONObject jObjData = jObj.getJSONObject("data");
                        sto.setValueString("image", jObjData.getString("image"));
                        ImageView userimage = (ImageView)findViewById(R.id.userImage);
                        Glide.with(ProfileActivity.this).load(jObjData.getString("image")).dontAnimate().into(userimage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void processFailed(int responseCode, String output) {
                Log.i("Response Failed", Integer.toString(responseCode)+" - "+output);
                hlp.noConnection();
            }
        });
        requestUpload.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
