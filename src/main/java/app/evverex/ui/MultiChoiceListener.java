/*
 * Keeps a set of checked item positions in step with a multi-choice dialog: checking adds the
 * position and unchecking removes it. target must be a Set<Integer>. Kinds 0 and 1 behave the
 * same, and any other kind ignores clicks.
 */
package app.evverex.ui;

import android.content.DialogInterface;

import java.util.Set;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final Object target;
    public final int kind;

    public MultiChoiceListener(int k, Object set) {
        target = set;
        kind = k;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        switch (kind) {
            case 0:
                // Because the target is a Set, checking the same item more than once leaves a
                // single entry.
                Set<Integer> set0 = (Set<Integer>) target;
                if (isChecked) {
                    set0.add(which);
                } else {
                    set0.remove(which);
                }
                return;
            case 1:
                Set<Integer> set = (Set<Integer>) target;
                if (isChecked) {
                    set.add(which);
                } else {
                    set.remove(which);
                }
                return;
        }
    }
}
