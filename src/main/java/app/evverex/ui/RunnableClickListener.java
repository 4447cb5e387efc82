/*
 * Runs the wrapped Runnable on any dialog button click; both kind branches do the same, so kind
 * has no effect on behavior.
 */
package app.evverex.ui;

import android.content.DialogInterface;

public final class RunnableClickListener implements DialogInterface.OnClickListener {

    public final Runnable runnable;
    public final int kind;

	public RunnableClickListener(Runnable runnable, int kind) {
		this.kind = kind;
		this.runnable = runnable;
	}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
		switch(kind) {
		case 0:
			runnable.run();
			return;
		default:
			runnable.run();
			return;
		}
    }
}
