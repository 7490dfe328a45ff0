/*
 * Sends a two-part multipart/form-data POST from a background thread: first the sap_id field, then
 * the file's bytes streamed in 8 KB chunks under a guessed MIME type. A 2xx response body is
 * returned and passed to the delegate. Otherwise the error body or the exception message is kept
 * in errorMessage, and onPostExecute reports the failure. The URL, file and sap_id come from the
 * constructor, and execute's arguments are not read.
 */
package com.dorvevia.shaktichatapp.helper;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Posts one file ("image") and the sap_id as multipart form data. The response body goes to
 * processFinish; an HTTP error or an exception goes to processFailed with the response code
 * (0 when there is none) and the message.
 */
public class TLUploadRequest extends AsyncTask<String, Void, String> {

    public String requestURL = "";
    public String filePath = "";
    public String sap_id = "";

    public TLHTTPCallback delegate = null;

    /**
     * Stays 0 when the request fails before a response code is read.
     */
    int serverResponseCode = 0;

    private String errorMessage = "";

    public TLUploadRequest(String url, String filePath, String sap_id, TLHTTPCallback delegate) {
        this.requestURL = url;
        this.filePath = filePath;
        this.sap_id = sap_id;
        this.delegate = delegate;
    }

    @Override
    protected String doInBackground(String... strings) {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The timestamp makes the boundary unlikely to occur inside the file bytes.
        String boundary = "*****" + System.currentTimeMillis() + "*****";

        Log.i("HTTP Upload URL", requestURL);

        HttpURLConnection connection = null;
        try {
            File file = new File(filePath);
            // The MIME type is guessed from the file name's extension only: "IMG_1.jpg" gives
            // image/jpeg, and an unknown extension gives null.
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }

            connection = (HttpURLConnection) new URL(requestURL).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setReadTimeout(300000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"sap_id\"" + lineEnd + lineEnd);
            // Written as UTF-8 bytes because writeBytes keeps only the low byte of each char; the
            // ASCII header lines can use writeBytes.
            dos.write(sap_id.getBytes("UTF-8"));
            dos.writeBytes(lineEnd);

            dos.writeBytes(twoHyphens + boundary + lineEnd);
            // The filename header goes through UTF-8 for the same reason, so non-ASCII names
            // arrive intact.
            dos.write(("Content-Disposition: form-data; name=\"image\"; filename=\"" + file.getName() + "\"" + lineEnd).getBytes("UTF-8"));
            dos.writeBytes("Content-Type: " + mimeType + lineEnd + lineEnd);

            FileInputStream fis = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = fis.read(buffer)) != -1) {
                    dos.write(buffer, 0, read);
                }
            } finally {
                fis.close();
            }

            dos.writeBytes(lineEnd);
            // The closing delimiter is the boundary with "--" on both sides, after the CRLF that
            // ends the file part.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            dos.flush();
            dos.close();

            serverResponseCode = connection.getResponseCode();
            Log.i(getClass().getName(), "HTTP Response is : " + connection.getResponseMessage() + ": " + serverResponseCode);

            boolean ok = serverResponseCode >= 200 && serverResponseCode < 300;
            // Non-2xx codes are read from getErrorStream, which can be null when the server sent
            // no body.
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder stringBuilder = new StringBuilder();
            if (in != null) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine drops line endings, so each line gets "\n" and the returned body
                    // ends with one.
                    stringBuilder.append(line).append("\n");
                }
                bufferedReader.close();
            }

            if (ok) {
                // An empty 2xx body is "" rather than null, so it still reaches processFinish.
                return stringBuilder.toString();
            }
            errorMessage = stringBuilder.toString();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String res) {
        if (res != null) {
            delegate.processFinish(res);
        } else {
            // A null result is the only failure signal; the code is 0 unless the exception came
            // after the status code was read.
            delegate.processFailed(serverResponseCode, errorMessage);
        }
    }
}
