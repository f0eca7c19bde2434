// Stand-in for the uni-app host SDK (no registry serves it): only what this module uses.
package com.taobao.weex.bridge;

/** Hands a reply back to the page that called a module method. */
public interface JSCallback {
    void invoke(Object data);
}
