/*
 * Keeps the export dialog in step with the selected format radio button. It sets the visibility of
 * the extra button, the KML description and the optional sub view, enables or clears the enable
 * checkbox, and replaces the file name's extension with the one for the chosen format.
 */
package app.evverex.ui;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.selrovio.evverex.R;

import util.StringUtil;

public final class ExportFormatListener implements RadioGroup.OnCheckedChangeListener {

	public final Button extraButton;

	public final View descriptionView;

	public final CheckBox enableBox;

	public final boolean useSubView;

	public final View subView;

	public final CheckBox subCheckBox;

	public final EditText fileNameField;

	public ExportFormatListener(Button extraButton, View descriptionView, CheckBox enableBox, boolean useSubView, View subView, CheckBox subCheckBox, EditText fileNameField) {
		this.extraButton = extraButton;
		this.descriptionView = descriptionView;
		this.enableBox = enableBox;
		this.useSubView = useSubView;
		this.subView = subView;
		this.subCheckBox = subCheckBox;
		this.fileNameField = fileNameField;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		Button button = extraButton;
		// The extra button appears only for expformat2 and expformat3. It uses GONE otherwise, so
		// it takes no layout space.
		if (checkedId == R.id.expformat2 || checkedId == R.id.expformat3) {
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
		}

		View desc = descriptionView;
		View txtDesc = desc.findViewById(R.id.txtTrackExpKmlDesc);
		// The description uses INVISIBLE rather than GONE, so it keeps its space and the layout
		// does not shift between formats.
		int vis = checkedId == R.id.expformat2 ? View.VISIBLE : View.INVISIBLE;
		txtDesc.setVisibility(vis);

		CheckBox box = enableBox;
		// Only expformat1 and expformat4 allow the checkbox. For every other format it is also
		// unchecked, so a checked state is not carried into a format where it cannot be changed.
		if (checkedId == R.id.expformat1 || checkedId == R.id.expformat4) {
			box.setEnabled(true);
		} else {
			box.setEnabled(false);
			box.setChecked(false);
		}

		// The sub view shows only for expformat1, and its checkbox is cleared on every format
		// change. The step is skipped when useSubView is false or subView is null.
		if (useSubView) {
			View v = subView;
			if (v != null) {
				int vis2 = checkedId == R.id.expformat1 ? View.VISIBLE : View.GONE;
				v.setVisibility(vis2);
				subCheckBox.setChecked(false);
			}
		}

		EditText field = fileNameField;
		String str = field.getText().toString();
		// Cuts the name at its last dot, so "track.gpx" becomes "track" before the new extension
		// is added. A name with no dot is kept whole.
		int index = str.lastIndexOf(".");
		if (index >= 0)
			str = str.substring(0, index);
		StringBuilder sb = StringUtil.withSuffix(str, ".");
		// exportFormatIds and exportFormatExts are parallel arrays. The extension is taken at the
		// index where checkedId sits in the id array.
		String ext = ExternalUtil.exportFormatExts[ExternalUtil.indexOfInt(ExternalUtil.exportFormatIds, checkedId)];
		sb.append(ext);
		field.setText(sb.toString());
	}
}
