// Replacement for the video proxy cache's state of a download.
package com.jeffmony.videocache.model;

public class VideoCacheInfo {
    private final String videoUrl;
    public long cachedSize;

    public VideoCacheInfo(String videoUrl) { this.videoUrl = videoUrl; }

    public String getVideoUrl() { return videoUrl; }

    public long getCachedSize() { return cachedSize; }
}
