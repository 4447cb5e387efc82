/*
 * Applies a rename entered in a dialog. It strips unwanted characters from the name and tag and
 * rejects an empty name with an error dialog. Otherwise it sets both on the entry, puts the value
 * of entry.A() into the metadata map under metaDt, writes the map out and runs the callback.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selrovio.evverex.R;

import java.util.Map;

public final class RenameClickListener implements DialogInterface.OnClickListener {
   public final EditText nameField;
   public final EditText tagField;
   public final Activity activity;
   public final androidx.fragment.app.g_2 entry;
   public final Map metaMap;
   public final long metaDt;
   public final Runnable callback;

   public RenameClickListener(EditText nameField, EditText tagField, Activity activity, androidx.fragment.app.g_2 entry, Map metaMap, long metaDt, Runnable callback) {
      this.nameField = nameField;
      this.tagField = tagField;
      this.activity = activity;
      this.entry = entry;
      this.metaMap = metaMap;
      this.metaDt = metaDt;
      this.callback = callback;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // The name loses newlines and tabs, but the tag loses only tabs, so line breaks survive in
      // tags. For example, "a\tb\nc" becomes the name "abc".
      String name = this.nameField.getText().toString().replace("\n", "").replace("\t", "");
      String tag = this.tagField.getText().toString().replace("\t", "");
      // The cleaned text is stored as each field's view tag, even when the rename is then
      // rejected.
      this.nameField.setTag(name);
      this.tagField.setTag(tag);
      // The check runs after stripping, so a name made only of newlines and tabs counts as empty.
      // Spaces are not stripped, so a name of spaces passes.
      if ("".equals(name)) {
         (new AlertDialog.Builder(this.activity)).setTitle("").setMessage(R.string.ka_rename_err).setPositiveButton(R.string.dialog_ok, new ClickHandler(13)).show();
      } else {
         this.entry.e = name;
         this.entry.f = tag;
         // The callback runs only after writeMetaMap returns.
         this.metaMap.put(this.metaDt, this.entry.A());
         RecordStorage.writeMetaMap(this.activity, this.metaMap);
         this.callback.run();
      }

   }
}
