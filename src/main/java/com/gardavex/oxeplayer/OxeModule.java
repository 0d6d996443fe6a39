/*
 * Weex module that lets JavaScript clear the video cache, prefetch the start of videos through a
 * local proxy cache, and control DLNA casting. It keeps no state of its own. Every call is handed
 * to a singleton: `ExoMediaSourceHelper` and `VideoProxyCacheManager` for caching, and
 * `OxDlnaManager` or `DLNADeviceManager` for discovery and playback on a remote device. `initDlna`
 * gives `OxDlnaManager` this module's Weex instance.
 */
package com.gardavex.oxeplayer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.gardavex.oxeplayer.upnp.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.upnp.manager.OxDlnaManager;
import com.jeffmony.videocache.VideoProxyCacheManager;
import com.jeffmony.videocache.listener.IVideoCacheListener;
import com.jeffmony.videocache.model.VideoCacheInfo;
import com.jeffmony.videocache.utils.ProxyCacheUtils;
import com.jeffmony.videocache.utils.StorageUtils;
import com.ox.player.exo.ExoMediaSourceHelper;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;

/**
 * The methods are reached from JavaScript through the `JSMethod` annotation, not from Java
 * callers, so they look unused to the compiler.
 */
@SuppressWarnings("unused")
public class OxeModule extends WXSDKEngine.DestroyableModule {

    @JSMethod
    public void clearCache() {
        // Clears the player helper's cache first, then deletes the proxy cache directory, but only
        // if it exists on disk.
        ExoMediaSourceHelper.getInstance(mWXSDKInstance.getContext()).clearCache();
        File file = StorageUtils.getVideoFileDir(mWXSDKInstance.getContext());
        if (file.exists()) {
            StorageUtils.deleteFile(file);
        }
    }

    @JSMethod
    public void addCacheDatas(JSONArray urls) {
        if (urls != null) {
            for (int i = 0; i < urls.size(); i++) {

                try {
                    // An element that is not an object, or a bad "url" value, throws here. The
                    // catch below skips just that element, and the loop goes on with the rest.
                    String url = urls.getJSONObject(i).getString("url");
                    if (url != null && url.startsWith("http")) {

                        // Starts the proxy fetch for this URL. The listener added below is tied to
                        // the same URL string.
                        VideoProxyCacheManager.getInstance().startRequestVideoInfo(url);
                        // This is set again for every valid URL, so after the loop the MD5 of the
                        // last valid URL is the one that remains.
                        VideoProxyCacheManager.getInstance().setPlayingUrlMd5(ProxyCacheUtils.computeMD5(url));
                        VideoProxyCacheManager.getInstance().addCacheListener(url, new IVideoCacheListener() {

                            @Override
                            public void onCacheStart(VideoCacheInfo videoCacheInfo) {
                            }

                            @Override
                            public void onCacheProgress(VideoCacheInfo videoCacheInfo) {
                                // Prefetch only the first 1 MB of each video
                                if (videoCacheInfo.getCachedSize() > 1024 * 1024) {
                                    VideoProxyCacheManager.getInstance().pauseCacheTask(videoCacheInfo.getVideoUrl());
                                }
                            }

                            @Override
                            public void onCacheFinished(VideoCacheInfo videoCacheInfo) {
                            }

                            @Override
                            public void onCacheForbidden(VideoCacheInfo videoCacheInfo) {
                            }

                            @Override
                            public void onCacheError(VideoCacheInfo videoCacheInfo, int errCode) {
                            }
                        });


                    }
                } catch (JSONException | ClassCastException e) {

                }

            }
        }
    }


    /**
     * Runs on the UI thread and stores this module's Weex instance in the shared DLNA manager.
     */
    @JSMethod(uiThread = true)
    public void initDlna() {
        OxDlnaManager.getInstance().setmWXSDKInstance(this.mWXSDKInstance);
    }

    @JSMethod
    public void startSearch(JSCallback callback) {
        // Passes the JavaScript callback on unchanged; `OxDlnaManager` decides when to invoke it.
        OxDlnaManager.getInstance().startSearch(callback);
    }

    @JSMethod
    public void stopSearch() {
        DLNADeviceManager.getInstance().stopDiscovery();
    }

    @JSMethod
    public void startPush(JSONObject object) {
        // The push starts before the receiver is registered.
        OxDlnaManager.getInstance().startPush(object);
        // startPush has registered the receiver already. stopPush reverses this by stopping
        // first, then unregistering.
        OxDlnaManager.getInstance().registerReceiver();
    }

    @JSMethod
    public void stopPush() {

        // Undoes `startPush` in reverse order: stop first, then unregister the receiver.
        OxDlnaManager.getInstance().stopPush();
        OxDlnaManager.getInstance().unregisterReceiver();
    }

    @JSMethod
    public void seek(JSONObject object) {
        // The JSON object is forwarded as is; its fields are read by `OxDlnaManager`.
        OxDlnaManager.getInstance().seek(object);
    }

    @JSMethod
    public void pause() {
        OxDlnaManager.getInstance().pause();
    }

    @JSMethod
    public void resume() {
        OxDlnaManager.getInstance().resume();
    }

    @JSMethod
    public void stop() {
        OxDlnaManager.getInstance().stop();
    }

    @JSMethod
    public void setVolume(JSONObject object) {
        // The JSON object is forwarded as is, like `seek`.
        OxDlnaManager.getInstance().setVolume(object);
    }

    @JSMethod
    public void getVolume(JSCallback callback) {
        OxDlnaManager.getInstance().getVolume(callback);
    }


    @Override
    public void destroy() {

    }

    @JSMethod(uiThread = true)
    public void initConfig() {
    }


    /**
     * Overload of `clearCache` that does the same work and then answers the callback.
     */
    @JSMethod(uiThread = true)
    public void clearCache(JSCallback callback) {
        ExoMediaSourceHelper.getInstance(mWXSDKInstance.getContext()).clearCache();
        File file = StorageUtils.getVideoFileDir(mWXSDKInstance.getContext());
        if (file.exists()) {
            StorageUtils.deleteFile(file);
        }
        // The reply always has code 0 and the text "成功", because the deletion result is never
        // checked.
        JSONObject j = new JSONObject();
        j.put("code", 0);
        j.put("text", "成功");
        callback.invoke(j);
    }

    @JSMethod(uiThread = true)
    public void getCacheUrl(JSONObject j, JSCallback callback) {
    }

    @JSMethod(uiThread = true)
    public void delCacheUrl(JSONObject j, JSCallback callback) {
    }


    @JSMethod(uiThread = true)
    public void hlsStart(JSONObject object, JSCallback callback) {
    }

    @JSMethod(uiThread = true)
    public void hlsPause(JSONObject object, JSCallback callback) {
    }


    @JSMethod(uiThread = true)
    public void isFinish(JSONObject j, JSCallback callback) {
    }


    @JSMethod
    public void startCacheServer() {
    }


    @JSMethod
    public void stopCacheServer() {
    }


    @JSMethod(uiThread = true)
    public void startServer(JSCallback callback) {
    }

    @JSMethod(uiThread = true)
    public void pauseServer(JSCallback callback) {
    }

    @JSMethod(uiThread = true)
    public void stopAllTasks(JSCallback callback) {
    }
}
