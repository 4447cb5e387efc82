package com.selrovio.evverex_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.c;

import com.selrovio.evverex.R;

import app.evverex.ui.ExternalUtil;
import app.evverex.ui.DialogClickListener2;
import app.evverex.ui.DismissListener;
import app.evverex.ui.SdCopyClickListener;

import java.io.File;

/**
 * Shows the "com.selrovio/evverex" folder and the app data folder on the SD card with OK and Cancel
 * buttons. This happens only on KitKat and later with external SD in use; otherwise an info dialog
 * is shown and dismissing it is handled by DismissListener.
 */
public class SdCopyKitkatAct extends Activity {

	public static boolean IS_IN_DEBUG = false;

    public File evverexDir;
    public File sdAppDir;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the storage call so debug logging applies from the start.
        IS_IN_DEBUG = ExternalUtil.isDebuggable(this);

        c storage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new c(11)
        														   : new c(12);
        storage.e(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && SdCardManageAct.isUsingExternalSd(this)){
        	setContentView(R.layout.sdcopykitkat);

        	String extSdPath = SdCardManageAct.getSavedSdPath(this);
        	// evverexDir is the fixed folder under the SD root; sdAppDir follows getAppDataRelPath.
        	evverexDir = new File(extSdPath, "com.selrovio/evverex");
        	sdAppDir = new File(extSdPath, SdCardManageAct.getAppDataRelPath(this));
        	String mes = getString(R.string.scka_mes, evverexDir.getAbsolutePath(), sdAppDir.getAbsolutePath());

            ((TextView)findViewById(R.id.txtSdCopyKitkatT)).setText(mes);
            ((Button)findViewById(R.id.btnSdCopyKitkatOk)).setOnClickListener(new SdCopyClickListener(this, 0));
            ((Button)findViewById(R.id.btnSdCopyKitkatCancel)).setOnClickListener(new SdCopyClickListener(this, 1));

		} else {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.app_name);
	    	builder.setMessage(getString(R.string.scka_appname) + "\n" + getString(R.string.scka_notneed));
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton(R.string.dialog_close, new DialogClickListener2(0));

            AlertDialog dlg = builder.show();
	    	dlg.setOnDismissListener(new DismissListener(3, this));

		}

    }

}
