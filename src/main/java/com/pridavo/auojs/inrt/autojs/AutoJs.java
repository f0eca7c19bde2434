package com.pridavo.auojs.inrt.autojs;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.pridavo.autojs.accessibility.ScriptAccessibilityService;
import com.pridavo.autojs.console.GlobalConsole;
import com.pridavo.autojs.engine.ScriptEngineService;

/**
 * The app's script runtime: the engine service, the global console and the accessibility checks.
 * Made once when the app starts, reached as AutoJs.Companion.getInstance().
 */
public class AutoJs {

    public static final Companion Companion = new Companion();

    private final Application mApplication;
    private final GlobalConsole mGlobalConsole = new GlobalConsole();
    private final ScriptEngineService mScriptEngineService;

    private AutoJs(Application application) {
        mApplication = application;
        mScriptEngineService = new ScriptEngineService(application, mGlobalConsole);
    }

    public ScriptEngineService getScriptEngineService() {
        return mScriptEngineService;
    }

    public GlobalConsole getGlobalConsole() {
        return mGlobalConsole;
    }

    public void ensureAccessibilityServiceEnabled() {
        if (!ScriptAccessibilityService.isRunning()) {
            throw new IllegalStateException("无障碍服务未开启");
        }
    }

    /**
     * When the service is not running, opens the system accessibility settings and waits a few
     * seconds for the user to enable it.
     */
    public void waitForAccessibilityServiceEnabled() throws InterruptedException {
        if (ScriptAccessibilityService.isRunning()) return;
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mApplication.startActivity(intent);
        if (!ScriptAccessibilityService.waitForEnabled(3000)) {
            throw new IllegalStateException("已打开无障碍设置，但等待 3 秒后无障碍服务仍未开启");
        }
    }

    public static final class Companion {

        private volatile AutoJs mInstance;

        public AutoJs getInstance() {
            return mInstance;
        }

        public void initInstance(Application application) {
            mInstance = new AutoJs(application);
        }
    }
}
