package com.pridavo.app;

import android.content.Context;

/**
 * The application's context, set once when the app starts.
 */
public class GlobalAppContext {

    private static Context sContext;

    public static void set(Context context) {
        sContext = context;
    }

    public static Context get() {
        return sContext;
    }
}
