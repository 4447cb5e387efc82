/*
 * Reacts to a radio-button change in one of two modes chosen by kind. In mode 0 it rewrites the
 * file name in an EditText so its extension matches the checked button, finding the extension
 * through an array of button ids that lines up with the extension array. In any other mode it
 * shows the description for the picked assist tool and enables or disables the OK button. Tools 3
 * and 4 cannot be confirmed while airplane mode is on.
 */
package app.evverex.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selrovio.evverex.R;

import util.StringUtil;

/** Radio selection listener; kind: 0=file extension choice, other=assist tool choice */
public final class AssistCheckListener implements RadioGroup.OnCheckedChangeListener {
    /**
     * Picks the branch in onCheckedChanged: 0 for the extension switch, anything else for the tool
     * choice.
     */
    public final int kind;
    public final TextView view;
    /**
     * Mode 0 expects a String[] of extensions here; other modes expect the prompt View that holds
     * astool_desc.
     */
    public final Object first;
    /**
     * Mode 0 expects an int[] of radio ids aligned by index with first; other modes expect the
     * Activity used for the airplane-mode check.
     */
    public final Object second;

    public AssistCheckListener(TextView ed_fn, Object mediaExts, Object assistIds, int kind) {
        this.kind = kind;
        this.view = ed_fn;
        this.first = mediaExts;
        this.second = assistIds;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        String fullFn;
        String fn;
        switch (kind) {
            case 0:
                EditText ed_fn = (EditText) view;
                fullFn = ed_fn.getText().toString();
                // Cuts at the last dot, so only the final extension goes: "a.b.old" becomes "a.b"
                // before the new one is appended. A name with no dot is kept whole.
                int iPeri = fullFn.lastIndexOf(".");
                if(iPeri>=0){
                    fn=fullFn.substring(0,iPeri);
                } else {
                    fn=fullFn;
                }

                // The checked radio id is turned into its position in the id array, and the
                // extension at that same position is appended, so the two arrays must stay
                // aligned.
                fn=StringUtil.newBuilder(fn,".")
                        .append(((String[]) first)[ExternalUtil.indexOfInt((int[]) second, i)]).toString();
                ed_fn.setText(fn);
                break;
            default:
                Button btnOk = (Button) view;
                View promptView = (View) first;

                // OK is enabled first. The branches below break out of the switch to keep it
                // enabled, and only fall through to the disable at the end.
                btnOk.setEnabled(true);

                TextView tvDesc = (TextView) promptView.findViewById(R.id.astool_desc);

                if (i == R.id.astool_1) {
                    tvDesc.setText(R.string.ma_assist_desc1);
                    break;
                } else if (i == R.id.astool_2) {
                    tvDesc.setText(R.string.ma_assist_desc2);
                    break;
                } else if (i == R.id.astool_3) {
                    tvDesc.setText(R.string.ma_assist_desc3);
                    // With airplane mode off this breaks and OK stays enabled. With it on, the
                    // code falls through to disable OK, so the description still shows but the
                    // tool can't be confirmed.
                    if (!BackupUtils.isAirplaneModeOn((Activity) second)) {
                        break;
                    }
                } else if (i == R.id.astool_4) {
                    tvDesc.setText(R.string.ma_assist_desc4);
                    if (!BackupUtils.isAirplaneModeOn((Activity) second)) {
                        break;
                    }
                } else {
                    // An id outside the four tools clears the text and falls through to disable
                    // OK.
                    tvDesc.setText("");
                }
                btnOk.setEnabled(false);
                break;
        }
    }
}
