/*
 * Seek bar listener that stores the bar position in the dialog and shows the derived remain value
 * in a text view; touch start and stop are ignored.
 */
package app.evverex.ui;

import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {

    public final MabikiOptionDialog owner;
    public final TextView label;

    public SeekBarProgressListener(MabikiOptionDialog owner, TextView label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        MabikiOptionDialog owner = this.owner;
        owner.progress = progress;
        // Integer arithmetic with the multiplication first: mabikiLimit 250 at progress 33 gives
        // 8250 / 100 = 82.
        String text = String.valueOf(owner.remain = owner.mabikiLimit * progress / 100);
        this.label.setText(text);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
