/*
 * Dialog whose content is a ColorWheelView, built in onCreate for the owner activity and mode. The
 * view is wired to a TaggedHelper created with 11 and this dialog.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import app.availability.TaggedHelper;
import app.ui.ViewAdapter;

import com.selrovio.evverex.R;

public final class ProgressPanelDialog extends Dialog {
    public final IndexListener model;
    public final Activity owner;
    public final int mode;

    public ProgressPanelDialog(Activity owner, ViewAdapter model, int mode) {
        super(owner);
        this.model = model;
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaggedHelper callback = new TaggedHelper(11, this);

        // Touching outside the dialog cancels it.
        this.setCanceledOnTouchOutside(true);
        View backend = new ColorWheelView(owner, callback, mode);
        setContentView(backend);
        this.setTitle(R.string.cpd_title);
    }
}
