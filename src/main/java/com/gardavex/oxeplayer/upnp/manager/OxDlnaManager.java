/*
 * Bridges script calls to DLNADeviceManager; setmWXSDKInstance must come first, since every action
 * uses its context. startSearch caches each found renderer by id, startPush picks one as current,
 * and later actions are sent to it. Every action is queued on one worker thread, so they run one
 * at a time in call order, and each outcome is broadcast within the app and, once startPush has
 * registered the receiver, fired to the page as a dlnaEvent.
 */
package com.gardavex.oxeplayer.upnp.manager;

import android.content.*;

import com.alibaba.fastjson.*;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.*;

/** DLNA casting for script. Actions run in order off the main thread; this receives their outcomes. */
public class OxDlnaManager extends BroadcastReceiver {
    private static final String RESULT = "com.gardavex.oxeplayer.DLNA";
    private static final OxDlnaManager INSTANCE = new OxDlnaManager();
    /**
     * One worker keeps call order, so a seek queued right after startPush runs only once that push
     * has set current.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /**
     * Used only on the worker thread; a push with an unknown id sets it to null, so later actions
     * fail until a good push.
     */
    private Map<String, String> current;
    private WXSDKInstance mWXSDKInstance;
    private boolean registered;

    public static OxDlnaManager getInstance() { return INSTANCE; }

    public void setmWXSDKInstance(WXSDKInstance instance) { mWXSDKInstance = instance; }

    public void startSearch(JSCallback callback) {
        JSONArray found = new JSONArray();
        DLNADeviceManager.getInstance().startDiscovery(device -> {
            devices.put(device.get("id"), device);
            found.add(new JSONObject(Map.of("id", device.get("id"), "name", device.get("name"))));
            // found keeps growing during the search, so each callback gets every renderer found so
            // far, e.g. [Tv] and then [Tv, Other].
            callback.invokeAndKeepAlive(found);
        });
    }

    public void startPush(JSONObject object) {
        // Registered before queueing, so the broadcast of this push's own outcome already reaches
        // onReceive.
        registerReceiver();
        run("startPush", null, () -> {
            current = devices.get(object.getString("id"));
            String url = object.getString("url");
            if (current == null || url == null) throw new IOException("unknown id or no url");
            send("SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", "");
            return send("Play", "Speed", "1");
        });
    }

    public void stopPush() { run("stopPush", null, () -> send("Stop")); }

    public void stop() { run("stop", null, () -> send("Stop")); }

    public void pause() { run("pause", null, () -> send("Pause")); }

    public void resume() { run("resume", null, () -> send("Play", "Speed", "1")); }

    public void seek(JSONObject object) {
        int s = object.getIntValue("position");
        // Whole seconds become H:MM:SS: 3725 gives 3725/3600 = 1, 3725/60%60 = 2 and 3725%60 = 5,
        // so "1:02:05"; a missing position reads as 0.
        run("seek", null, () -> send("Seek", "Unit", "REL_TIME", "Target", String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)));
    }

    public void setVolume(JSONObject object) {
        run("setVolume", null, () -> send("SetVolume", "Channel", "Master", "DesiredVolume", object.getString("volume")));
    }

    public void getVolume(JSCallback callback) {
        // A reply without CurrentVolume gives Integer.valueOf(null), which throws
        // NumberFormatException and is reported as code -1.
        run("getVolume", callback, () -> Integer.valueOf(DLNADeviceManager.find("<CurrentVolume>(.*?)<", send("GetVolume", "Channel", "Master"))));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mWXSDKInstance.fireGlobalEventCallback("dlnaEvent", JSON.parseObject(intent.getStringExtra(RESULT)));
    }

    public synchronized void registerReceiver() {
        // The flag turns repeat calls into no-ops, so many pushes register the receiver once.
        if (!registered) mWXSDKInstance.getContext().registerReceiver(this, new IntentFilter(RESULT), Context.RECEIVER_NOT_EXPORTED);
        registered = true;
    }

    public synchronized void unregisterReceiver() {
        if (registered) mWXSDKInstance.getContext().unregisterReceiver(this);
        registered = false;
    }

    private String send(String action, String... args) throws IOException {
        if (current == null) throw new IOException("no renderer pushed to");
        // Action names ending in Volume go to RenderingControl, all others to AVTransport.
        return DLNADeviceManager.getInstance().send(current, action.endsWith("Volume") ? "RenderingControl" : "AVTransport", action, args);
    }

    private void run(String action, JSCallback callback, Callable<?> work) {
        executor.execute(() -> {
            JSONObject result = new JSONObject().fluentPut("action", action).fluentPut("code", 0).fluentPut("text", "成功");
            try {
                Object value = work.call();
                // Only getVolume passes a callback, so only it reports the work's value, under the
                // key volume.
                if (callback != null) result.put("volume", value);
            } catch (Exception e) {
                result.fluentPut("code", -1).fluentPut("text", e.getMessage());
            }
            if (callback != null) callback.invoke(result);
            Context context = mWXSDKInstance.getContext();
            // Besides any callback, every outcome is broadcast to this package alone, and
            // onReceive turns it into a page event.
            context.sendBroadcast(new Intent(RESULT).setPackage(context.getPackageName()).putExtra(RESULT, result.toJSONString()));
        });
    }
}
