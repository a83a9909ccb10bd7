/*
 * Callback for request outcomes: one overload carries a result object, the other a percentage.
 */
package com.qihoo360.union.net;

public interface ResponseListener {
    public void onResult(int code, Object obj);
    public void onResult(int code, int percent);
}
