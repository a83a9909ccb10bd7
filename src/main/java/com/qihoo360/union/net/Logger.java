/*
 * Wraps android.util.Log for one tag and priority level, checking whether that level is enabled
 * and writing messages at it.
 */
package com.qihoo360.union.net;

import android.util.Log;

class Logger {
    private String tag;
    private int level;

    final boolean isLoggable() {
        return Log.isLoggable(tag, level);
    }
    
    final void log(String msg) {
        Log.println(level, tag, msg);
    }
}
