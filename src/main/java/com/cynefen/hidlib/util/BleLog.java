/*
 * Forwards a debug message to android.util.Log under the given tag.
 */
package com.cynefen.hidlib.util;

import android.util.Log;

// 调试日志
public class BleLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
