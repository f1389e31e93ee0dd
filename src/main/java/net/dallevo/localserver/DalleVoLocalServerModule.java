/*
 * Runs a loopback-only HTTP server inside the Android app and relays each request it receives to
 * JavaScript as an 'onLocalServerRequest' event. JS calls start to create and bind the server,
 * stop to shut it down and isRunning to poll it, and React instance teardown also shuts it down.
 * The single server field is the state these methods read and replace. serve collects the body for
 * POST and PUT, forwards the request to JS without waiting for a reply, and answers with fixed
 * JSON chosen by the path suffix alone.
 */
package net.dallevo.localserver;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * DalleVoLocalServerModule
 *
 * 在 Android 端跑一个 NanoHTTPD，绑 127.0.0.1:<port>。server 收到的请求通过 RN event
 * 'onLocalServerRequest' emit 给 JS 层。
 *
 * 设计要点：
 *  - 仅 loopback 绑定，外部 LAN/WAN 无法触达
 *  - method/path/body 全部回 JS 用于 dispatch
 *  - RN bridge 方法：start(port) / stop() / isRunning()
 *  - server 自身只负责转发 + 200/404 兜底（路径以 EVENTS_PATH_SUFFIX 结尾回 200，其余 404）
 */
public class DalleVoLocalServerModule extends ReactContextBaseJavaModule {
    private static final String TAG = "DalleVoLocalServer";
    /**
     * Matched with endsWith, so any prefix qualifies: '/api/wearables/zepp/events/' gets 200,
     * while the same path without its trailing slash gets 404.
     */
    private static final String EVENTS_PATH_SUFFIX = "/wearables/zepp/events/";

    private final ReactApplicationContext context;
    /**
     * Null until start succeeds, and null again after stop, a failed start or instance destroy;
     * start reuses it only while isAlive is true.
     */
    private LoopbackServer server;

    public DalleVoLocalServerModule(ReactApplicationContext ctx) {
        super(ctx);
        this.context = ctx;
    }

    @Override
    public String getName() {
        return "DalleVoLocalServer";
    }

    @ReactMethod
    public void start(double portArg, Promise promise) {
        try {
            if (server != null && server.isAlive()) {
                WritableMap out = Arguments.createMap();
                out.putBoolean("ok", true);
                out.putInt("port", (int) portArg);
                promise.resolve(out);
                return;
            }
            int port = (int) portArg;
            server = new LoopbackServer(port);
            // The false argument starts NanoHTTPD's threads as non-daemon, and the read timeout is
            // the library default; a failed bind is thrown here as IOException.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            WritableMap out = Arguments.createMap();
            out.putBoolean("ok", true);
            out.putInt("port", port);
            promise.resolve(out);
        } catch (IOException e) {
            // Dropping the half-built server keeps isRunning false and lets stop skip it.
            server = null;
            promise.reject("start_failed", "Could not bind 127.0.0.1:" + (int) portArg + " - " + e.getMessage(), e);
        } catch (Exception e) {
            server = null;
            promise.reject("start_exception", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void stop(Promise promise) {
        try {
            // Resolves with null whether or not a server existed, so repeated calls simply
            // resolve.
            if (server != null) {
                server.stop();
                server = null;
            }
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("stop_exception", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void isRunning(Promise promise) {
        promise.resolve(server != null && server.isAlive());
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Stopping here frees the port and the server threads when the React instance goes away.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * The HTTP reply never waits on JS; a failure to reach the event emitter is only logged, so
     * serve still answers the request.
     */
    private void emit(String eventName, WritableMap payload) {
        try {
            context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, payload);
        } catch (Exception e) {
            Log.w(TAG, "emit(" + eventName + ") failed: " + e.getMessage());
        }
    }

    /**
     * loopback HTTP server — 把 method/path/body 通过 'onLocalServerRequest' 上抛给 JS；
     * events 路径回 200，其余回 404。
     */
    private class LoopbackServer extends NanoHTTPD {

        LoopbackServer(int port) {
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // A missing URI or method becomes an empty string, so the payload carries no null and
            // endsWith below cannot throw.
            String path = session.getUri() == null ? "" : session.getUri();
            String method = session.getMethod() == null ? "" : session.getMethod().name();
            String body = "";
            // Requests with other methods, such as GET, are emitted with an empty body.
            if (Method.POST.equals(session.getMethod()) || Method.PUT.equals(session.getMethod())) {
                Map<String, String> files = new HashMap<>();
                try {
                    // NanoHTTPD puts a non-form POST body under the "postData" key, and saves a PUT
                    // body to a temporary file named under "content". If parsing fails, the body
                    // stays empty, but the request is still emitted and answered.
                    session.parseBody(files);
                    String raw = files.get("postData");
                    if (raw == null && files.get("content") != null) {
                        // The temporary file is decoded as UTF-8 whatever charset the request
                        // declared.
                        raw = new String(java.nio.file.Files.readAllBytes(
                            java.nio.file.Paths.get(files.get("content"))), "UTF-8");
                    }
                    body = raw == null ? "" : raw;
                } catch (IOException | ResponseException e) {
                    Log.w(TAG, "parseBody failed: " + e.getMessage());
                }
            }

            WritableMap evt = Arguments.createMap();
            evt.putString("method", method);
            evt.putString("path", path);
            evt.putString("body", body);
            emit("onLocalServerRequest", evt);

            // The status depends only on the path, not on the method or on anything JS does with
            // the event.
            if (path.endsWith(EVENTS_PATH_SUFFIX)) {
                return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"ok\":true}");
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json",
                "{\"ok\":false,\"error\":\"not_found\"}");
        }
    }
}
