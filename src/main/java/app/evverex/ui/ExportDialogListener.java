/*
 * Handles a click on an export dialog. It reads the chosen format, the file name and two check
 * boxes, then starts an ExportTask with them plus the kind, level, label and date given at
 * construction. The two constructors differ only in parameter order and fix mode 0 or 1. On
 * Android 10 and later, mode 1 also requires a saved export location, and it passes true instead
 * of false as ExportTask's ninth argument.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selrovio.evverex.R;

import java.util.Date;

public final class ExportDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final RadioGroup formatGroup;
    public final EditText nameEdit;
    public final CheckBox checkOne;
    public final CheckBox checkTwo;
    public final int kindId;
    public final int levelId;
    public final String label;
    public final Date date;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                // The format is the position of the checked radio button id within
                // ExternalUtil.exportFormatIds, as found by ExternalUtil.indexOfInt. The which
                // argument of the click is not used.
                int formatIndex = ExternalUtil.indexOfInt(ExternalUtil.exportFormatIds, this.formatGroup.getCheckedRadioButtonId());
                String fileName = this.nameEdit.getText().toString();
                boolean firstChecked = this.checkOne.isChecked();
                boolean secondChecked = this.checkTwo.isChecked();
                // An empty name returns without any message and without starting a task.
                // ExternalUtil.color is read at click time, not when the listener is built.
                if (!TextUtils.isEmpty(fileName)) {
                    new ExportTask(this.activity, fileName, formatIndex, this.kindId, this.levelId, this.label, this.date, ExternalUtil.color, false, firstChecked, secondChecked).execute(new Void[0]);
                    break;
                } else {
                    return;
                }
            }
            default: {
                // On API 29 and later, export needs a URI that BackupUtils has saved under the
                // export key. Without one, a long toast is shown and nothing runs; earlier
                // versions skip this check.
                if (Build.VERSION.SDK_INT >= 29 && BackupUtils.getSavedUri(this.activity, "[SAF@EXPORT]") == null) {
                    Toast.makeText(this.activity, R.string.scma_set_err, 1).show();
                    return;
                }
                int formatIndex2 = ExternalUtil.indexOfInt(ExternalUtil.exportFormatIds, this.formatGroup.getCheckedRadioButtonId());
                String fileName2 = this.nameEdit.getText().toString();
                boolean firstChecked2 = this.checkOne.isChecked();
                boolean secondChecked2 = this.checkTwo.isChecked();
                if (!TextUtils.isEmpty(fileName2)) {
                    new ExportTask(this.activity, fileName2, formatIndex2, this.kindId, this.levelId, this.label, this.date, ExternalUtil.color, true, firstChecked2, secondChecked2).execute(new Void[0]);
                    break;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Sets mode 0. Only the argument order tells this constructor apart from the other, so using
     * the wrong one silently changes which branch runs.
     */
    public ExportDialogListener(
            RadioGroup rg,
            EditText nameEdit,
            CheckBox checkOne,
            CheckBox checkTwo,
            Activity activity,
            int kindId,
            int levelId,
            String label,
            Date date) {
        this.mode = 0;
        this.formatGroup = rg;
        this.nameEdit = nameEdit;
        this.checkOne = checkOne;
        this.checkTwo = checkTwo;
        this.activity = activity;
        this.kindId = kindId;
        this.levelId = levelId;
        this.label = label;
        this.date = date;
    }

    /**
     * Sets mode 1, the branch that checks for a saved export location.
     */
    public ExportDialogListener(
            Activity activity,
            RadioGroup rg,
            EditText nameEdit,
            CheckBox checkOne,
            CheckBox checkTwo,
            int kindId,
            int levelId,
            String label,
            Date date) {
        this.mode = 1;
        this.activity = activity;
        this.formatGroup = rg;
        this.nameEdit = nameEdit;
        this.checkOne = checkOne;
        this.checkTwo = checkTwo;
        this.kindId = kindId;
        this.levelId = levelId;
        this.label = label;
        this.date = date;
    }
}
