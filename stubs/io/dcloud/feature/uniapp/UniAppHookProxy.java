// Stand-in for the uni-app host SDK (no registry serves it): only what this module uses.
package io.dcloud.feature.uniapp;

import android.app.Application;

/** A plug-in's hooks class: the host calls it when the app's main or a sub process is created. */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
