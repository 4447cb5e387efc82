/*
 * Checked exception that carries another exception as its cause and adds nothing else.
 */
package app.evverex.ui;

public final class WrappedException extends Exception {

    public WrappedException(Exception cause) {
        super(cause);
    }
}
