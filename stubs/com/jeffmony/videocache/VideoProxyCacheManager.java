// Replacement for the video proxy cache, which no registry serves: downloads into its folder.
package com.jeffmony.videocache;

import com.jeffmony.videocache.listener.IVideoCacheListener;
import com.jeffmony.videocache.model.VideoCacheInfo;
import com.jeffmony.videocache.utils.ProxyCacheUtils;

import java.io.*;
import java.net.URL;
import java.util.*;
import java.util.concurrent.*;

public class VideoProxyCacheManager {
    private static final VideoProxyCacheManager INSTANCE = new VideoProxyCacheManager();
    private final Map<String, List<IVideoCacheListener>> listeners = new ConcurrentHashMap<>();
    private final Set<String> paused = ConcurrentHashMap.newKeySet();
    private File cacheRoot;

    public static VideoProxyCacheManager getInstance() { return INSTANCE; }

    public void setCacheRoot(File cacheRoot) { this.cacheRoot = cacheRoot; }

    public void setPlayingUrlMd5(String md5) { } // nothing plays here to put first

    public void addCacheListener(String url, IVideoCacheListener listener) {
        listeners.computeIfAbsent(url, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void pauseCacheTask(String url) { paused.add(url); }

    /**
     * Unlike the library, which serves videos through a local proxy and parses M3U8 lists, this
     * stub copies the whole body on a new thread into one file named by the URL's MD5.
     */
    public void startRequestVideoInfo(String url) {
        paused.remove(url);
        List<IVideoCacheListener> listening = listeners.computeIfAbsent(url, k -> new CopyOnWriteArrayList<>());
        new Thread(() -> {
            VideoCacheInfo info = new VideoCacheInfo(url);
            cacheRoot.mkdirs();
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(new File(cacheRoot, ProxyCacheUtils.computeMD5(url)))) {
                listening.forEach(l -> l.onCacheStart(info));
                byte[] buffer = new byte[8192];
                for (int n; !paused.contains(url) && (n = in.read(buffer)) > 0; listening.forEach(l -> l.onCacheProgress(info))) {
                    out.write(buffer, 0, n);
                    info.cachedSize += n;
                }
                if (!paused.contains(url)) listening.forEach(l -> l.onCacheFinished(info));
            } catch (IOException e) {
                listening.forEach(l -> l.onCacheError(info, -1));
            }
        }).start();
    }
}
