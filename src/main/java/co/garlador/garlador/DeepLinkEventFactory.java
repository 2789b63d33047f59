/*
 * Builds the event from the session's id and the link's string form, or null without a link.
 */
package co.garlador.garlador;

import android.net.Uri;

final class DeepLinkEventFactory {

    private DeepLinkEventFactory() {
    }

    static DeepLinkEvent create(SessionManager.Session session, Uri link) {
        return new DeepLinkEvent(session.id, link == null ? null : link.toString());
    }
}
