// Stand-in for Weex's page: prints the global events that script would get.
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) { this.context = context; }

    public Context getContext() { return context; }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) { System.out.println(eventName + " " + params); }
}
