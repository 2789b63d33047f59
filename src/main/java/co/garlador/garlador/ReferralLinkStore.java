package co.garlador.garlador;

import android.content.SharedPreferences;

/**
 * Keeps the referral link (this user's id) that the backend gave.
 */
class ReferralLinkStore {

    private final SharedPreferences preferences;

    ReferralLinkStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    void save(String referralLink) {
        preferences.edit().putString("garlador-link-store", referralLink).apply();
    }

    String get() {
        return preferences.getString("garlador-link-store", null);
    }
}
