/*
 * Runs OxeModule and M3u8Task under Robolectric against local HTTP servers and Renderer instances.
 * The page instance records each global event as action plus code in events, and callbacks append
 * to answers, so tests can assert exact sequences of outcomes. serve starts a server on a free
 * port whose handler writes the body, and settle waits for background threads before draining the
 * main looper.
 */
package com.gardavex.oxeplayer;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.gardavex.oxeplayer.oxe.util.M3u8Task;
import com.jeffmony.videocache.utils.StorageUtils;
import com.sun.net.httpserver.*;
import com.taobao.weex.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;

import dlna.Renderer;

@RunWith(RobolectricTestRunner.class)
public class OxePlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> events = new Vector<>(), answers = new Vector<>();
    private final OxeModule module = (OxeModule) WXSDKEngine.modules.get("oxeModule").newInstance();

    public OxePlayerTest() throws Exception {
        module.mWXSDKInstance = new WXSDKInstance(app) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) { events.add(params.get("action") + "" + params.get("code")); }
        };
    }

    @Test
    public void m3u8TaskShowsFrameAtPosition() throws Exception {
        // all.m3u8 points to one nested playlist at /hls/a.m3u8; every other path returns three
        // 10-second segments, two relative and one absolute.
        String base = serve(exchange -> exchange.getResponseBody().write((exchange.getRequestURI().getPath().equals("/all.m3u8")
                ? "#EXTM3U\nhttp://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/hls/a.m3u8\n" : "#EXTINF:10.0,\na.ts\n#EXTINF:10,\nb.ts\n#EXTINF:10.0,\nhttp://cdn/c.ts\n").getBytes()));
        Bitmap frame = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // Frames exist only for b.ts, resolved against /hls/, and c.ts, so a.ts has none.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(base + "/hls/b.ts"), 0, frame);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("http://cdn/c.ts"), 0, frame);
        ImageView view = new ImageView(app);
        M3u8Task task = new M3u8Task(view, base + "/all.m3u8");
        task.execute().get();
        ShadowLooper.idleMainLooper();
        // 31 lies past the three 10-second segments and expects no image; 25 and 15 fall in c.ts
        // and b.ts, whose 2-pixel frames are expected.
        task.setCurrentBitmap(31);
        assertNull(view.getDrawable());
        task.setCurrentBitmap(25);
        assertEquals(2, view.getDrawable().getIntrinsicWidth());
        task.setCurrentBitmap(15);
        assertEquals(2, view.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void cachesFirstMegabyteThenClears() throws Exception {
        // Every request gets a 4 MB body; url is a JSON fragment still missing its path and
        // closing brace.
        String url = "{'url':'" + serve(exchange -> exchange.getResponseBody().write(new byte[4 << 20]));
        // Of five entries only the two HTTP objects with urls are expected to be cached; the
        // string, empty object and ftp url must not stop the rest.
        module.addCacheDatas(JSON.parseArray("[" + url + "/a'}, 'no object', {}, {'url':'ftp://127.0.0.1/c'}, " + url + "/b'}]"));
        Thread.sleep(3000);
        File dir = StorageUtils.getVideoFileDir(app), playerCache = new File(app.getCacheDir(), "exo-cache");
        assertEquals(2, dir.list().length);
        // Each file is expected within 4096 bytes of 1 MB plus 4096, though 4 MB is served.
        for (File file : dir.listFiles()) assertEquals((1 << 20) + 4096, file.length(), 4096);
        new File(playerCache, "0.ts").mkdirs();
        module.clearCache(answers::add);
        assertFalse(dir.exists() || playerCache.exists());
        assertEquals("[{\"code\":0,\"text\":\"成功\"}]", answers.toString());
    }

    @Test
    public void castsToChosenRenderer() throws Exception {
        Renderer tv = new Renderer(0, "Tv"), other = new Renderer(0, "Other");
        // Points discovery at the two renderers' SSDP ports by unicast instead of the multicast
        // group.
        System.setProperty("oxe.ssdp", "127.0.0.1:" + tv.ssdp.getLocalPort() + ",127.0.0.1:" + other.ssdp.getLocalPort());
        module.initDlna();
        module.startSearch(answers::add);
        settle();
        module.stopSearch();
        assertTrue(answers.get(1).toString().contains("\"Tv\"") && answers.get(1).toString().contains("\"Other\""));
        // The unknown id fails, showing as startPush-1 in events, and leaves no renderer selected;
        // the next push picks Tv.
        module.startPush(JSON.parseObject("{'id':'uuid:X','url':'http://127.0.0.1/v'}"));
        module.startPush(JSON.parseObject("{'id':'uuid:Tv','url':'http://127.0.0.1/v'}"));
        module.seek(JSON.parseObject("{'position':3725}"));
        module.pause();
        settle();
        assertEquals("Pause", tv.values.get("state"));
        module.resume();
        module.setVolume(JSON.parseObject("{'volume':30}"));
        module.getVolume(answers::add);
        settle();
        // GetVolume echoes the DesiredVolume the renderer stored, parsed to the Integer 30.
        assertEquals(30, ((Map<?, ?>) answers.get(2)).get("volume"));
        // The seek to 3725 s arrives as 1:02:05, and resume left Tv playing.
        assertEquals("http://127.0.0.1/v 1:02:05 Play", tv.values.get("CurrentURI") + " " + tv.values.get("Target") + " " + tv.values.get("state"));
        assertNull(other.values.get("CurrentURI"));
        module.stopPush();
        settle();
        assertEquals("Stop", tv.values.get("state"));
        assertEquals("[startPush-1, startPush0, seek0, pause0, resume0, setVolume0, getVolume0]", events.toString());
    }

    private static String serve(HttpHandler body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length 0 selects chunked encoding, so handlers may write bodies of any size before
            // close.
            exchange.sendResponseHeaders(200, 0);
            body.handle(exchange);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void settle() throws InterruptedException {
        // Gives background threads time to finish, then runs queued main-looper work such as
        // broadcasts to the receiver.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
    }
}
