/*
 * Receives a broadcast, logs its "referrer" string extra, and when present parses it as a URI and
 * hands it to Garlador's deep-link handling.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Keep;
import android.util.Log;

public class ReferralReceiver extends BroadcastReceiver {
    @Keep
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.i("ReferralReceiver", "Received the following intent " + referrer);
        // A missing extra gives null, so such broadcasts are only logged.
        if (referrer != null) {
            Garlador.handleDeepLink(Uri.parse(referrer));
        }
    }
}
