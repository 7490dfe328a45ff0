/*
 * Receives a picked media file path, or an error code.
 */
package com.dorvevia.shaktichatapp.helper;

public interface TLImagePathCallback {
    void processFinish(String result);
    void processFailed(int error);
}
