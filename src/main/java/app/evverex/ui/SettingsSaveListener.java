/*
 * One dialog listener whose two constructors set mode and reuse the same general fields for
 * different widgets. Mode 0 saves measurement settings from a tab host, two radio groups, a number
 * field and a spinner. It writes them into default preferences and run preferences, clears
 * RecordStorage caches and refreshes MainAct's buttons. Mode 1 saves an AGPS update interval and
 * two checkbox flags, then runs an optional follow-up, which its constructor always leaves null.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.DRadioGroup;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.SettingAct;

// Copies the dialog's selected values into stored preferences.
public final class SettingsSaveListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final RadioGroup group;
    /**
     * The fields host, view, text and control change type with mode: in mode 0 they hold a
     * TabHost, a DRadioGroup, an EditText and a Spinner; in mode 1 a String array of interval
     * values, two CheckBoxes and null.
     */
    public final Object host;
    public final int[] values;
    public final Activity activity;
    public final View view;
    public final TextView text;
    public final Object control;

    public SettingsSaveListener(TabHost  host,RadioGroup group,DRadioGroup  killGroup,EditText editText,Activity activity,Spinner spinnerStockSec,int[] positionValues) {
        mode = 0;
        this.host = host;
        this.group = group;

        this.view = killGroup;
        this.text = editText;
        this.activity = activity;
        this.control = spinnerStockSec;
        this.values = positionValues;
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
        switch(mode) {
        case 0:
            // The tab is stored 1-based, so the first tab is saved as 1.
            int tabid = ((TabHost)host).getCurrentTab() + 1;

            int idIpMethod = group.getCheckedRadioButtonId();
            int[] indices = SettingAct.indices;
            // Position of the checked button; index 0 stands for no choice.
            int iIpMethod = ExternalUtil.indexOfInt(new int[]{0, R.id.measmode_11, R.id.measmode_12, R.id.measmode_13, R.id.measmode_14},
                    idIpMethod);

            int idMmtKill = ((DRadioGroup)view).selectedId;
            int iMmtKill = ExternalUtil.indexOfInt(new int[]{0, R.id.measmode_21, R.id.measmode_22, R.id.measmode_23, R.id.measmode_24,
                    R.id.measmode_25, R.id.measmode_26}, idMmtKill);

            // The default 10 is kept when the field does not parse as an integer, and a parsed 0
            // is raised to 1.
            int iMmdKill = 10;
            try{
                iMmdKill = Integer.parseInt( ((EditText)text).getText().toString() );
            }catch(NumberFormatException e){
            }
            if( 0 == iMmdKill ) iMmdKill = 1;

            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            edit.putInt("PK_MM0",tabid);
            edit.putInt("PK_MM1",iIpMethod);
            edit.putInt("PK_MM2",iMmtKill);
            edit.putInt("PK_MM3",iMmdKill);
            // commit writes synchronously here, while the run-preference write below uses apply.
            edit.commit();

            RecordStorage.cachedMeasureMode0 = null;

            // The spinner value is saved only when the chosen tab number is not 3.
            if(tabid != 3) {

                Spinner spinnerStockSec = ((Spinner)control);
                // values maps spinner positions to stored numbers, so selecting position 2 saves
                // values[2] under p15b.
                int iStockSec = values[spinnerStockSec.getSelectedItemPosition()];

                edit = RecordStorage.getRunPrefs(activity).edit();
                edit.putInt("p15b",iStockSec);
                edit.apply();

                RecordStorage.cachedStorageMode = null;
            }

            if(activity instanceof MainAct){
                MainAct mainAct = ((MainAct)activity);
                mainAct.refreshButtons(true);
            }
            return;
        default:
            int idAgpsUp = group.getCheckedRadioButtonId();
            int iAgpsUp = ExternalUtil.indexOfInt(values,idAgpsUp);
            // The checked button's position in values indexes the matching entry of the host
            // string array. That entry is parsed and saved back as a string, so the third button
            // stores host[2].
            int nAgpsUp = Integer.parseInt( ((String[])host)[iAgpsUp] );

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putString("PK_AGPSUP",String.valueOf(nAgpsUp));
            editor.commit();

            // The first checkbox and then the second are passed to setRunFlags in that order.
            RecordStorage.setRunFlags(activity, ((CheckBox)view).isChecked(), ((CheckBox)text).isChecked());

            // Run the optional follow-up action.
            Runnable runAfterRecConf = (Runnable)control;
            if( runAfterRecConf != null ){
                runAfterRecConf.run();
            }
            return;
        }
    }

    public SettingsSaveListener(String[] host, int[] values, RadioGroup radioGroup, Activity activity, CheckBox smsCheckBox, CheckBox webApiCheckBox) {
        mode = 1;
        this.host = host;
        this.values = values;
        this.group = radioGroup;
        this.activity = activity;

        this.view = smsCheckBox;
        this.text = webApiCheckBox;
        this.control = null;
    }
}
