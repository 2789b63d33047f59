package co.garlador.garlador;

/**
 * A view that can't be captured.
 */
class CaptureException extends Exception {

    CaptureException(String message) {
        super(message);
    }
}
