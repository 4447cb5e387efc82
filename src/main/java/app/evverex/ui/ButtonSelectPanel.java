package app.evverex.ui;

import android.widget.CompoundButton;

import java.util.HashSet;
import java.util.Set;

/**
 * Owner of a row of toggle buttons (ToggleClickListener). Single-select rows keep the selected
 * button and report each new choice to listener; multi-select rows keep the checked tags in state.
 */
public final class ButtonSelectPanel {
    public int selectedIndex = -1;
    public CompoundButton selectedButton;
    public StatusCallback listener;
    public final Selection state = new Selection();

    /** Multi-select state: the tags of the checked buttons. */
    public static final class Selection {
        public final Set<String> checkedTags = new HashSet<String>();
    }
}
