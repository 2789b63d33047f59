package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the DalviBex ad server, an ad service that is not rebuilt: it lets the SDK run on
 * this machine. It serves HTTPS on 127.0.0.1 under a certificate that keytool makes for it, which
 * this JVM is set to trust. POST /asm.php takes the SDK's commands: sdk_init answers the status
 * registered for the app (FAIL for an unknown one) and, with caching enabled, files_to_cache
 * adding the app's campaigns that the SDK has not cached; check_ad and ad_request answer the
 * app's ad (full_capacity when it has none), with a new id_display and id_instance for each
 * request; the reports are taken. GET /files/NAME serves a campaign file. Every command is kept,
 * in order.
 */
public final class AdServer {

    private final HttpsServer server;
    private final Map<String, String> statuses = new HashMap<>();
    private final Map<String, JsonObject> ads = new HashMap<>();
    private final Map<String, List<JsonObject>> campaigns = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JsonObject> received = new ArrayList<>();
    private int requests;

    public AdServer() throws Exception {
        File dir = Files.createTempDirectory("ad-server").toFile();
        File keyStoreFile = new File(dir, "ad-server.p12");
        char[] password = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ad-server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", "stand-in", "-keypass", "stand-in").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/asm.php", this::command);
        server.createContext("/files/", this::file);
    }

    /** Starts the server and returns its base address. */
    public String start() {
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The status that sdk_init answers for the app: OK, FAIL or FORBIDDEN. */
    public synchronized void setStatus(String appId, String status) {
        statuses.put(appId, status);
    }

    /** The app's ad: the reply's fields, display_mode among them. */
    public synchronized void setAd(String appId, JsonObject ad) {
        ads.put(appId, ad);
    }

    /** A campaign of the app whose files the SDK is to cache; each file is served at its URL. */
    public synchronized void addCampaign(String appId, int campaignId, Map<String, byte[]> campaignFiles, String baseUrl) {
        JsonObject campaign = new JsonObject();
        campaign.addProperty("id_campaign", campaignId);
        campaign.addProperty("operation", "add");
        JsonArray urls = new JsonArray();
        campaignFiles.forEach((name, bytes) -> {
            files.put(name, bytes);
            urls.add(baseUrl + "/files/" + name);
        });
        campaign.add("files", urls);
        campaigns.computeIfAbsent(appId, a -> new ArrayList<>()).add(campaign);
    }

    /** Every command taken so far, in order. */
    public synchronized List<JsonObject> received() {
        return new ArrayList<>(received);
    }

    private void command(HttpExchange exchange) throws IOException {
        JsonObject reply;
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            reply = answer(JsonParser.parseReader(in).getAsJsonObject());
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JsonObject answer(JsonObject command) {
        received.add(command);
        String app = command.has("id_app") ? command.get("id_app").getAsString() : "";
        JsonObject reply = new JsonObject();
        switch (command.get("command").getAsString()) {
            case "sdk_init":
                String status = statuses.getOrDefault(app, "FAIL");
                reply.addProperty("status", status);
                if (status.equals("OK") && command.has("enable_caching")) {
                    String cached = command.has("cached_files") ? command.get("cached_files").getAsString() : "";
                    JsonArray toCache = new JsonArray();
                    for (JsonObject campaign : campaigns.getOrDefault(app, new ArrayList<>())) {
                        if (!cached.contains("\"id_campaign\":" + campaign.get("id_campaign"))) {
                            toCache.add(campaign);
                        }
                    }
                    JsonObject filesToCache = new JsonObject();
                    filesToCache.add("campaigns", toCache);
                    reply.addProperty("files_to_cache", filesToCache.toString());
                }
                break;
            case "check_ad":
            case "ad_request":
                JsonObject ad = ads.get(app);
                if (ad == null) {
                    reply.addProperty("display_mode", "full_capacity");
                    break;
                }
                for (Map.Entry<String, JsonElement> field : ad.entrySet()) {
                    reply.add(field.getKey(), field.getValue());
                }
                requests++;
                if (!ad.has("id_display")) {
                    reply.addProperty("id_display", Integer.toString(requests));
                }
                if (!ad.has("id_instance")) {
                    reply.addProperty("id_instance", Integer.toString(requests));
                }
                break;
            default:
                reply.addProperty("status", "OK");
        }
        return reply;
    }

    private void file(HttpExchange exchange) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        }
        if (bytes == null) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
