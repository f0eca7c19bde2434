package com.pridavo.auojs.inrt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.pridavo.auojs.inrt.autojs.AutoJs;
import com.pridavo.autojs.accessibility.ScriptAccessibilityService;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * Plays the uni-app host under Robolectric: starts the plug-in as the app starts, makes a page
 * and the AutoJsTool module on it, and calls the module's @JSMethods on the main thread.
 */
public class UniHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final Activity activity;
    public AutoJsTool tool = new AutoJsTool();
    private ServiceController<ScriptAccessibilityService> mAccessibilityService;

    public UniHost() throws Exception {
        new AutoJsAppProxy().onCreate(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tool.mWXSDKInstance = new WXSDKInstance(activity);
    }

    /** Another page of the same app, with a module of its own; calls then go to that module. */
    public void openPage() {
        tool = new AutoJsTool();
        tool.mWXSDKInstance = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** As the system does once the user enabled it. */
    public void startAccessibilityService() {
        mAccessibilityService = Robolectric.buildService(ScriptAccessibilityService.class).create();
    }

    /** The user who set up the device: accessibility on, overlay and storage granted. */
    public void setUpDevice() {
        startAccessibilityService();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Calls the method with its argument, if it takes one, and waits for its reply with a bound.
     * Returns null for a method that takes no callback or gave no reply in that time.
     */
    public JSONObject call(String name, JSONObject arg) throws Exception {
        final JSONObject[] reply = new JSONObject[1];
        JSCallback callback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                reply[0] = (JSONObject) data;
            }
        };
        for (Method m : AutoJsTool.class.getMethods()) {
            if (!m.getName().equals(name) || !m.isAnnotationPresent(JSMethod.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i] == JSCallback.class ? callback : arg;
            }
            m.invoke(tool, args);
            if (types.length > 0 && types[types.length - 1] == JSCallback.class) {
                waitUntil(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return reply[0] != null;
                    }
                }, 10000);
            }
            return reply[0];
        }
        throw new NoSuchMethodException(name);
    }

    /** Keeps the main looper running until the condition holds or the time is up. */
    public boolean waitUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }

    public void close() {
        tool.destroy();
        AutoJs.Companion.getInstance().getScriptEngineService().stopAll();
        if (mAccessibilityService != null) mAccessibilityService.destroy();
    }
}
