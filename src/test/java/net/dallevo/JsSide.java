/*
 * Collects what native modules send to JS during a test. The ReactApplicationContext is built with
 * this object as its event emitter, so each emit lands as a plain map in a list kept per event
 * name. Call records how one promise settled. The concurrent map, copy-on-write lists and volatile
 * fields make values written on another thread visible to the test thread.
 */
package net.dallevo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/** Plays the JS side in tests: it keeps the events that modules emit, and Call settles a promise. */
public final class JsSide implements DeviceEventManagerModule.RCTDeviceEventEmitter {
    private final Map<String, List<Map<String, Object>>> events = new ConcurrentHashMap<>();
    public final ReactApplicationContext context =
            new ReactApplicationContext(RuntimeEnvironment.getApplication(), this);

    @Override
    public void emit(String eventName, Object data) {
        // The payload must be a WritableMap, or the cast throws. It is copied to a HashMap when it
        // is emitted.
        events.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(((WritableMap) data).toHashMap());
    }

    public List<Map<String, Object>> events(String eventName) {
        // An unknown name gets an empty list, so this never returns null.
        return events.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>());
    }

    public Map<String, Object> lastEvent(String eventName) {
        List<Map<String, Object>> list = events(eventName);
        // Throws IndexOutOfBoundsException if no event of that name was emitted.
        return list.get(list.size() - 1);
    }

    /** One promise: what it resolved to, or the code that it was rejected with. */
    public static final class Call implements Promise {
        /**
         * Stays null until resolve. For a rejected call, code and message are set instead.
         */
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override public void resolve(Object value) { this.value = value; }

        @Override public void reject(String code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override public void reject(String code, String message, Throwable throwable) { reject(code, message); }
    }
}
