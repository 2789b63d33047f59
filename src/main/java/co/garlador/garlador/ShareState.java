package co.garlador.garlador;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Describes a possible state of a share.
 */
@Keep
public enum ShareState {
    @SerializedName("sent")
    SENT,
    @SerializedName("clicked")
    CLICKED,
    @SerializedName("opened")
    OPENED,
    @SerializedName("installed")
    INSTALLED,
}
