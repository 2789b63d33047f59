package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The identity of this install, sent with every exchange with the backend.
 */
class IdentityManager {

    private final SharedPreferences preferences;

    IdentityManager(Context context) {
        preferences = context.getSharedPreferences("garlador-identity", Context.MODE_PRIVATE);
    }

    synchronized String getIdentity() {
        String identity = preferences.getString("identity", null);
        if (identity == null) {
            identity = UUID.randomUUID().toString();
            preferences.edit().putString("identity", identity).commit();
        }
        return identity;
    }

    /**
     * The next exchange is made under a new identity.
     */
    synchronized void resetIdentity() {
        preferences.edit().remove("identity").commit();
    }
}
