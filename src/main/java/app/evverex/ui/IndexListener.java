/*
 * Callback that receives a selected position as an int.
 */
package app.evverex.ui;

public interface IndexListener {

    void onItemSelected(int pos);
}
