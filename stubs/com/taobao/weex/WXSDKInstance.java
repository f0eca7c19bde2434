// Stand-in for the uni-app host SDK (no registry serves it): only what this module uses.
package com.taobao.weex;

import android.content.Context;

/** One page instance of the host, made on the Context it shows in. */
public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
