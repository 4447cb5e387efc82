/*
 * Dialog button listener whose effect depends on mode. Mode 2 sets GoogleDriveSync.cancelled, and
 * mode 23 stores the pressed button's which value in ExternalUtil.retryCount. Every other mode
 * does nothing.
 */
package app.evverex.ui;

import android.content.DialogInterface;

public final class ClickHandler implements DialogInterface.OnClickListener {

	public final int mode;

	public ClickHandler(int mode) {
		super();
		this.mode = mode;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		// ほとんどのボタンは何もしない

		switch (mode) {

			case 2:
				GoogleDriveSync.cancelled = true;
				break ;

			// Mode 23 has no break, so after recording the button it falls into the shared break
			// below.
			case 23:
				// 押されたボタンを記録する
				ExternalUtil.retryCount = which;

			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				break;

			default:
				break;
		}
	}
}
