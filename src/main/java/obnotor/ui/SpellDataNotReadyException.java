package obnotor.ui;

/**
 * Thrown by a text source whose next text is still being loaded. The check stops and is started
 * again once the text is ready.
 */
public class SpellDataNotReadyException extends RuntimeException {

    public SpellDataNotReadyException() {
    }
}
