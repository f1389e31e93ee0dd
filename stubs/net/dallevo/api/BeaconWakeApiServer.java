package net.dallevo.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the app's API server, of which only the beacon-wake endpoint is used: it listens
 * on 127.0.0.1 at a free port, answers POST /api/v1/location/beacon-wake/ with 401 unless the
 * Authorization header is "DeviceWake &lt;token&gt;", and otherwise records the JSON body and
 * answers 200.
 */
public class BeaconWakeApiServer {
    private static final String BEACON_WAKE_PATH = "/api/v1/location/beacon-wake/";

    private final String wakeToken;
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public BeaconWakeApiServer(String wakeToken) throws IOException {
        this.wakeToken = wakeToken;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL that the app is pointed at through setApiBaseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next recorded body, or null if none arrives within timeoutMillis. */
    public String nextBody(long timeoutMillis) throws InterruptedException {
        return bodies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())
                || !BEACON_WAKE_PATH.equals(exchange.getRequestURI().getPath())) {
            status = 404;
        } else if (!("DeviceWake " + wakeToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
        // Recorded once answered, so that whoever waits on nextBody may stop the server at once.
        if (status == 200) bodies.add(body);
    }
}
