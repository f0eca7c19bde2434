package com.pridavo.auojs.inrt;

import android.app.Application;

import com.pridavo.app.GlobalAppContext;
import com.pridavo.auojs.inrt.autojs.AutoJs;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * The plug-in's hooks class: the host calls onCreate when the app starts, which sets up the app
 * context and the script runtime that AutoJsTool uses.
 */
public class AutoJsAppProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {
        GlobalAppContext.set(application);
        AutoJs.Companion.initInstance(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {
    }
}
