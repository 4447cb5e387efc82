/*
 * Handles a button click for two group dialogs, with the behavior fixed by which constructor built
 * the listener. Mode 0 shows a progress dialog and starts a DeleteTrackThread for the selected
 * groups. Mode 1 checks a new group name, stores it and saves the group map. When KmiCheckTask is
 * enabled it also builds entries for the group's tracks; it then refreshes the activity's state
 * and views.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

import sync.GroupEntry;
import sync.KmiCheckTask;

import java.util.ArrayList;
import java.util.Iterator;

public final class KukanDialogListener implements DialogInterface.OnClickListener{
	public final KukanAct activity;
	
	/**
	 * payload and target are typed by mode: in mode 0 they hold the Runnable and the int[] of
	 * selected groups, in mode 1 the String[] name holder and the EditText.
	 */
	public final Object payload;
	public final int groupId;
	public final int mode;
	public final Object target;
	
	public KukanDialogListener(KukanAct activity,int[] selectedGroups,int groupId,Runnable pb){
		mode=0;
		this.activity=activity;
		this.target=selectedGroups;
		this.groupId=groupId;
		this.payload=pb;
	}
	
	public KukanDialogListener(KukanAct activity, EditText field, String[] nameToSet,int groupId){
		mode=1;
		this.activity=activity;
		this.target=field;
		this.payload=nameToSet;
		this.groupId=groupId;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which){
		switch(mode){
			case 0:{
				int[] selectedGroups=(int[])target;
				int size=selectedGroups.length;

				KukanAct a=activity;
				DetachAwareProgressDialog progressDlg=BackupUtils.createProgressDialog(a, a.getString(R.string.ka_batchedit_delete_d1));
				progressDlg.show();

				DeleteTrackThread t=new DeleteTrackThread(this, progressDlg, size);

				t.start();
				break;
			}
			case 1:{
				EditText field=(EditText)target;
				// Embedded line breaks and tabs are removed but spaces are kept, so a name made
				// only of spaces passes the empty check.
				String newName=field.getText().toString().replace("\n", "").replace("\t", "");
				
				int flgOk=1;
				if("".equals(newName))flgOk=0;
				if(flgOk==1){
					// Rejects a name equal to element 0 of any groupMap value, so reusing any
					// existing group name, the current one included, shows the error.
					for(Iterator i = activity.groupMap.values().iterator(); i.hasNext(); ){
						String name=((String[])i.next())[0];
						if(name.equals(newName)){
							flgOk=0;break;
						}
					}
				}
				// On rejection only the error dialog is shown and nothing is saved.
				if(flgOk==0){
					KukanAct a=activity;
					AlertDialog.Builder builder=new AlertDialog.Builder(a);
					builder.setTitle("");
					builder.setMessage(R.string.ka_group_rename_err);
					builder.setPositiveButton(R.string.dialog_ok, new ClickHandler(18));
					builder.show();
					break;
				}
			
				final String[] nameToSet = (String[])payload;
				// The new name goes into the caller's array before groupMap is saved, so the save
				// carries it when that array is one of groupMap's values.
				nameToSet[0] = newName;
				
				KukanAct a=activity;
				TrackExporter.saveGroups(a, a.groupMap);
				
				there:{
					if(!KmiCheckTask.isEnabled(a))break there;
					
					ArrayList kmiList=new ArrayList();
					// Tracks are keyed by start time in milliseconds; tracks with no entry in
					// nameMap are skipped.
					for(Iterator i2 = RecordStorage.readKukanList(a, groupId).iterator(); i2.hasNext(); ){
						TrackEntry item2 = (TrackEntry)i2.next();
						long k=item2.startTime.getTime();
						String[] s=(String[])a.nameMap.get(k);
						if(s == null)continue;
						
						GroupEntry kme= KmiCheckTask.toEntry(s);
						kme.key=String.valueOf(k);
						kme.groupName=newName;
						kmiList.add(kme);
					}
					com.google.android.gms.internal.auth.m_2.h0(a, kmiList);
				}
				// After saving, the auto-backup routine runs, then the undo state, name cache,
				// group list and title are refreshed in that order.
				BackupUtils.restoreAutoBackup(a);
				
				a.resetUndo();
				a.clearNameCache();
				a.reloadGroups();
				a.updateTitle();
				break;
			}
		}
	}

}
