// Replacement for the video proxy cache's listener of a download.
package com.jeffmony.videocache.listener;

import com.jeffmony.videocache.model.VideoCacheInfo;

public interface IVideoCacheListener {
    void onCacheStart(VideoCacheInfo info);

    void onCacheProgress(VideoCacheInfo info);

    void onCacheFinished(VideoCacheInfo info);

    void onCacheForbidden(VideoCacheInfo info);

    void onCacheError(VideoCacheInfo info, int errCode);
}
