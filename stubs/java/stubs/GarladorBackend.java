package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Garlador SDK's backend, a server that can't be had: a small working
 * replacement on 127.0.0.1 that takes the SDK's exchanges (POST /v1/events, /v1/shares and
 * /v1/shares/list, JSON with the app's identifier and secret and the install's identity).
 * An app is registered with its secret on first contact and refused under another. Each identity
 * gets an 8-character user id (its referral link) and each app a sharing path; shares are kept
 * with their states, and a link carrying _m=userId+shareId opened by another identity moves its
 * share on (INSTALLED in that install's first session, else OPENED), giving that install a
 * receivedShareOpened event at once and the sender a sentShareOpened event at its next exchange.
 */
public final class GarladorBackend {

    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";

    private final HttpServer server;
    private final String linkHost;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> appSecrets = new HashMap<>();
    private final Map<String, String> sharingKeys = new HashMap<>();
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, String> identitiesByUser = new HashMap<>();
    private final Map<String, List<JsonObject>> pendingEvents = new HashMap<>();
    /** Shares by referral code (userId + shareId), in the order they came. */
    private final Map<String, JsonObject> shares = new LinkedHashMap<>();
    private final List<JsonObject> received = new ArrayList<>();

    public GarladorBackend(String linkHost) throws IOException {
        this.linkHost = linkHost;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/", this::handle);
    }

    /** Starts the server and returns its address, for the garlador.backend.url setting. */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every event taken so far, as it came, with the identity that sent it. */
    public synchronized List<JsonObject> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        int status = 200;
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject body = JsonParser.parseReader(in).getAsJsonObject();
            reply = answer(exchange.getRequestURI().getPath().substring("/v1/".length()), body);
            if (reply == null) {
                status = 403;
                reply = new JsonObject();
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = new JsonObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject answer(String path, JsonObject body) {
        String app = body.get("app").getAsString();
        String secret = body.get("secret").getAsString();
        String known = appSecrets.putIfAbsent(app, secret);
        if (known != null && !known.equals(secret)) {
            return null;
        }
        String identity = body.get("identity").getAsString();
        String userId = userIds.computeIfAbsent(identity, i -> newId());
        identitiesByUser.put(userId, identity);
        List<JsonObject> events = pendingEvents.computeIfAbsent(identity, i -> new ArrayList<>());

        JsonObject reply = new JsonObject();
        switch (path) {
            case "events":
                for (JsonElement element : body.getAsJsonArray("events")) {
                    JsonObject event = element.getAsJsonObject();
                    event.addProperty("identity", identity);
                    received.add(event);
                    if (event.has("link") && !event.get("link").isJsonNull()) {
                        linkOpened(event, identity, userId);
                    }
                }
                break;
            case "shares":
                JsonObject share = body.getAsJsonObject("share");
                share.addProperty("updatedAt", now());
                // A share made before its sender had a user id carries no referral code to track.
                if (share.has("id")) {
                    shares.put(share.get("id").getAsString(), share);
                }
                break;
            case "shares/list":
                JsonArray list = new JsonArray();
                for (JsonObject kept : shares.values()) {
                    if (kept.get("id").getAsString().startsWith(userId)) {
                        list.add(kept);
                    }
                }
                reply.add("shares", list);
                break;
            default:
                return null;
        }
        reply.addProperty("referralLink", userId);
        reply.addProperty("sharingPath", linkHost + "/" + sharingKeys.computeIfAbsent(app, a -> newId()));
        JsonArray replyEvents = new JsonArray();
        events.forEach(replyEvents::add);
        events.clear();
        reply.add("events", replyEvents);
        return reply;
    }

    /** A link with _m=userId+shareId of another identity's share moves that share on. */
    private void linkOpened(JsonObject event, String identity, String userId) {
        String query = URI.create(event.get("link").getAsString()).getRawQuery();
        if (query == null) {
            return;
        }
        for (String parameter : query.split("&")) {
            if (!parameter.startsWith("_m=")) {
                continue;
            }
            String code = parameter.substring(3);
            JsonObject share = shares.get(code);
            String sender = code.length() >= 8 ? code.substring(0, 8) : code;
            if (share == null || sender.equals(userId)) {
                return;
            }
            boolean firstSession = event.getAsJsonObject("properties").get("firstSession").getAsBoolean();
            share.addProperty("state", firstSession ? "installed" : "opened");
            share.addProperty("updatedAt", now());
            JsonObject data = new JsonObject();
            data.addProperty("url", URI.create(event.get("link").getAsString()).getRawPath());
            data.addProperty("referralCode", code);
            data.addProperty("senderUserId", sender);
            data.addProperty("receiverUserId", userId);
            pendingEvents.computeIfAbsent(identity, i -> new ArrayList<>()).add(event("receivedShareOpened", data, share, firstSession));
            String senderIdentity = identitiesByUser.get(sender);
            if (senderIdentity != null) {
                pendingEvents.computeIfAbsent(senderIdentity, i -> new ArrayList<>()).add(event("sentShareOpened", data, share, false));
            }
        }
    }

    private static JsonObject event(String type, JsonObject data, JsonObject share, boolean firstSession) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.add("data", data.deepCopy());
        event.addProperty("isFirstSession", firstSession);
        event.addProperty("createdAt", now());
        event.add("share", share.deepCopy());
        return event;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
    }

    private String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            id.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return id.toString();
    }
}
