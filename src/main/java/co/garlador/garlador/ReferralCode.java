package co.garlador.garlador;

import android.content.SharedPreferences;
import android.support.annotation.Keep;

import java.util.Locale;

/**
 * Referral code of a user.
 * <p>
 * It can be reconstructed by concatenating userId and shareId together.
 */
public class ReferralCode {
    private String userId;
    private String shareId;

    private SharedPreferences preferences;

    /**
     * Create a referralCode, prepare it to read the user id from shared preferences if requested.
     *
     * @param userId         String userId, null to read it from the preferences
     * @param shareId        String shareId of the referred user, empty for non-shared/referred users
     * @param preferences    Preferences for possible preferred userId
     */
    ReferralCode(String userId, String shareId, SharedPreferences preferences) {
        this.userId = userId;
        this.shareId = shareId;
        this.preferences = preferences;
    }

    /**
     * ReferralCode constructor that splits the given referral into an 8 character userId
     * and the remaining shareId. Null or shorter input gives an empty shareId.
     *
     * @param referral of this user.
     */
    ReferralCode(String referral) {
        // With null or short input userId stays null, so toString() returns null and getUserId()
        // returns null because there are no preferences.
        if (referral == null || referral.length() < 8) {
            this.shareId = "";
        } else {
            // "abcdefgh123" gives userId "abcdefgh" and shareId "123"; exactly 8 characters gives
            // an empty shareId.
            this.userId = referral.substring(0, 8);
            this.shareId = referral.substring(8, referral.length());
        }
    }

    /**
     * Constructor without a userId.
     * Will use the preferences link if it exists.
     *
     * @param shareId String shareId of the referred user, empty for non-shared/referred users
     * @param preferences    Preferences for possible preferred userId
     */
    ReferralCode(String shareId, SharedPreferences preferences) {
        this(null, shareId, preferences);
    }

    /**
     * Get the userId identified by this referralCode.
     *
     * @return String preferred userId, null if undefined/unreferred
     */
    @Keep
    public String getUserId() {
        String id = null;
        // A stored userId always wins over the preference value.
        if (userId != null) {
            id = userId;
        } else if (preferences != null) {
            // Always check the preferences if userId is undefined.
            id = preferences.getString("garlador-referral-link", null);
        }
        return id;
    }

    /**
     * Get the shareId identified by this referralCode.
     *
     * @return String shareId of the referred user, empty for non-shared users
     */
    @Keep
    public String getShareId() {
        return shareId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReferralCode that = (ReferralCode) o;

        // A code without a stored userId has a null toString() and equals only itself.
        return toString() != null && toString().equals(that.toString());
    }

    @Override
    public int hashCode() {
        return userId != null ? userId.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Uses only the stored userId; the preference fallback of getUserId() is not consulted
        // here.
        return userId != null ?
                String.format(Locale.ENGLISH, "%s%s", userId, shareId) :
                null;
    }
}
