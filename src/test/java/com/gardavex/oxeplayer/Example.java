/*
 * Replays calls listed one per line in the file the calls property names, each a method name with
 * an optional JSON argument, on a new oxeModule instance whose callbacks print what they get;
 * "sleep N" waits N seconds, and the main looper is drained after every line.
 */
package com.gardavex.oxeplayer;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.*;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.*;

/** Not a test: plays the Weex host for the calls in the file -Dcalls names. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        WXSDKEngine.DestroyableModule module = WXSDKEngine.modules.get("oxeModule").newInstance();
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = (line + " ").split(" ", 2);
            Object json = JSON.parse(call[1]);
            Method[] methods = module.getClass().getMethods();
            Arrays.sort(methods, Comparator.comparing(Method::getParameterCount).reversed());
            for (Method m : methods) {
                List<Class<?>> types = Arrays.asList(m.getParameterTypes());
                // A method fits when its parameter count equals its callback parameters plus one
                // for a JSON argument, or plus none for a bare name; the first fit by descending
                // parameter count is invoked.
                if (m.getName().equals(call[0]) && types.size() == (json == null ? 0 : 1) + Collections.frequency(types, JSCallback.class)) {
                    m.invoke(module, types.stream().map(t -> t == JSCallback.class ? (JSCallback) System.out::println : json).toArray());
                    break;
                }
            }
            if (call[0].equals("sleep")) Thread.sleep(1000L * (int) json);
            ShadowLooper.idleMainLooper();
        }
    }
}
