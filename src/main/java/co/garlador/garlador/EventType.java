/*
 * Kinds of Event, each read from and written to JSON under the camel-case name in its annotation.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;

@Keep
public enum EventType {
    @com.google.gson.annotations.SerializedName("receivedShareOpened")
    RECEIVED_SHARE_OPENED,

    @com.google.gson.annotations.SerializedName("sentShareOpened")
    SENT_SHARE_OPENED,

    @com.google.gson.annotations.SerializedName("linkClicked")
    LINK_CLICKED
}
