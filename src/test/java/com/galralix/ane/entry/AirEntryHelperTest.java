/*
 * Robolectric tests of AirEntryHelper with real inputs. A local HTTP server on a free port checks
 * loadJSONFromNet's body and null cases. A config naming a missing class, a class without init and
 * Recorder checks that initClassList skips failures. A missing asset checks loadJSONFromAsset.
 */
package com.galralix.ane.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AirEntryHelperTest {
    /**
     * Static because initClassList calls Recorder.init statically; the test that reads it clears
     * it first.
     */
    static final List<JSONObject> started = new ArrayList<JSONObject>();

    public static class Recorder {
        public static void init(Activity activity, JSONObject config) {
            started.add(config);
        }
    }

    @Test
    public void loadJSONFromNetGivesBodyOn200AndNullOtherwise() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/ads.json");
                byte[] body = (found ? "{\"ads\": []}" : "missing").getBytes("UTF-8");
                // Other paths get a 404 that still has a body, so the null comes from the status
                // check and not from an empty answer.
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("{\"ads\": []}", AirEntryHelper.loadJSONFromNet(base + "/ads.json"));
            assertNull(AirEntryHelper.loadJSONFromNet(base + "/other.json"));
        } finally {
            server.stop(0);
        }
        // After stop nothing answers on the port, so the connection fails and the catch gives
        // null.
        assertNull(AirEntryHelper.loadJSONFromNet(base + "/ads.json"));
    }

    @Test
    public void initClassListSkipsBadNamesAndStartsTheRest() throws Exception {
        // java.lang.String has no public static init(Activity, JSONObject), so it fails like the
        // missing class and only Recorder runs.
        JSONObject config = new JSONObject("{\"tool_class_name\": [\"no.such.Tool\", \"java.lang.String\", \""
                + Recorder.class.getName() + "\"]}");
        started.clear();
        AirEntryHelper.initClassList(null, config, "tool_class_name");
        // This config has no ad_class_name and the next call has no config at all, so neither adds
        // to started, as the size of 1 confirms.
        AirEntryHelper.initClassList(null, config, "ad_class_name");
        AirEntryHelper.initClassList(null, null, "tool_class_name");
        assertEquals(1, started.size());
        assertEquals(config, started.get(0));
    }

    @Test
    public void missingAssetGivesNull() {
        assertNull(AirEntryHelper.loadJSONFromAsset(RuntimeEnvironment.getApplication(), "missing.json"));
    }
}
