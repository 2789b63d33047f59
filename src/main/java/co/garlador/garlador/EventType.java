package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * Kept so shrinking tools do not rename or strip the constants.
 */
@Keep
public enum EventType {
    @com.fab.fab.fab.fun(fab = "receivedShareOpened")
    RECEIVED_SHARE_OPENED,

    @com.fab.fab.fab.fun(fab = "sentShareOpened")
    SENT_SHARE_OPENED,

    @com.fab.fab.fab.fun(fab = "linkClicked")
    LINK_CLICKED
}
