/*
 * Callback that takes a string value with an index and returns a boolean.
 */
package app.evverex.ui;

public interface ValueAcceptor {
    boolean update(String value, int index);
}
