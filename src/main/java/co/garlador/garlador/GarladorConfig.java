package co.garlador.garlador;

/**
 * What an API key tells: the app's identifier and secret, written "identifier:secret".
 */
final class GarladorConfig {

    /**
     * The backend's default address; the garlador.backend.url system property points the SDK at
     * another one.
     */
    private static final String DEFAULT_BACKEND_URL = "https://api.garlador.example";

    /**
     * Host of the shared links until the backend names the app's own sharing path.
     */
    private static final String DEFAULT_SHARING_HOST = "link.garlador.example";

    private final String appIdentifier;
    private final String appSecret;

    private GarladorConfig(String appIdentifier, String appSecret) {
        this.appIdentifier = appIdentifier;
        this.appSecret = appSecret;
    }

    static GarladorConfig fromApiKey(String apiKey) {
        int separator = apiKey.indexOf(':');
        if (separator < 0) {
            return new GarladorConfig(apiKey, "");
        }
        return new GarladorConfig(apiKey.substring(0, separator), apiKey.substring(separator + 1));
    }

    static String getBackendUrl() {
        return System.getProperty("garlador.backend.url", DEFAULT_BACKEND_URL);
    }

    String getAppIdentifier() {
        return appIdentifier;
    }

    String getAppSecret() {
        return appSecret;
    }

    /**
     * A sharing path is "host/universalLinkKey"; by default the key is the app's identifier.
     */
    String getDefaultSharingPath() {
        return DEFAULT_SHARING_HOST + "/" + appIdentifier;
    }
}
