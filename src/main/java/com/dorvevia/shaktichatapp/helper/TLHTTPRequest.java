/*
 * Sends one HTTP request off the main thread and reports the outcome to a TLHTTPCallback.
 * doInBackground picks the path from isGetRequest. A GET runs synchronously on the worker thread,
 * and its body or null is handed to onPostExecute, which calls the callback. A POST is only queued
 * with Volley through MyApplication, so the callback is invoked from Volley's listeners and the
 * task's own result is ignored. The static isUnknownHostException flag is shared by all instances
 * and reflects the latest GET.
 */
package com.dorvevia.shaktichatapp.helper;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.dorvevia.shaktichatapp.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class TLHTTPRequest extends AsyncTask<String,Void,String> {
    public HashMap<String, String> postDataParams;
    /**
     * Static, so any instance's GET overwrites it: true after an unresolvable host, false after a
     * body is read, and unchanged on a 401 or other failures.
     */
    public static boolean isUnknownHostException = false;

    public String requestURL = "";

    public TLHTTPCallback delegate = null;

    public int res_code = 0;

    /**
     * False unless the four-argument constructor passes true, so the three-argument constructor
     * always yields a POST.
     */
    boolean isGetRequest = false;

    /**
     * Written by the worker thread and read in onPostExecute; it stays 0 if the GET fails before a
     * status code is received.
     */
    int serverResponseCode;

    private String response = "";

    /**
     * A POST request; the map must be non-null because performPostCall reads its key set before
     * sending.
     */
    public TLHTTPRequest(String url, HashMap<String, String> postDataPar,TLHTTPCallback delegate) {
        this.delegate = delegate;
        this.postDataParams = postDataPar;
        this.requestURL = url;
    }

    public TLHTTPRequest(String url, HashMap<String, String> postDataPar, boolean isGetRequest,TLHTTPCallback delegate) {
        this.delegate = delegate;
        this.postDataParams = postDataPar;
        this.requestURL = url;
        this.isGetRequest = isGetRequest;
    }

    @Override
    protected String doInBackground(String... strings) {
        String res = "";

        if(isGetRequest) {
           res = doGetAndExecute(requestURL);
        }else {
            res = performPostCall(requestURL, postDataParams);
        }

        return res;
    }

    @Override
    protected void onPostExecute(String res){
        // Only the GET path returns its body here; a POST reports through Volley's listeners.
        if (isGetRequest) {
            // Null means doGetAndExecute hit an exception, so the last status code (or 0) is
            // reported with a null message. The 401 JSON string is non-null and goes to
            // processFinish.
            if (res == null) {
                delegate.processFailed(serverResponseCode, res);
            } else {
                delegate.processFinish(res);
            }
        }
    }

    /**
     * Returns "" at once: the request is only enqueued, and the outcome arrives later through the
     * two listeners below, not through onPostExecute.
     */
    public String  performPostCall(String requestURL, final HashMap<String, String> postDataParams) {

        // A 180000 ms socket timeout (three minutes) per attempt.
        int MY_SOCKET_TIMEOUT_MS= 180000;

        Log.i("HTTP Request URL",requestURL);
        Log.i("postDataParams>>", postDataParams.keySet().toString());

        StringRequest strReq = new StringRequest(Request.Method.POST,
                requestURL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                delegate.processFinish(response);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("TLHTTPRequest", "Error: " + error.getMessage());
                // No networkResponse means no HTTP reply, such as a timeout or no connection, and
                // it is reported as code 0.
                int err_code = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                String content = error.getMessage();
                delegate.processFailed(err_code,content);
            }
        }) {

            // Volley form-encodes this map as the POST body.
            @Override
            protected Map<String, String> getParams() {
                return postDataParams;
            }
        };

        // Default retry count and backoff multiplier, with the longer timeout above.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        strReq.setRetryPolicy(policy);

        Random rn = new Random();
        // nextInt(61) gives 0..60, so the ID is 20..80; for example 37 yields the tag "37_Reqest".
        int request_ID =  20 + rn.nextInt(80-20+1);

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(strReq, request_ID+"_Reqest");

        return "";
    }


    /**
     * Joins entries as URL-encoded key=value pairs separated by "&", in HashMap iteration order;
     * {"q": "a b"} becomes "q=a+b".
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        Log.i("param: ", params.keySet().toString());
        return result.toString();
    }


    public String doGetAndExecute(String actionEndPoint) {
        StringBuilder stringBuilder = new StringBuilder();

        String paramStr = "";

        Log.i(getClass().getName(), "httpGet serviceUrl22 : " + actionEndPoint);
        Log.i(getClass().getName(), "httpGet paramStr 22: " + paramStr);

        BufferedReader bufferedReader = null;
        HttpURLConnection connection = null;
        try {
            URL url;

            try {
                url = new URL(actionEndPoint + "?" + paramStr);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                // Only a five-minute read timeout is set; connecting uses the platform default.
                connection.setReadTimeout(300000);
                connection.connect();

                // Saved in the field so onPostExecute can pass it to processFailed if reading the
                // body throws.
                serverResponseCode = connection.getResponseCode();

                String serverResponseMessage = connection.getResponseMessage();
                Log.i(getClass().getName(), "HTTP Response is : " + serverResponseMessage + ": " + serverResponseCode);

                // A 401 is not treated as a failure: it is returned as a JSON body with a
                // token_expired error so processFinish receives it.
                if (serverResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return "{\"error\": \"token_expired\"}";
                }

                // HttpURLConnection throws here for other status codes of 400 and above, which the
                // generic catch turns into null.
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    // Each line gets a "\n", so the result always ends with a newline when the
                    // body is non-empty.
                    stringBuilder.append(line + "\n");
                }
                response = stringBuilder.toString();

                isUnknownHostException = false;

            } catch (UnknownHostException e) {
                isUnknownHostException = true;
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } finally {

            // Runs on every return path, including the early null and 401 returns, so the reader
            // and the connection are always released.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        Log.i(getClass().getName(), "response : " + response);

        return response;
    }

}
