/*
 * Gives the current time as a new Date, used for event timestamps.
 */
package co.garlador.garlador;

import java.util.Date;

final class DateUtils {

    private DateUtils() {
    }

    static Date now() {
        return new Date();
    }
}
