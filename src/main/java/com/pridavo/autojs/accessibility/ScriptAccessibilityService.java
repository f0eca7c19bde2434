package com.pridavo.autojs.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service that the user enables for scripts. It counts as running from its
 * creation until it is destroyed.
 */
public class ScriptAccessibilityService extends AccessibilityService {

    private static final Object LOCK = new Object();
    private static ScriptAccessibilityService sInstance;

    public static boolean isRunning() {
        return sInstance != null;
    }

    /**
     * Waits at most timeout milliseconds for the service to run, and tells whether it does.
     */
    public static boolean waitForEnabled(long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (LOCK) {
            while (sInstance == null && System.currentTimeMillis() < end) {
                LOCK.wait(end - System.currentTimeMillis());
            }
            return sInstance != null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            sInstance = this;
            LOCK.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        synchronized (LOCK) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
