package app.evverex.ui;

import android.content.DialogInterface;

import app.availability.TaggedHelper;

/** The search result dialog (kind 0 empty, 1 list) was closed: the search has ended. */
public final class SearchDismissListener implements DialogInterface.OnDismissListener {
    public final TaggedHelper callback;
    public final int kind;

    public SearchDismissListener(TaggedHelper callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        callback.onCleared();
    }
}
