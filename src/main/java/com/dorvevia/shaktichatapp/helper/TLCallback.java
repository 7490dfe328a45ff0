/*
 * Single-method callback that receives a String result once an operation finishes.
 */
package com.dorvevia.shaktichatapp.helper;

public interface TLCallback {
    public void processFinish(String output);
}
