/*
 * Runs off the main thread. A bounds-only decode reads the image size, a second decode subsamples
 * by a power of two, and createScaledBitmap trims the rest so the result fits inside the box with
 * its aspect ratio kept. The JPEG is written at quality 80 under a timestamped name, and
 * onPostExecute hands the path to the delegate on the main thread.
 */
package com.dorvevia.shaktichatapp.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import appconfig.APP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Scales an image down to fit maxWidth x maxHeight and writes it as a JPEG into the app folder.
 * execute(imageUriOrPath, maxWidth, maxHeight), all Strings; the new file's path (or "" when the
 * image can't be read) goes to delegate.
 */
public class TLImageCompressor extends AsyncTask<String, Void, String> {

    private Context mContext;
    public TLCallback delegate = null;

    public TLImageCompressor(Context context, TLCallback delegate) {
        this.mContext = context;
        this.delegate = delegate;
    }

    @Override
    protected String doInBackground(String... params) {
        String source = params[0];
        // Both sizes must be decimal integer strings, such as "1024".
        int maxWidth = Integer.parseInt(params[1]);
        int maxHeight = Integer.parseInt(params[2]);

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are
            // allocated.
            decode(source, options);

            // Power-of-two subsampling, as far as the result still covers the target size
            int sample = 1;
            // Example: a 4000x3000 image into 1024x768 gets sample 2, since 2000x1500 still covers
            // the target but 1000x750 would not.
            while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap = decode(source, options);
            if (bitmap == null) {
                return "";
            }

            // The smaller ratio keeps the aspect ratio: the 2000x1500 decode gives min(0.512,
            // 0.512) and becomes 1024x768. An image already inside the box has a ratio of 1 or
            // more and is not enlarged.
            float ratio = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            if (ratio < 1) {
                // Math.max keeps each side at least one pixel for very thin images.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                        Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
                // createScaledBitmap can hand back the same bitmap, which must not be recycled
                // here since it is still used below.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }

            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File out = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(out);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            } finally {
                fos.close();
                // Recycling here frees the pixels whether or not compress succeeded.
                bitmap.recycle();
            }
            return out.getAbsolutePath();
        } catch (IOException e) {
            Log.e("TLImageCompressor", "Unable to compress " + source, e);
            return "";
        }
    }

    /**
     * A plain path or file: URI is read as a file, anything else through the content resolver.
     */
    private Bitmap decode(String source, BitmapFactory.Options options) throws IOException {
        Uri uri = Uri.parse(source);
        InputStream in;
        // A bare path such as "/sdcard/a.jpg" has no scheme and is opened directly as a file.
        if (uri.getScheme() == null) {
            in = new FileInputStream(source);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            in = new FileInputStream(uri.getPath());
        } else {
            in = mContext.getContentResolver().openInputStream(uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // Each decode opens its own stream, since the first pass has consumed the earlier one.
            in.close();
        }
    }

    @Override
    protected void onPostExecute(String path) {
        delegate.processFinish(path);
    }
}
