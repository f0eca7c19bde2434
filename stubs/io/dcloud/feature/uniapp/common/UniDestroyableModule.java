// Stand-in for the uni-app host SDK (no registry serves it): only what this module uses.
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

/** Base of a module: the host sets mWXSDKInstance after creating it, and calls destroy at the end. */
public abstract class UniDestroyableModule {
    public WXSDKInstance mWXSDKInstance;

    public abstract void destroy();
}
