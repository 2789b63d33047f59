package co.garlador.garlador;

import android.support.annotation.Keep;

import com.fab.fab.fab.fun;

/**
 * Describes a possible state of a share.
 */
@Keep
public enum ShareState {
    @fun(fab = "sent")
    SENT,
    @fun(fab = "clicked")
    CLICKED,
    @fun(fab = "opened")
    OPENED,
    @fun(fab = "installed")
    INSTALLED,
}
