package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queues the session and link events and sends them to the backend through the dispatcher; a
 * failed send keeps them for the next one.
 */
class DeepLinkHandler {

    private final List<Object> pending = new ArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final EventDispatcher eventDispatcher;

    DeepLinkHandler(Context context, String appIdentifier, String appSecret, EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * Queues the event and sends the queue off the calling thread.
     */
    void handle(DeepLinkEvent event) {
        synchronized (pending) {
            pending.add(event);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        });
    }

    void handleSessionEnd(SessionEndEvent event) {
        synchronized (pending) {
            pending.add(event);
        }
    }

    /**
     * Sends the queued events on the calling thread.
     */
    synchronized void flush() {
        List<Object> events;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            events = new ArrayList<>(pending);
            pending.clear();
        }
        JsonObject body = new JsonObject();
        body.add("events", EventDispatcher.GSON.toJsonTree(events));
        if (eventDispatcher.exchange("events", body) == null) {
            synchronized (pending) {
                pending.addAll(0, events);
            }
        }
    }
}
