/*
 * A session-opening event that Gson writes for the backend under the serialized names below.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A session's opening, with the link that opened it if any, as the backend takes it.
 */
class DeepLinkEvent {

    /**
     * Read once for each Properties object as it is built, so setAppVersion must be called before
     * events are made for the version to appear in them.
     */
    private static String appVersion;

    static void setAppVersion(String version) {
        appVersion = version;
    }

    static class Properties {
        @SerializedName("firstSession")
        boolean firstSession;
        @SerializedName("appVersion")
        String appVersion = DeepLinkEvent.appVersion;
    }

    @SerializedName("type")
    final String type = "deepLink";
    @SerializedName("sessionId")
    final String sessionId;
    @SerializedName("link")
    final String link;
    @SerializedName("createdAt")
    final Date createdAt = DateUtils.now();
    @SerializedName("properties")
    final Properties properties = new Properties();

    DeepLinkEvent(String sessionId, String link) {
        this.sessionId = sessionId;
        this.link = link;
    }
}
