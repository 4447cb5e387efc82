/*
 * Marks an IOException caused by a full device and picks the message to show the user for it.
 */
package app.evverex.ui;

import android.content.Context;

import com.selrovio.evverex.R;

import java.io.IOException;

public final class NoSpaceException extends IOException {
	/**
	 * Chooses between two messages based on what RecordStorage reports about the cache location.
	 */
	public static String getNoSpaceMessage (Context context) {
		return context.getString(RecordStorage.isYahooCacheOnSd(context) ? R.string.ka_nospace_dm2 : R.string.ka_nospace_dm1);
	}

	/**
	 * Throws only when the message contains "No space". A null message, or any other text, returns
	 * without throwing.
	 */
	public static void throwIfNoSpace(IOException e) throws NoSpaceException {
		if (e.getMessage() != null && e.getMessage().contains("No space")) {
			throw new NoSpaceException();
		}
	}
}
