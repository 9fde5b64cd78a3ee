/*
 * Plays the uni-app host for ScapModule under Robolectric. newModule starts the CA and TSA server
 * once per JVM and publishes its addresses as system properties before any module exists. call
 * runs a job by name through reflection and gathers an asynchronous answer by running the main
 * looper. The tests reach the module only through these two methods, and play feeds them lines
 * from a calls file.
 */
package com.valdarex.uniplugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdarex.uniplugin.standin.CaTsaServer;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The host's part: does what the uni-app runtime does for ScapModule, under Robolectric, and plays a file of
 * calls, one a line, "methodName {json options}", printing "methodName -> <json>" for each:
 * mvn -q test -Dtest=ScapExample -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ScapExample {
    /**
     * Set by the first newModule call and reused afterwards. Tests use its http server to add and
     * remove handlers.
     */
    static CaTsaServer servers;
    // OkHttp logs each body through java.util.logging; the host shows warnings only
    private static final Logger OKHTTP_LOG = Logger.getLogger("okhttp3.OkHttpClient");

    /** Starts the stand-in CA and TSA once, points the settings at them, and creates the module as the runtime does. */
    public static ScapModule newModule() throws Exception {
        if (servers == null) {
            OKHTTP_LOG.setLevel(Level.WARNING);
            servers = new CaTsaServer();
            System.setProperty("scap.ca.url", servers.url());
            System.setProperty("scap.tsa.url", servers.url() + "/timestamp");
        }
        return new ScapModule();
    }

    /** Calls the @UniJSMethod method by its name; answers what it calls back, idling the main looper for up to a minute, or what it returns. */
    public static Object call(ScapModule module, String name, String options) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            // Only public methods that carry @UniJSMethod are candidates. A name that matches none
            // throws NoSuchMethodException after the loop.
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            // A method without parameters is synchronous: its return value is the answer and the
            // options are never parsed, which is why null options work for it.
            if (method.getParameterCount() == 0) {
                return method.invoke(module);
            }
            Object[] answer = new Object[1];
            // The callback stores whatever the module sends. The loop below stops at the first
            // non-null value, so a callback with null data counts as no answer.
            UniJSCallback callback = data -> answer[0] = data;
            method.invoke(module, JSONObject.parseObject(options), callback);
            // Idles the main looper every 10 ms so that posted callbacks run. If nothing arrives
            // within 60 seconds, null is returned.
            for (long end = System.currentTimeMillis() + 60_000; answer[0] == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(getMainLooper()).idle();
            }
            return answer[0];
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void play() throws Exception {
        ScapModule module = newModule();
        // The file is named by the calls property and defaults to example/calls.txt, resolved
        // against the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.isBlank()) {
                continue;
            }
            // The name is the first word and the rest of the line is the JSON options, {} when
            // absent.
            String[] parts = line.trim().split("\\s+", 2);
            try {
                System.out.println(parts[0] + " -> " + JSON.toJSONString(call(module, parts[0], parts.length > 1 ? parts[1] : "{}")));
            } catch (Exception e) {
                // An exception thrown inside the job arrives wrapped in InvocationTargetException,
                // so its cause is printed. The remaining lines still run.
                System.out.println(parts[0] + " -> threw " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
        }
    }
}
