/*
 * Callback reporting either a String result or a failure code with a message.
 */
package com.dorvevia.shaktichatapp.helper;

public interface TLHTTPCallback {
    public void processFinish(String output);
    public void processFailed(int code, String message);
}
