package app.evverex.ui;

public interface ValueAcceptor {
    /**
     * Returns whether value, found at position index, is taken.
     */
    boolean accept(String value, int index);
}
