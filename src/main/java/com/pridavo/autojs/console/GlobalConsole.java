package com.pridavo.autojs.console;

import android.util.Log;

/**
 * The console that every script and the module write to: each line goes to the Android log. A
 * Throwable among the arguments is written with its stack trace.
 */
public class GlobalConsole {

    private static final String TAG = "GlobalConsole";

    public void verbose(Object... data) {
        println(Log.VERBOSE, data);
    }

    public void log(Object... data) {
        println(Log.DEBUG, data);
    }

    public void error(Object... data) {
        println(Log.ERROR, data);
    }

    private void println(int priority, Object... data) {
        StringBuilder sb = new StringBuilder();
        for (Object o : data) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(o instanceof Throwable ? Log.getStackTraceString((Throwable) o) : String.valueOf(o));
        }
        Log.println(priority, TAG, sb.toString());
    }
}
