/*
 * Represents one link event as JSON-mapped fields. The constructor turns a clicked Uri into a data
 * map holding a cleaned-up url and a ReferralCode for the link's _m query value. The getters read
 * back from that map or the fields. buildData sets neither receiverUserId nor senderUserId, so
 * those getters return non-null only when the map was filled some other way, such as by Gson
 * through the serialized names. createdAt and share are likewise left null by the constructor.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Event {

    @Keep
    @com.google.gson.annotations.SerializedName("type")
    final public EventType type;

    @com.google.gson.annotations.SerializedName("data")
    private final Map<String, Object> data;

    @com.google.gson.annotations.SerializedName("isFirstSession")
    private final boolean firstSession;

    @com.google.gson.annotations.SerializedName("createdAt")
    private Date createdAt;

    @com.google.gson.annotations.SerializedName("share")
    private Share share;

    public Event(EventType type, boolean firstSession, Uri link) {
        this.type = type;
        this.firstSession = firstSession;
        this.data = buildData(link);
    }

    private Map<String,Object> buildData(Uri link) {
        StringBuilder builder = new StringBuilder();
        String scheme = link.getScheme();
        int start = 0;
        // Only https links drop their first path segment; for any other scheme, or none, every
        // segment is kept.
        if (scheme != null && scheme.equals("https")) {
            start = 1;
        }
        List<String> segments = link.getPathSegments();
        if (segments.size() <= start) {
            builder.append("/");
        }
        for (int i = start; i < segments.size(); i++) {
            // getPathSegments returns decoded segments, so each one is encoded again before
            // joining.
            builder.append("/").append(Uri.encode(segments.get(i)));
        }
        if (link.getEncodedQuery() != null) {
            builder.append("?").append(link.getEncodedQuery());
        }
        if (link.getEncodedFragment() != null) {
            builder.append("#").append(link.getEncodedFragment());
        }

        // Strip the _m parameter and make sure the remaining query still starts with '?'
        final String url = builder
                .toString()
                .replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "")
                .replaceFirst("^([^?]*)&", "$1?");
        // Read from the decoded query; this is null when the link has no _m parameter, and the
        // ReferralCode is then built around null.
        final String shareId = link.getQueryParameter("_m");

        // Uses an anonymous HashMap subclass initialised in place, so the map's runtime class is
        // not HashMap itself.
        return new HashMap<String, Object>() {{
            put("url", url);
            put("referralCode", new ReferralCode(shareId));
        }};
    }

    @Keep
    public Share getShare() {
        return share;
    }
    /**
     *  Returns raw data about the event
     * @return data about the event
     */
    @Keep
    public Map<String,Object> getData() {
        return data;
    }

    @Keep
    @Nullable
    public String getReceiverUserId() {
        return (String)getData().get("receiverUserId");
    }

    @Keep
    @Nullable
    public String getSenderUserId() {
        return (String)getData().get("senderUserId");
    }

    @Keep
    @Nullable
    public ReferralCode getReferralCode() {
        return (ReferralCode)getData().get("referralCode");
    }

    @Keep
    public String getUrl() {
        String url = (String)getData().get("url");
        // Falls back to "/" when the map has no url entry.
        return url == null ? "/" : url;
    }

    @Keep
    public boolean isFirstSession() {
        return firstSession;
    }

    @Keep
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        return "Event{" +
                "type=" + type +
                ", data=" + data +
                ", firstSession=" + firstSession +
                ", createdAt=" + createdAt +
                ", share=" + share +
                '}';
    }
}
