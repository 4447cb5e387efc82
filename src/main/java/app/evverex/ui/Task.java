/*
 * Single-method callback type with no arguments and no result.
 */
package app.evverex.ui;

public interface Task {
		void perform();
}
