/*
 * Click handler for buttons of a ButtonSelectPanel. Kind 0 treats them as a single-choice group
 * keyed by an Integer tag. It unchecks and whitens the previous choice, colours the new one green
 * and notifies the panel's listener. Other kinds add or remove a String tag in the panel state's
 * checkedTags as the button's checked state changes.
 */
package app.evverex.ui;

import android.view.View;
import android.widget.CompoundButton;

public final class ToggleClickListener implements View.OnClickListener {
    public final ButtonSelectPanel owner;
    public final int kind;

    public ToggleClickListener(ButtonSelectPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        int value;
        CompoundButton button;
        switch (this.kind) {
            case 0:
                button = (CompoundButton) view;
                value = (Integer) button.getTag();
                ButtonSelectPanel panel = this.owner;
                // Clicking the index already selected does nothing, so the listener is not
                // notified twice.
                if (value != panel.selectedIndex) {
                    CompoundButton previous;
                    if ((previous = panel.selectedButton) != null) {
                        previous.setChecked(false);
                        previous = this.owner.selectedButton;
                        // As ARGB, -1 is opaque white and -16711936 is opaque green (0xFF00FF00).
                        previous.setTextColor(-1);
                    }

                    panel = this.owner;
                    panel.selectedIndex = value;
                    panel.selectedButton = button;
                    button.setTextColor(-16711936);
                    // onStatus receives the new index together with 0 and null.
                    this.owner.listener.onStatus(value, 0, null);
                }

                return;

            default:
                button = (CompoundButton) view;
                String tag = (String) button.getTag();
                value = -1;
                // A CompoundButton toggles before its click listener runs, so isChecked already
                // shows the new state: a checked button adds its tag and turns green, and an
                // unchecked one removes it and turns white.
                if (button.isChecked()) {
                    this.owner.state.checkedTags.add(tag);
                    value = -16711936;
                } else {
                    this.owner.state.checkedTags.remove(tag);
                }

                button.setTextColor(value);
        }
    }
}
