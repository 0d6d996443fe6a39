/*
 * On start, registers OxeModule with Weex as "oxeModule" and sets the video cache root to this
 * app's video folder from StorageUtils.
 */
package ank.teacher.com;

import android.app.Application;

import com.gardavex.oxeplayer.OxeModule;
import com.jeffmony.videocache.VideoProxyCacheManager;
import com.jeffmony.videocache.utils.StorageUtils;
import com.taobao.weex.WXSDKEngine;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        WXSDKEngine.registerModule("oxeModule", OxeModule.class);
        VideoProxyCacheManager.getInstance().setCacheRoot(StorageUtils.getVideoFileDir(this));
    }
}
