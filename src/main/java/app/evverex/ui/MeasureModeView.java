/*
 * Inflates the measuremode_mimi layout directly into this frame, because the frame is passed as
 * the parent, then sets the given text on its mm_mimi text view.
 */
package app.evverex.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrovio.evverex.R;

/**
 * Frame that shows a single label text.
 */
public final class MeasureModeView extends FrameLayout {

    public MeasureModeView(Context context, String txt) {
        super(context);
        TextView txtView = (TextView) ((LayoutInflater)
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.measuremode_mimi, this).findViewById(R.id.mm_mimi);
        txtView.setText(txt);
    }

}
