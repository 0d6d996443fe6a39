// Stand-in for Weex's callback into script.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    default void invokeAndKeepAlive(Object data) { invoke(data); }
}
