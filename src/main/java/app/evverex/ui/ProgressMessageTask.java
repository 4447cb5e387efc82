/*
 * Formats a progress message from the task's prefix, the fraction as a whole percent and an
 * optional detail, then sets it on the task's progress dialog.
 */
package app.evverex.ui;

import com.selrovio.evverex.R;
import util.StringUtil;

public final class ProgressMessageTask implements Runnable {

    public final String detail;
    public final GDriveImportTask progressTask;
    public final float fraction;

	public ProgressMessageTask(GDriveImportTask task, String detailMessage, float fraction) {
		progressTask = task;
		detail = detailMessage;
        this.fraction = fraction;
	}

    @Override
    public final void run() {
        GDriveImportTask p = progressTask;

        String detailMessage = detail;
        String extra;
        // A null detail adds nothing. Otherwise the detail goes on a new line, and outside a Drive
        // import a hint naming a settings path follows after a blank line.
        if (detailMessage == null) {
	        extra = "";
        } else {
	        extra = "\n".concat(detailMessage);
            if (!p.isGdriveImport) {
	            extra = StringUtil.newBuilder(extra, "\n\n")
	                    .append(p.activity.getString(R.string.gdi_progresshint,
                            p.activity.getString(R.string.ma_menu_pref)
                                    + "-"
                                    + p.activity.getString(R.string.fu_gdexport1_dt)
                                    + "-"
                                    + p.activity.getString(R.string.sa_restoremerge_t)))
	                    .toString();
            }
        }

        // The cast truncates, so 0.456 shows as 45%.
        p.progressDialog.setMessage(p.progressMessage
				+ (int) (fraction * 100)
				+ "%"
				+ extra);
    }
}
