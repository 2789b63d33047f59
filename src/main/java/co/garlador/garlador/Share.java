package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shares are records of recipients of user generated content
 * and track the state of a share.
 * <p>
 * To create a Share object when building your own UI, see {@link #Share(Uri, Map)}.
 */
public class Share {
    @SerializedName("id")
    private ReferralCode referralCode;
    @SerializedName("state")
    private ShareState state;
    @SerializedName("createdAt")
    private Date createdAt;
    @SerializedName("updatedAt")
    private Date updatedAt;
    @SerializedName("data")
    private Map<String, String> data;
    @SerializedName("url")
    private Uri url;

    /**
     * Create a new Share with no content and using "/" as URL path.
     */
    public Share() {
        this(null);
    }

    /**
     * Create a new Share without content.
     *
     * @param path adds to share url. A missing leading / is added
     */
    public Share(Uri path) {
        this(path, null);
    }

    /**
     * Create a new Share object with the content.
     *
     * @param url     Path for fragment or deep link. A missing leading / is added
     * @param content Key-Value content pairs, null for no content
     */
    public Share(Uri url, Map<String, String> content) {
        // Sets this.url, so getUrl() is never null after construction.
        normalizeUrl(url);
        // With no referral code, getShareId() returns "".
        this.referralCode = null;
        this.state = ShareState.SENT;
        this.createdAt = DateUtils.now();
        // A non-null map is stored without copying, so later changes by the caller show up in
        // getData().
        this.data = content == null ? new HashMap<String, String>() : content;
    }

    /**
     * Get referred user code of the user who sent this share.
     */
    @Keep
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    /**
     * Set a code for the referred user who sent this share.
     * @param referralCode of the sender
     */
    void setReferralCode(ReferralCode referralCode) {
        this.referralCode = referralCode;
    }

    /**
     * Get the share id of the referral code of this share.
     *
     * @return the share id, empty if there is no referral code
     */
    @Keep
    public String getShareId() {
        return referralCode == null ? "" : referralCode.getShareId();
    }

    /**
     * @return The current state of the Share object
     */
    @Keep
    public ShareState getState() {
        return state;
    }

    /**
     * Get the date when this Share was created.
     *
     * @return time of creation.
     */
    @Keep
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Get the date when this Share was last updated.
     *
     * @return time of last update.
     */
    @Keep
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Get the key-value data content as an Map<String, String>.
     *
     * @return Map<String, String> of share content data
     */
    @Keep
    public Map<String, String> getData() {
        return data;
    }

    /**
     * Get the url path of this share.
     * <p>
     * This always starts with '/' but doesn't contain any of the garlador specific parameters.
     *
     * @return relative path of this URL.
     * @see #buildUrl(ReferralCode, String, String)
     */
    @Keep
    public Uri getUrl() {
        return url;
    }

    /**
     * Normalizes the given url into a relative url whose path starts with "/".
     *
     * @param url possibly null url.
     */
    private void normalizeUrl(Uri url) {
        if (url != null) {
            Uri.Builder normalized = new Uri.Builder();
            // "level/3?x=1#top" becomes "/level/3?x=1#top"; scheme and authority of the input are
            // dropped.
            if (!url.getPath().startsWith("/")) {
                // Make sure URL path always starts with "/".
                normalized.path("/").appendEncodedPath(url.getEncodedPath());
            } else {
                // The path keeps its encoding, and so does the query below.
                normalized.encodedPath(url.getEncodedPath());
            }
            normalized.encodedQuery(url.getEncodedQuery()).fragment(url.getFragment());
            this.url = normalized.build();
        } else {
            this.url = Uri.parse("/");
        }
    }

    @Override
    public String toString() {
        return "Share{" +
                "referralCode=" + referralCode +
                ", state='" + state + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", data=" + data +
                ", url=" + url +
                '}';
    }

    /**
     * Builds the full https URL of this share.
     *
     * <em>The returned URL will contain more than just the content path of the URL!</em>
     *
     * @param userReferral     of the sender
     * @param host             to link to
     * @param universalLinkKey to link to
     * @return Uri of this share
     * @see #getUrl()
     */
    Uri buildUrl(ReferralCode userReferral, String host, String universalLinkKey) {
        // The root path "/" is dropped so that the link ends at "/K" instead of "/K/".
        String contentPath = this.url.getPath().equals("/") ? "" : this.url.getEncodedPath();
        Uri.Builder url = new Uri.Builder();
        url.scheme("https");
        url.authority(host);
        // With universalLinkKey K, the content path "/level/3" becomes "/K/level/3".
        url.encodedPath(String.format(Locale.ENGLISH, "/%s%s", universalLinkKey, contentPath));
        if (this.url.getQuery() != null) {
            // The original query is kept as it is; the referral parameter below is appended after
            // it with "&".
            url.encodedQuery(this.url.getEncodedQuery());
        }
        // With userId "abcdefgh" and shareId "123", "_m=abcdefgh123" is added.
        if (userReferral != null && userReferral.getUserId() != null) {
            // Attach referral parameter only if the user id is known.
            url.appendQueryParameter("_m", userReferral.getUserId() + userReferral.getShareId());
        }
        url.fragment(this.url.getFragment());
        return url.build();
    }
}
