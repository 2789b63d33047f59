/*
 * Posts JSON bodies to the backend over HttpURLConnection, adding the app's identifier, secret and
 * install identity to each body. A successful reply is parsed and its referral link, sharing path
 * and events are handed to the listeners registered for each, before the reply is returned. Any
 * failure is logged and returned as null, leaving retrying to the caller; DeepLinkHandler, for
 * example, puts its events back in the queue. The shared Gson instance is also used by callers to
 * build request bodies.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Exchanges JSON with the backend, under the app's identifier and secret and the install's
 * identity, and hands what the replies carry to the listeners: the referral link, the sharing
 * path and the events.
 */
class EventDispatcher {

    /**
     * Links and referral codes travel as strings, dates in ISO 8601.
     */
    static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
            .registerTypeHierarchyAdapter(Uri.class, new StringAdapter())
            .registerTypeHierarchyAdapter(ReferralCode.class, new StringAdapter())
            .create();

    /**
     * Writes a value through its toString and reads it back by the declared type. Only
     * ReferralCode gets its own branch; every other type is parsed as a Uri.
     */
    private static class StringAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {
        @Override
        public JsonElement serialize(Object value, Type type, JsonSerializationContext context) {
            // A referral code without a user id has no string form.
            return value.toString() == null ? JsonNull.INSTANCE : new JsonPrimitive(value.toString());
        }

        @Override
        public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            return type == ReferralCode.class ? new ReferralCode(json.getAsString()) : Uri.parse(json.getAsString());
        }
    }

    interface ReferralListener {
        void onReferralLinkReceived(String referralLink);
    }

    interface EventsListener {
        void onEventsReceived(List<Event> events);
    }

    interface NoLinkListener {
        void onSharingPathReceived(String sharingPath);
    }

    private final String appIdentifier;
    private final String appSecret;
    private final IdentityManager identityManager;
    /**
     * Copy-on-write lists let listeners be added while another thread is iterating them in
     * dispatch.
     */
    private final List<ReferralListener> referralListeners = new CopyOnWriteArrayList<>();
    private final List<EventsListener> eventsListeners = new CopyOnWriteArrayList<>();
    private final List<NoLinkListener> noLinkListeners = new CopyOnWriteArrayList<>();

    EventDispatcher(String appIdentifier, String appSecret, IdentityManager identityManager) {
        this.appIdentifier = appIdentifier;
        this.appSecret = appSecret;
        this.identityManager = identityManager;
    }

    void addListener(ReferralListener listener) {
        referralListeners.add(listener);
    }

    void addListener(EventsListener listener) {
        eventsListeners.add(listener);
    }

    void addListener(NoLinkListener listener) {
        noLinkListeners.add(listener);
    }

    /**
     * Posts the body to the backend's path on the calling thread and dispatches the reply.
     *
     * @return the reply, or null when the backend could not be reached or refused
     */
    JsonObject exchange(String path, JsonObject body) {
        // These properties are written into the caller's own body object, replacing any keys with
        // the same names.
        body.addProperty("app", appIdentifier);
        body.addProperty("secret", appSecret);
        body.addProperty("identity", identityManager.getIdentity());
        JsonObject reply;
        try {
            // The path is appended after /v1/, so "events" posts to the backend URL followed by
            // /v1/events.
            HttpURLConnection connection = (HttpURLConnection) new URL(GarladorConfig.getBackendUrl() + "/v1/" + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Ten-second limits on connecting and on reading, so a stalled backend ends in the
            // catch and a null result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 counts as a refusal and returns null without reading the
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                DebugLog.warn("Backend refused %s: %d", path, connection.getResponseCode());
                connection.disconnect();
                return null;
            }
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // A reply that is not a JSON object throws here and is caught below as a failure.
                reply = JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (Exception e) {
            DebugLog.warn("Backend exchange %s failed: %s", path, e);
            return null;
        }
        // Listeners run on the calling thread, before the caller gets the reply.
        dispatch(reply);
        return reply;
    }

    /**
     * Each key is checked on its own, so one reply can reach all three kinds of listener.
     */
    private void dispatch(JsonObject reply) {
        if (reply.has("referralLink")) {
            for (ReferralListener listener : referralListeners) {
                listener.onReferralLinkReceived(reply.get("referralLink").getAsString());
            }
        }
        if (reply.has("sharingPath")) {
            for (NoLinkListener listener : noLinkListeners) {
                listener.onSharingPathReceived(reply.get("sharingPath").getAsString());
            }
        }
        if (reply.has("events")) {
            // Parsed with the shared Gson, so dates follow its ISO 8601 format.
            List<Event> events = GSON.fromJson(reply.get("events"), new TypeToken<List<Event>>() {}.getType());
            if (!events.isEmpty()) {
                for (Event event : events) {
                    // A referral code that arrives as a plain string is replaced in the event's
                    // data by a ReferralCode object before any listener sees it.
                    Object code = event.getData().get("referralCode");
                    if (code instanceof String) {
                        event.getData().put("referralCode", new ReferralCode((String) code));
                    }
                }
                // An empty events array reaches no listener.
                for (EventsListener listener : eventsListeners) {
                    listener.onEventsReceived(events);
                }
            }
        }
    }
}
