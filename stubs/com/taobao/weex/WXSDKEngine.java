// Stand-in for the Weex host, which no registry serves: it renders nothing, runs no script.
package com.taobao.weex;

import java.util.*;

public class WXSDKEngine {
    public static final Map<String, Class<? extends DestroyableModule>> modules = new HashMap<>();

    public static void registerModule(String name, Class<? extends DestroyableModule> type) { modules.put(name, type); }

    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
