/*
 * Runs the local HTTP server module on a fresh port and talks to it over loopback with
 * HttpURLConnection. start, stop and isRunning answer through JsSide Call objects. Each request
 * the server receives is read back as an onLocalServerRequest event from the same JsSide. The
 * tests check which paths get 200 or 404 and that every request is emitted with method, path and
 * body. They also check how start behaves when already running, when the port is taken and after
 * destroy.
 */
package net.dallevo.localserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.dallevo.JsSide;
import net.dallevo.JsSide.Call;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DalleVoLocalServerModuleTest {
    private final JsSide js = new JsSide();
    private DalleVoLocalServerModule module;
    private int port;

    @Before
    public void setUp() throws IOException {
        module = (DalleVoLocalServerModule) new DalleVoLocalServerPackage().createNativeModules(js.context).get(0);
        port = freePort();
    }

    @After
    public void tearDown() {
        // Stops the module after each test; stop also resolves when nothing is running, as the
        // port-taken test shows.
        module.stop(new Call());
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; the socket closes on return so the module can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private Call call(String method) {
        Call call = new Call();
        // Any name but start and stop goes to isRunning. start binds the current port field, so
        // tests change that field before calling.
        if (method.equals("start")) module.start(port, call);
        else if (method.equals("stop")) module.stop(call);
        else module.isRunning(call);
        return call;
    }

    private int request(String method, String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Only the status code is read, so 404 answers come back as numbers rather than as
        // exceptions from reading the body.
        int code = conn.getResponseCode();
        conn.disconnect();
        return code;
    }

    @Test
    public void eventsPostIsAnsweredAndEmitted() throws IOException {
        // start resolves with a map holding ok and the bound port.
        Map<?, ?> started = (Map<?, ?>) call("start").value;
        assertEquals(true, started.get("ok"));
        assertEquals(port, started.get("port"));
        assertEquals(true, call("isRunning").value);
        assertEquals(200, request("POST", "/api/wearables/zepp/events/", "{\"steps\":4200}"));
        Map<String, Object> event = js.lastEvent("onLocalServerRequest");
        assertEquals("POST", event.get("method"));
        assertEquals("/api/wearables/zepp/events/", event.get("path"));
        assertEquals("{\"steps\":4200}", event.get("body"));
        // A null code means stop was not rejected.
        assertNull(call("stop").code);
        assertEquals(false, call("isRunning").value);
    }

    @Test
    public void otherPathsGet404AndAreStillEmitted() throws IOException {
        call("start");
        // Without the trailing slash the same path gets 404 but is still emitted.
        assertEquals(404, request("POST", "/api/wearables/zepp/events", "{}"));
        assertEquals("/api/wearables/zepp/events", js.lastEvent("onLocalServerRequest").get("path"));
        assertEquals(404, request("GET", "/other/", null));
        assertEquals("GET", js.lastEvent("onLocalServerRequest").get("method"));
        // A GET with no body is emitted with an empty string, not null.
        assertEquals("", js.lastEvent("onLocalServerRequest").get("body"));
        // The path without the api prefix is also accepted, here with PUT.
        assertEquals(200, request("PUT", "/wearables/zepp/events/", "{\"hr\":61}"));
        assertEquals("{\"hr\":61}", js.lastEvent("onLocalServerRequest").get("body"));
        // Three requests give three events, so each is emitted once whatever its status.
        assertEquals(3, js.events("onLocalServerRequest").size());
    }

    @Test
    public void startWhileRunningKeepsTheServerAndATakenPortFails() throws IOException {
        call("start");
        int first = port;
        port = freePort();
        // A second start while running resolves ok. Binding the new port below succeeds, so the
        // module never bound it, and the first port still answers.
        assertEquals(true, ((Map<?, ?>) call("start").value).get("ok"));
        new ServerSocket(port).close(); // the second port was not bound
        port = first;
        assertEquals(200, request("POST", "/wearables/zepp/events/", "{}"));

        DalleVoLocalServerModule other =
                (DalleVoLocalServerModule) new DalleVoLocalServerPackage().createNativeModules(js.context).get(0);
        Call taken = new Call();
        // The first module still holds this port, so the second instance rejects with start_failed
        // and reports not running.
        other.start(first, taken);
        assertEquals("start_failed", taken.code);
        Call running = new Call();
        other.isRunning(running);
        assertEquals(false, running.value);
        Call stop = new Call();
        other.stop(stop);
        // stop on an instance that never started resolves without a rejection code.
        assertNull(stop.code);
    }

    @Test
    public void destroyFreesThePortForTheNextInstance() {
        call("start");
        // Destroy stops the server, so a new instance can bind the same port.
        module.onCatalystInstanceDestroy();
        assertEquals(false, call("isRunning").value);
        module = (DalleVoLocalServerModule) new DalleVoLocalServerPackage().createNativeModules(js.context).get(0);
        assertNull(call("start").code);
    }
}
