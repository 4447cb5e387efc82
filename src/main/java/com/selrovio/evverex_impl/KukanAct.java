/*
 * Shows recorded tracks sorted into groups, with one ListView per group as a page of a ViewPager,
 * and lets the user chart, edit, move, export, delete and import tracks. reloadGroups builds the
 * parallel lookups groupMap, groupIdMap and groupNameList from the stored group file.
 * loadGroupList fills one page's adapter from RecordStorage and the meta map nameMap.
 * refreshVisibleRows repaints only the rows on screen, using caches filled by background keepers
 * that onResume starts and onPause stops. The static helpers work from a Context alone: they
 * compute per-track distance and record counts with file caches, format durations, delete tracks
 * and add groups. Menu items, buttons and dialogs all lead into onMenuAction, onActivityResult or
 * onRequestPermissionsResult, which share the current tab state currentIndex and currentGroupId.
 */
package com.selrovio.evverex_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.b0_2;
import androidx.appcompat.widget.s_2;
import androidx.appcompat.widget.x0;
import androidx.appcompat.widget.y0;
import androidx.fragment.app.g_2;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.internal.auth.l_2;
import com.google.android.gms.internal.auth.m_2;
import com.selrovio.evverex.R;

import androidx.core.content.ContextCompat;
import app.evverex.ui.BackgroundTask;
import app.evverex.ui.BackupUtils;
import app.evverex.ui.BookmarkDeleteListener;
import app.evverex.ui.BookmarkRowAdapter;
import app.evverex.ui.CityNameKeeper;
import app.evverex.ui.ClickHandler;
import app.evverex.ui.ColorPalette;
import app.evverex.ui.DeferredTask;
import app.evverex.ui.DetachAwareProgressDialog;
import app.evverex.ui.DialogClickListener3;
import app.evverex.ui.DialogClickListener5;
import app.evverex.ui.DismissClickListener;
import app.evverex.ui.DismissListener;
import app.evverex.ui.DriveAuthThread;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.FileReceiveObserver;
import app.evverex.ui.FileUtil;
import app.evverex.ui.GpsCache;
import app.evverex.ui.GpxImportTask;
import app.evverex.ui.GpxUtil;
import app.evverex.ui.GroupListSelect;
import app.evverex.ui.ItemActionListener;
import app.evverex.ui.KukanActionClickListener;
import app.evverex.ui.KukanClickListener2;
import app.evverex.ui.KukanDialogListener;
import app.evverex.ui.KukanMenuClickListener;
import app.evverex.ui.KukanUploadClickListener;
import app.evverex.ui.MoveDialogClickListener;
import app.evverex.ui.NoSpaceException;
import app.evverex.ui.PageAdapter;
import app.evverex.ui.PagerPageListener;
import core.RecordCodec;
import app.evverex.ui.RecordStorage;
import app.evverex.ui.RenameClickListener;
import app.evverex.ui.RenumberClickListener;
import app.evverex.ui.SavedDialogTask;
import app.evverex.ui.SettingsDismissListener;
import app.evverex.ui.SpeedDescKeeper;
import app.evverex.ui.StringListAdapter;
import app.evverex.ui.ThumbnailKeeper;
import app.evverex.ui.TrackEntry;
import app.evverex.ui.TrackExporter;
import app.evverex.ui.TrackPoint;
import app.evverex.ui.UiUpdateTask;
import sync.GroupEntry;
import sync.KmiCheckTask;
import util.StringUtil;
import app.availability.TaggedHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instance fields hold the state of the current tab and list. Static fields and helpers are also
 * read by the listener and task classes it creates.
 */
public class KukanAct extends Activity {

	/**
	 * Set in onCreate from ExternalUtil.isDebuggable. It controls debugLog output, stack-trace
	 * printing, and the rethrow in scrollToIndex.
	 */
	public static boolean debugFlag;
	/** The same flag (set with debugFlag in onCreate) under the names the helper classes read. */
	public static boolean debugEnabled, KEEP, debug;
	/**
	 * Shared by loadGroupList, which uses it for default track labels, and parseDay.
	 * SimpleDateFormat keeps mutable state, so its format and parse calls must not overlap across
	 * threads.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Stays 1.0 until onCreate stores the display density. onCreate uses it to size the 85-unit
	 * placeholder thumbnail.
	 */
	public static float density = 1.0F;
	public boolean speedDescEnabled;
	/**
	 * Parsed in onCreate from the PKKSPE2 preference, default "1", and handed to SpeedDescKeeper.
	 * A value of 3 makes gmEmptyMsg2 a newline.
	 */
	public int gmEnabledText;
	/**
	 * Placeholder text shown, invisible, in the speed line while its description is still being
	 * computed. It is "\n" for text mode 3 and "" otherwise.
	 */
	public String gmEmptyMsg2;
	public CityNameKeeper cityNameKeeper;
	public boolean gmEnabledCity;
	public boolean enableBorder;
	public FileReceiveObserver fileReceiveObserver;
	public TextView listBottomTxt;
	public boolean chizroidInstalled;
	public boolean batchMode;
	/**
	 * Track ids ticked in batch mode. refreshVisibleRows checks each row's trackId against it, and
	 * it is cleared each time batch mode is switched on.
	 */
	public TreeSet<Integer> selectedIds;
	/**
	 * Running total of deleted items for the undo link, mirrored in the backup preferences under
	 * KEY_PRIMARY_INDEX. Zero means not loaded yet, so addUndoCount first reads the stored total;
	 * resetUndo puts it back to zero.
	 */
	public int undoCount;
	public String undoMsg;
	public TextView listTopTxt;
	/**
	 * Action held back while a permission request is pending. onRequestPermissionsResult runs it
	 * once the grant arrives.
	 */
	public Runnable pendingRunnable;
	/**
	 * Re-entrance guard so that a refreshVisibleRows call arriving while one is in progress
	 * returns at once.
	 */
	public volatile boolean refreshing;
	/**
	 * Items of the current group's adapter, re-pointed on each refreshVisibleRows. A non-empty
	 * list ends with a blank TrackEntry added by loadGroupList, and rows whose entry has no
	 * startTime are skipped when repainting.
	 */
	public ArrayList trackList;
	public PageAdapter pageAdapter;
	public ViewPager viewPager;
	public ListView listView;
	public BookmarkRowAdapter adapter;
	public boolean stopped;
	public ColorPalette theme;
	/**
	 * Track meta records keyed by start time in milliseconds (Long) to String[]. It is loaded
	 * lazily by loadGroupList, and editTrack and showTrackMenu throw if it is still null.
	 */
	public Map nameMap;
	public Bitmap emptyBmp;
	public int currentIndex; // index into the group tabs
	/**
	 * Group id of the tab at currentIndex, taken from groupIdMap. It is the key into adapterMap
	 * and listViewMap.
	 */
	public int currentGroupId;
	/**
	 * Tab index at the moment selectingIndex was recorded. The highlight applies only while this
	 * equals currentIndex, so the same row position on another tab stays plain.
	 */
	public int lastSelectingKukanIndex;
	/**
	 * Tab position to group id, numbered in groupMap iteration order by reloadGroups.
	 */
	public HashMap groupIdMap;
	/**
	 * Group id to {name, order position as text}, as returned by loadGroupMap. addGroup renumbers
	 * the order texts in place.
	 */
	public LinkedHashMap groupMap;
	/**
	 * Group names in tab order, parallel to groupIdMap.
	 */
	public ArrayList groupNameList;
	public ThumbnailKeeper thumbKeeper;
	public SpeedDescKeeper speedDescKeeper;
	public final Handler handler = new Handler();
	/**
	 * Row position of the highlighted track, or null for none. onResume restores it from
	 * PK_KSELECT.
	 */
	public Integer selectingIndex = null;
	/**
	 * Group id to that page's BookmarkRowAdapter, put by loadGroupList.
	 */
	public final HashMap adapterMap = new HashMap();
	/**
	 * Group id to the ListView of that page. It is read by refreshVisibleRows and walked by
	 * refreshAll.
	 */
	public final HashMap listViewMap = new HashMap(); //ListView
	/**
	 * Filled in onCreate from GoogleDriveBackupService.getLocalTrackChanges, but only when the
	 * GDRVABK preference p3 is true.
	 */
	public final HashSet driveIds = new HashSet();
	public boolean gmEnabledTh = false;
	/**
	 * Its field e holds the search MenuItem, set in onCreateOptionsMenu and collapsed in onPause.
	 */
	public final l_2 menuHolder = new l_2(15);
	/**
	 * Tab position to display name with track count, filled by groupNameAt. clearNameCache empties
	 * it on every loadGroupList so counts are recomputed.
	 */
	public final HashMap nameCache = new HashMap();

	private static final int REQ_KSET = 1;
	private static final int REQ_CHIZROID = 2;
	private static final int REQ_BT_SEND = 103;
	private static final int REQ_BT_RECV = 104;
	private static final int REQ_CHART = 105;
	private static final int REQ_SAF_IMPORT = 106;
	private static final int REQ_SAF_EXPORT = 107;
	/**
	 * Used as a permission request code, which Android reports through onRequestPermissionsResult.
	 * It therefore does not clash with REQ_CHART, an activity result code that has the same value.
	 */
	private static final int RTYPE_BT = 105;

	/**
	 * Preference key under which the undo total is kept in the backup preferences.
	 */
	private static final String KEY_PRIMARY_INDEX = "p2";

	/**
	 * Looks up the track's meta record by its start time and returns without launching anything
	 * when there is none. A null hrb is filled from field h of the parsed record. The group, start
	 * time, name, description and field f go to ChartAct as extras, and its result comes back to
	 * onActivityResult under request code i.
	 */
	public static void openChart(Activity activity, int i, TrackEntry trackEntry, String md, String hrb) {
		int ntk = trackEntry.trackId;
		int idaityoo = trackEntry.sourceId;
		final Date itimer = trackEntry.startTime;

		Map smCache = RecordStorage.loadMetaMap(activity);
		String[] aSdPrm = (String[])smCache.get(Long.valueOf(trackEntry.startTime.getTime()));
		if(aSdPrm==null) { return; }
		g_2 afs = g_2.B(aSdPrm);

		if(hrb==null) { hrb = (String)afs.h; }
		String whtTy = (String)afs.f;
		Intent mInt = new Intent(activity, ChartAct.class);
		mInt.putExtra("SL", ntk);
		mInt.putExtra("GN", idaityoo);
		mInt.putExtra("SD", itimer.getTime());
		mInt.putExtra("KN", md);
		mInt.putExtra("MAN", hrb);
		mInt.putExtra("KD", whtTy);
		activity.startActivityForResult(mInt, i);
	}

	/**
	 * Sets which function rows of the track dialog are visible. With defunc true every optional
	 * row shows; otherwise most depend on helper packages being installed. The map and service
	 * containers are hidden when none of their buttons remain. For example, with defunc false and
	 * no MyTracks below Nougat, both map buttons are GONE, so llTfExMap is hidden too.
	 */
	public static void setupTrackFunctions(Context ap, final View d, boolean defunc) {
		// The link text toggles between show-all and show-fewer. UiUpdateTask receives the current
		// defunc so it can redraw with the opposite setting.
		ExternalUtil.setUnderlineLink((TextView) d.findViewById(R.id.txtTfAllShow), ap.getString(defunc ? R.string.ka_show_notallfunctions : R.string.ka_show_allfunctions), new UiUpdateTask(ap, d, defunc));

		boolean isYwt = ExternalUtil.isPackageInstalled(ap, "com.selrovio.yt_watch") || ExternalUtil.isPackageInstalled(ap, "com.selrovio.yt_watch_g");
		d.findViewById(R.id.llTfEtc).setVisibility(isYwt ? View.VISIBLE : View.GONE);
		d.findViewById(R.id.llTfExWidget).setVisibility(defunc ? View.VISIBLE : View.GONE);
		boolean gpPhoto = defunc || ExternalUtil.isPackageInstalled(ap, "com.selrovio.gpxpsearch_g") || ExternalUtil.isPackageInstalled(ap, "com.selrovio.gpxpsearch");
		d.findViewById(R.id.llTfPhoto).setVisibility(gpPhoto ? View.VISIBLE : View.GONE);
		boolean isDmap = defunc || ExternalUtil.isPackageInstalled(ap, "com.selrovio.dmap_upload");
		d.findViewById(R.id.llTfDmap).setVisibility(isDmap ? View.VISIBLE : View.GONE);
		d.findViewById(R.id.btnTfExChizroid).setVisibility(defunc ? View.VISIBLE : View.GONE);
		d.findViewById(R.id.btnTfExMyTracks).setVisibility(!RecordStorage.isNougatOrLater() && ExternalUtil.isPackageInstalled(ap, "com.google.android.maps.mytracks") ? View.VISIBLE : View.GONE);
		// Hides the whole external-map row when both of its buttons ended up hidden.
		if(d.findViewById(R.id.btnTfExChizroid).getVisibility()==View.GONE && d.findViewById(R.id.btnTfExMyTracks).getVisibility()==View.GONE) {
			d.findViewById(R.id.llTfExMap).setVisibility(View.GONE);
		} else { d.findViewById(R.id.llTfExMap).setVisibility(View.VISIBLE); }
		boolean ekDft = defunc || ExternalUtil.isPackageInstalled(ap, "com.selrovio.evverex_rcon");
		d.findViewById(R.id.imgTfStrava).setVisibility(ekDft ? View.VISIBLE : View.GONE);
		d.findViewById(R.id.btnTfExStrava).setVisibility(ekDft ? View.VISIBLE : View.GONE);
		d.findViewById(R.id.btnTfExTwitter).setVisibility(defunc || ExternalUtil.isFlashInstalled(ap) ? View.VISIBLE : View.GONE);
		d.findViewById(R.id.btnTfExGCalendar).setVisibility(defunc ? View.VISIBLE : View.GONE);
		// Same rule for the service row: it is hidden only when Strava, Twitter and Calendar are
		// all hidden.
		if(d.findViewById(R.id.btnTfExStrava).getVisibility()==View.GONE
				&& d.findViewById(R.id.btnTfExTwitter).getVisibility()==View.GONE
				&& d.findViewById(R.id.btnTfExGCalendar).getVisibility()==View.GONE) {
			d.findViewById(R.id.llTfExService).setVisibility(View.GONE);
		} else { d.findViewById(R.id.llTfExService).setVisibility(View.VISIBLE); }

		d.findViewById(R.id.llTfExBluetooth).setVisibility(defunc ? View.VISIBLE : View.GONE);
	}

	/**
	 * Offers every group plus a trailing "new group" choice, and returns early when no groups are
	 * loaded. Requires reloadGroups to have filled act's group lookups. Example: groups at tabs
	 * 0..2 with currentIndex 1 give labels [g0, "× g1", g2, prefix+name] and keys [id0, id1, id2,
	 * 20000]. The new-group label uses the id that nextGroupId would give next.
	 */
	public static void showMoveGroupDialog(KukanAct act, final Activity context, final int[] aindLi, int currentGroupIdIndex, final Runnable rs) {
		if(act.groupNameList.size()==0) { return; }
		int size = act.groupNameList.size();

		int[] keyList2 = new int[size+1];
		String[] groupParams = new String[act.groupNameList.size()+1];

		for(int i=0; i<act.groupNameList.size(); i++) {
			groupParams[i] = (i==act.currentIndex ? "\u00d7 " : "") + act.groupNameAt(i);
			keyList2[i] = (Integer)act.groupIdMap.get(i);
		}
		// key for creating a new group
		keyList2[size] = 20000;
		// The name shown for the new group comes from nextGroupId over the current groupMap, e.g.
		// keys {0,1,4} give id 5.
		groupParams[size] = act.getString(R.string.ka_newgroup_prefix) + groupNameFor(context, nextGroupId(act.groupMap));

		GroupListSelect p = new GroupListSelect(context, true, groupParams, keyList2, act.currentIndex);
		String thTitle = act.getString(R.string.ka_move_group_t);
		p.show(context, new s_2(act, keyList2, context, aindLi, currentGroupIdIndex, rs), null, thTitle, true);
	}

	/**
	 * Confirms deletion of the given items. KukanDialogListener gets the items, the tab index and
	 * doAfter, while cancel only closes the dialog.
	 */
	public static void showDeleteConfirm(final KukanAct c, String label, final int[] gindLi, final int currentGroupIdIndex, final Runnable doAfter) {
		AlertDialog.Builder b2 = new AlertDialog.Builder(c);
		b2.setTitle(label);
		b2.setMessage(R.string.ka_del_dm);
		b2.setPositiveButton(R.string.dialog_ok, new KukanDialogListener(c,gindLi,currentGroupIdIndex,doAfter));
		b2.setNegativeButton(R.string.dialog_cancel, new ClickHandler(15));
		b2.show();
	}

	/**
	 * Repaints the visible rows and then posts a DeferredTask one second later, but does nothing
	 * once act.stopped is set. Any exception from the repaint or the post is swallowed, so that
	 * round is skipped without reposting.
	 */
	public static void scheduleRefresh(KukanAct act) {
		if(!act.stopped) {
			try {
				act.refreshVisibleRows();
				act.handler.postDelayed(new DeferredTask(act, 5), 1000L);
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Moves the list to e+para, clamped into the list bounds; a null e does nothing. Example:
	 * e=10, para=-2 and 5 items give min(8,4)=4, so row 4 is selected. Errors are rethrown only in
	 * debug builds.
	 */
	public static void scrollToIndex(KukanAct act, final Integer e, int para) {
		if(e!=null) {
			try {
				int indexRef = Math.max(0,Math.min(e.intValue()+para,act.trackList.size()-1));
				act.listView.setSelection(indexRef);
			} catch(Exception e2) {
				if(debugFlag) { throw new RuntimeException(e2); }
			}
		}
	}

	/**
	 * Remembers the row as selected, then opens the chart for it under REQ_CHART so a result of 10
	 * reloads the lists. Tracks without a meta record use the no-name label and an empty
	 * description. Returns quietly when trackList is null but throws when nameMap is null.
	 */
	public static void editTrack(KukanAct c, int index) {
		RecordStorage.setSelectedIndex(c, index);
		ArrayList list = c.trackList;
		if(list==null) { return; }
		if(c.nameMap==null) {
			throw new IllegalStateException("MMN01");
		}

		Long tstYatta = Long.valueOf(((TrackEntry)list.get(index)).startTime.getTime());
		final String[] prmc = (String[])c.nameMap.get(tstYatta);

		String trName;
		String dText;

		if(prmc!=null) {
			g_2 afs = g_2.B(prmc);
			trName = (String)afs.e;
			dText = (String)afs.h;
		} else {
			trName = c.getString(R.string.ka_noname);
			dText = "";
		}

		openChart(c, REQ_CHART, (TrackEntry)c.trackList.get(index), trName, dText);
	}

	/**
	 * The message depends on whether RecordStorage reports the Yahoo cache as stored on the SD
	 * card.
	 */
	public static void showNoSpaceDialog(Activity c) {
		AlertDialog.Builder ab = new AlertDialog.Builder(c);
		ab.setIcon(android.R.drawable.ic_dialog_alert);
		ab.setTitle(R.string.ka_nospace_dt);
		ab.setMessage(RecordStorage.isYahooCacheOnSd(c) ?
				R.string.ka_nospace_dm2 : R.string.ka_nospace_dm1);
		ab.setPositiveButton(R.string.dialog_close, new ClickHandler(16));
		ab.show();
	}

	/**
	 * Adds count to the persisted undo total and updates the undo link. Example: stored 3,
	 * undoCount 0, count 2 → undoCount is loaded as 3, becomes 5, and 5 is committed synchronously
	 * before the message is rebuilt.
	 */
	public static void addUndoCount(KukanAct c, int count) {
		if(c.undoCount == 0) {
			SharedPreferences p = BackupUtils.getBackupPrefs(c);
			c.undoCount = p.getInt(KEY_PRIMARY_INDEX, 0);
		}
		c.undoCount += count;
		SharedPreferences p = BackupUtils.getBackupPrefs(c);
		SharedPreferences.Editor p2 = p.edit();
		p2.putInt(KEY_PRIMARY_INDEX, c.undoCount);
		p2.commit();
		c.undoMsg = c.getString(R.string.ka_undodel_items, Integer.valueOf(c.undoCount));
		c.updateUndoText();
	}

	/**
	 * Marks the row as selected and highlighted for this tab, then reads the track's name,
	 * description and field f from its meta record, with defaults when absent. With selChizroid
	 * true it hands the track straight to the Chizroid app. Otherwise it opens the function dialog
	 * and binds every button to a listener carrying the track's ids. Returns when trackList is
	 * null and throws when nameMap is null.
	 */
	public static void showTrackMenu(final KukanAct ap, final int index, boolean selChizroid) {
		RecordStorage.setSelectedIndex(ap, index);

		ap.selectingIndex = index;
		ap.lastSelectingKukanIndex = ap.currentIndex;
		ArrayList trackList = ap.trackList;
		if(trackList==null) { return; }

		if(ap.nameMap==null) {
			throw new IllegalStateException("MMN02");
		}
		int itmGroupId = ((TrackEntry)trackList.get(index)).trackId;
		int itmRecordId = ((TrackEntry)ap.trackList.get(index)).sourceId;
		final Date stbTim = ((TrackEntry)ap.trackList.get(index)).startTime;
		Long attrKey = ((TrackEntry)ap.trackList.get(index)).startTime.getTime();
		final String[] prmArray = (String[])ap.nameMap.get(attrKey);

		String ctxTitle, ctxDescr, car;
		if(prmArray!=null) {
			g_2 frm = g_2.B(prmArray);
			ctxTitle = (String)frm.e;
			ctxDescr = (String)frm.h;
			car = (String)frm.f;
		} else {
			ctxTitle = ap.getString(R.string.ka_noname);
			car = "";
			ctxDescr = "";
		}
		if(selChizroid) {
			ExternalUtil.launchChizroid(ap, itmGroupId, itmRecordId, ctxTitle, stbTim, ctxDescr);
		} else {
			final View d = ap.getLayoutInflater().inflate(R.layout.trackfunc, null);
			final AlertDialog b2 = new AlertDialog.Builder(ap)
					.setTitle(ctxTitle).setView(d)
					.setNegativeButton(R.string.dialog_close, new ClickHandler(11)).show();
			// DismissListener(2, ap) is attached after show, so it runs however the dialog closes,
			// including through any function button.
			b2.setOnDismissListener(new DismissListener(2, ap));

			Button chartBtn = (Button) d.findViewById(R.id.btnTfChart);
			chartBtn.setOnClickListener(new DismissClickListener(ap, b2, index));
			Button editBtn = (Button) d.findViewById(R.id.btnTfEdit);
			editBtn.setOnClickListener(new ItemActionListener(ap, attrKey, b2, itmRecordId));
			Button mvBtn = (Button) d.findViewById(R.id.btnTfGroupMove);
			mvBtn.setOnClickListener(new MoveDialogClickListener(ap, itmGroupId, itmRecordId, b2));
			Button expBtn = (Button) d.findViewById(R.id.btnTfExport);
			expBtn.setOnClickListener(new KukanClickListener2(ap, itmGroupId, itmRecordId, ctxTitle, stbTim));
			Button delBtn = (Button) d.findViewById(R.id.btnTfDel);
			delBtn.setOnClickListener(new KukanClickListener2(itmGroupId, itmRecordId, b2, ap, ctxTitle));
			Button etBtn = (Button) d.findViewById(R.id.btnTfEdTool);
			etBtn.setOnClickListener(new ItemActionListener(ap, index, b2, attrKey));

			d.findViewById(R.id.btnTfPhoto).setOnClickListener(new KukanActionClickListener(ap, b2, itmGroupId, itmRecordId, ctxTitle, stbTim, ctxDescr, 0));
			d.findViewById(R.id.btnTfSendDmap).setOnClickListener(new KukanActionClickListener(ap, b2, itmGroupId, itmRecordId, ctxTitle, stbTim, ctxDescr, 1));
			d.findViewById(R.id.btnTfExChizroid).setOnClickListener(new KukanUploadClickListener(ap, b2, itmGroupId, itmRecordId, ctxTitle, stbTim, ctxDescr));
			d.findViewById(R.id.btnTfExMyTracks).setOnClickListener(new KukanClickListener2(ap, b2, itmGroupId, itmRecordId, ctxTitle, stbTim));
			d.findViewById(R.id.btnTfExStrava).setOnClickListener(new KukanActionClickListener(ap, b2, itmGroupId, itmRecordId, ctxTitle, car));
			d.findViewById(R.id.btnTfExTwitter).setOnClickListener(new MoveDialogClickListener(ap, b2, itmGroupId, itmRecordId));
			d.findViewById(R.id.btnTfExGCalendar).setOnClickListener(new ItemActionListener(ap, b2, index, ctxTitle));
			d.findViewById(R.id.btnTfExSmartW).setOnClickListener(new DialogClickListener5(itmGroupId, itmRecordId, b2, ap, ctxTitle));
			d.findViewById(R.id.btnTfExWidget).setOnClickListener(new DialogClickListener5(ap, b2, itmGroupId, itmRecordId, ctxTitle, stbTim));
			d.findViewById(R.id.btnTfExBluetooth).setOnClickListener(new KukanMenuClickListener(ap, b2, itmGroupId, itmRecordId, ctxTitle, stbTim));

			// The "run" preference p20 equal to 1 turns on the show-all-functions mode of
			// setupTrackFunctions.
			SharedPreferences p = ap.getSharedPreferences("run", Context.MODE_PRIVATE);
			boolean kfunc = p.getInt("p20",0)==1;
			setupTrackFunctions(ap, d, kfunc);
		}
	}

	/**
	 * Creates a group with id max(existing)+1 and an order position stored as text in element 1,
	 * saves the map, and returns the new id. With afterI, later groups shift down one place and
	 * the new one takes afterI+1. Example: orders 0,1,2 and afterI=1 → old 2 becomes 3, new gets
	 * 2. Without afterI it goes after the highest order, which is 1 for an empty map. An empty
	 * title falls back to groupNameFor.
	 */
	public static int addGroup(Context context, Map group, Integer afterI, String title) {
		final int rn = nextGroupId(group);
		final int i2;
		if(afterI!=null) {
			i2 = afterI.intValue();
			Iterator it = group.values().iterator();
			while(it.hasNext()) {
				String[] aryK = (String[])it.next();
				int index = Integer.parseInt(aryK[1]);
				if(index>i2) {
					aryK[1] = String.valueOf(index+1);
				}
			}
			afterI = i2+1;
		} else {
			int u3 = 0;
			Iterator it = group.values().iterator();
			while(it.hasNext()) {
				String[] aryK = (String[])it.next();
				int index = Integer.parseInt(aryK[1]);
				if(index>u3) {
					u3 = index;
				}
			}
			afterI = u3+1;
		}
		String[] li = {TextUtils.isEmpty(title) ? groupNameFor(context,rn) : title, String.valueOf(afterI)};
		group.put(rn, li);
		TrackExporter.saveGroups(context, group);
		return rn;
	}

	/**
	 * Returns the track's total length in metres, summed from straight-line distances between
	 * consecutive points, each rounded to the nearest metre. A cached number in the kd cache file
	 * is used only when that file is newer than the track file and not empty. Otherwise the points
	 * are read, the sum is written back to the cache, and a full disk leaves the cache unwritten
	 * without failing.
	 */
	public static int countTrackPoints(Context context, TrackEntry index) {
		int groyupIdId2 = index.trackId;
		int loggingFileIndex = index.sourceId;
		File loadPath2 = RecordStorage.getKukanFile(context, loggingFileIndex);
		final File cfKd = GpsCache.kdCacheFile(context, groyupIdId2, loggingFileIndex);
		if(cfKd.canRead() && cfKd.lastModified()>loadPath2.lastModified()) {
			int groyupIdId3 = index.trackId;
			int loggingFileIndex2 = index.sourceId;
			boolean r = Receive.debugEnabled || MainAct.debug;
			final File cFileKd = GpsCache.kdCacheFile(context, groyupIdId3, loggingFileIndex2);
			String cacheStr = null;
			if(!cFileKd.canRead()) {
				if(r) {
					GpsCache.logFileCache("Can't read:"+cFileKd.getAbsolutePath());
				}
			} else {
				String cacheStrLi2 = FileUtil.readFileText(cFileKd);
				if(!cacheStrLi2.equals("")) {
					if(r) {
						GpsCache.logFileCache("use cache file:"+cFileKd.getAbsolutePath());
					}
					cacheStr = cacheStrLi2;
				} else if(r) {
					GpsCache.logFileCache("Empty file:"+cFileKd.getAbsolutePath());
				}
			}
			if(cacheStr!=null) {
				return Integer.parseInt(cacheStr);
			}
		}

		ArrayList list = RecordStorage.readRecords(context, index.trackId, index.sourceId);
		// An empty track returns 0 without writing any cache.
		if(list.isEmpty()) { return 0; }

		int jGpsDist = 0;
		int latitude2 = 0;
		int longitude2 = 0;
		for(int i = 0; i< list.size(); i++) {
			TrackPoint rec = (TrackPoint)list.get(i);
			if(i>0) {
				// Coordinates are kept as integer micro-degrees, so 35681236 becomes 35.681236
				// before the distance is taken.
				jGpsDist += (int)(GpxUtil.distanceMeters(latitude2/1E06F, longitude2/1E06F, rec.latitudeE6/1E06F, rec.longitudeE6/1E06F)+0.5);
			}
			longitude2 = rec.longitudeE6;
			latitude2 = rec.latitudeE6;
		}
		int groyupIdId = index.trackId;
		int loggingFileIndex3 = index.sourceId;
		String regVal = String.valueOf(jGpsDist);
		File cFile = GpsCache.kdCacheFile(context, groyupIdId, loggingFileIndex3);
		try {
			FileUtil.writeText(cFile, regVal, false);
			GpsCache.logFileCache("saved to cache:"+cFile.getAbsolutePath());
		} catch (NoSpaceException e) {
		}
		return jGpsDist;
	}

	/**
	 * Counts the records of one track, using a kpc cache file keyed by source and track id when it
	 * is newer than the track file. A cached 0 or unparsable text counts as no cache, so the count
	 * is redone. The count is written back even when it is 0.
	 */
	public static int readRecordCount(Context context, TrackEntry index) {
		int groyupIdId2 = index.trackId;
		int loggingFileIndex = index.sourceId;
		boolean r = Receive.debugEnabled || MainAct.debug;
		final File loadPath2 = RecordStorage.getKukanFile(context, loggingFileIndex);
		final File cfKp = new File(GpsCache.getCachePath(context, false) + File.separator + "kpc" + loggingFileIndex + "-" + groyupIdId2 + ".dat");
		int cTmp = 0;
		// Newer-than check: a track file modified after the cache was written invalidates the
		// cached count.
		if(cfKp.canRead() && cfKp.lastModified()>loadPath2.lastModified()) {
			String cacheStr0 = FileUtil.readFileText(cfKp);
			if(!"".equals(cacheStr0)) {
				if(r) { GpsCache.logFileCache("use cache file:"+cfKp.getAbsolutePath()); }
				try{
					cTmp = Integer.parseInt(cacheStr0);
				} catch(NumberFormatException e) {
					cTmp = 0;
				}
			}
		}
		if (cTmp>0) {
			return cTmp;
		}

		int groyupIdId3 = index.trackId;
		File f = RecordStorage.getKukanFile(context, index.sourceId);
		RecordStorage.logTrackFileAcc("readRecList. f="+f.getAbsolutePath());
		RandomAccessFile rafTr2 = null;
		int records;
		try {
			rafTr2 = new RandomAccessFile(f, "r");
			// Skips trackId+1 fixed 36-byte records before counting; e.g. trackId 4 starts at byte
			// 180.
			rafTr2.seek((groyupIdId3+1)*36);
			byte[] buf0 = new byte[36];
			records = 0;
			// A short final read of fewer than 36 bytes also ends the count.
			while(rafTr2.read(buf0)==36) {
				byte[] rec = RecordCodec.decode(buf0);
				// Bytes 8 and 9 of the decoded record form a little-endian signed 16-bit value.
				// Example: 0xD0 and 0x8A give 138*256+208=35536, which minus 65536 is -30000.
				int d1 = rec[8];
				if(d1<0) { d1 += 256; }
				int d2 = rec[9];
				if(d2<0) { d2 += 256; }
				long dspd = d2*256+d1;
				if(dspd>32767L) { dspd -= 65536L; }
				// a value of -30000 ends the track
				if((int)dspd==-30000) {
					break;
				}
				records++;
			}
		} catch(FileNotFoundException e) {
			RecordStorage.logTrackFileAcc(e.toString());
			// A missing track file counts as zero records, while other I/O failures abort with a
			// RuntimeException.
			records = 0;
		} catch(IOException e) {
			throw new RuntimeException(e);
		} finally {
			if(rafTr2!=null) {
				try {
					rafTr2.close();
				} catch(IOException e) {
				}
			}
		}

		int groyupIdId = index.trackId;
		int loggingFileIndex2 = index.sourceId;
		final File cFileKp = new File(GpsCache.getCachePath(context, false)+File.separator+"kpc"+loggingFileIndex2+"-"+groyupIdId+".dat");
		try {
			FileUtil.writeText(cFileKp, String.valueOf(records), false);
			GpsCache.logFileCache("saved to cache:"+cFileKp.getAbsolutePath());
		} catch (NoSpaceException e) {
		}
		return records;
	}

	/**
	 * Builds a duration text from hour, minute, second and day unit strings. Example 3725 s (1h 2m
	 * 5s): full form is 1h2min5sec, and compact form drops the seconds, giving 1h2min. Compact
	 * form over 24 hours shows whole days only, e.g. 90000 s gives 1 day. Compact form from 10
	 * hours up shows hours only, and 45 s gives 45sec in either form.
	 */
	public static String formatDuration(Context c, int allSec, boolean needCompactFormat) {
		int h = allSec/3600;
		int mi = (allSec%3600)/60;
		int sec = allSec%60;
		String r1;
		if(needCompactFormat && h>24) {
			r1 = h/24 + c.getString(R.string.ka_span_day);
		} else {
			String r2;
			if(needCompactFormat && (mi>0 || h>0)) {
				r2 = "";
			} else {
				r2 = sec+c.getString(R.string.ka_span_sec);
			}
			// Minutes are added when there are any hours or minutes, except in compact form at 10
			// hours or more.
			if((mi>0 || h>0) && (!needCompactFormat || h<10)) {
				r2 = mi+c.getString(R.string.ka_span_min) + r2;
			}
			r1 = h>0 ? h+c.getString(R.string.ka_span_hour)+r2 : r2;
		}
		return r1;
	}

	/**
	 * Splits its argument with the same 3600 and 60 divisors used for seconds. Example: 7260 gives
	 * h=2 and mi=1, so the text is 2h1min, and 0 gives an empty string.
	 */
	public static String formatMinutes(Context c, int allMin) {
		int h = allMin/3600;
		int mi = (allMin%3600)/60;
		String r1 = "";
		if(mi>0 || h>0) { r1 = mi+c.getString(R.string.ka_span_min); }
		return h>0 ? h+c.getString(R.string.ka_span_hour)+r1 : r1;
	}

	/**
	 * Removes one track. When makeJwslist is set and KmiCheckTask is enabled, it first builds a
	 * deleted-entry from the meta record, which must happen before that record is removed.
	 * Failures in that step are only logged. Then it rewrites the record file without the track's
	 * range, drops the meta record keyed by start time m1, and deletes the bitmap, distance,
	 * speed, measurement, city and kc caches. Only a NoSpaceException from unshielded steps
	 * reaches the caller.
	 */
	public static void deleteTrack(Context a, long m1, int vf1, int vf2, boolean makeJwslist) throws NoSpaceException {
		if(makeJwslist && KmiCheckTask.isEnabled(a)) {
			try {
				LinkedHashMap metaDataMapo = RecordStorage.loadMetaMap(a);
				if(metaDataMapo.get(m1)!=null) {
					GroupEntry uo = KmiCheckTask.toEntry((String[])metaDataMapo.get(m1));
					uo.key = String.valueOf(m1);
					uo.groupName = ((String[])loadGroupMap(a).get(vf2))[0];
					uo.deleted = true;
					m_2.h0(a, Collections.singletonList(uo));
					TrackExporter.appendToUiList(a, Collections.singletonList(uo));
				}
			} catch(Exception e) {
				debugLog(e.toString());
				if(debugFlag) { e.printStackTrace(); }
			}
		}
		RecordStorage.copyRecordsWithoutRange(a, vf1, vf2);
		Long tstYatta = Long.valueOf(m1);
		Map metaMap = RecordStorage.loadMetaMap(a);
		metaMap.remove(tstYatta);
		RecordStorage.writeMetaMap(a, metaMap);
		RecordStorage.logTrackFileAcc("Removed KukanAttribDataLine:"+tstYatta);
		GpsCache.deleteBitmapCache(a, m1);
		GpsCache.deleteKdCache(a,vf1,vf2);
		GpsCache.deleteSpeedCache(a,vf1,vf2);
		GpsCache.deleteMsrCache(a,vf1,vf2);
		GpsCache.deleteCityCache(a, vf1, vf2);
		GpsCache.deleteKcCache(a,vf2);
	}

	/**
	 * Edits a track's name and second field in a dialog and returns at once when the track has no
	 * meta record. Each field's tag keeps its original text, so the listeners can compare old and
	 * new values. RenameClickListener receives the map, key and onSaved for the save.
	 */
	public static void showTrackSettings(final Activity activity, final Map map, long tstYatta, Runnable onSaved) {
		String[] prmc = (String[])map.get(Long.valueOf(tstYatta));
		if(prmc==null) { return; }

		final View setting = activity.getLayoutInflater().inflate(R.layout.tracksetting, null);
		final EditText txt1 = (EditText) setting.findViewById(R.id.trackset_edit1);
		final EditText txt2 = (EditText) setting.findViewById(R.id.trackset_edit2);
		g_2 afs = g_2.B(prmc);
		txt1.setText((String)afs.e);
		txt2.setText((String)afs.f);
		txt1.setTag((String)afs.e);
		txt2.setTag((String)afs.f);

		final Dialog dialog = new AlertDialog.Builder(activity)
			.setIcon(R.drawable.ic_edit)
			.setTitle(R.string.ka_tracksetting_dt)
			.setView(setting)
			.setPositiveButton(R.string.dialog_ok, new RenameClickListener(txt1,txt2,activity,afs, map, tstYatta,onSaved))
			.setNegativeButton(R.string.dialog_cancel, new ClickHandler(12))
		.show();

		dialog.setOnDismissListener(new SettingsDismissListener(txt1,txt2,activity,dialog,1));
	}

	/**
	 * Id 0 gets the fixed system-group name; other ids get the group prefix followed by the id,
	 * e.g. 3 gives prefix+"3".
	 */
	public static String groupNameFor(Context c, int groyupIdId) {
		if(groyupIdId == 0) {
			return c.getString(R.string.ka_group_system);
		}
		return c.getString(R.string.ka_group) + groyupIdId;
	}

	/**
	 * Largest key plus one, counting from a floor of 0, so an empty map gives 1 and {0,1,4} gives
	 * 5.
	 */
	public static int nextGroupId(Map map) {
		int aiu = 0;
		for(Iterator it = map.keySet().iterator(); it.hasNext(); ) {
			Integer key = (Integer)it.next();
			if(key > aiu) {
				aiu = key;
			}
		}
		aiu++;
		return aiu;
	}

	/**
	 * Calendar day constant, 1 for Sunday through 7 for Saturday, in the device's default time
	 * zone.
	 */
	public static int dayOfWeek(Date date) {
		final Calendar clndr = new GregorianCalendar();
		clndr.setTimeInMillis(date.getTime());
		return clndr.get(Calendar.DAY_OF_WEEK);
	}

	/** The day of the week (as dayOfWeek) of a date text in dateFormat; 0 when the text does not parse. */
	public static int parseDay(String dateText) {
		try {
			return dayOfWeek(DATE_FORMAT.parse(dateText));
		} catch (java.text.ParseException e) {
			return 0;
		}
	}

	/**
	 * Reads the stored groups in file order. When the file yields none, it returns five defaults
	 * with ids 0 to 4 and order equal to id, without saving them.
	 */
	public static LinkedHashMap loadGroupMap(Context context) {
		LinkedHashMap grp1 = TrackExporter.readGroupMap(TrackExporter.getGroupFile(context));
		// fall back to five default groups
		if(grp1.isEmpty()) {
			for(int i = 0; i < 5; i++) {
				grp1.put(i, new String[]{groupNameFor(context, i), String.valueOf(i)});
			}
		}
		return grp1;
	}

	/**
	 * Writes only when debugFlag is set.
	 */
	public static void debugLog(String msg) { if(debugFlag) { Log.d("**evverex KukanAct", msg); }}

	/**
	 * Repaints only the rows now on screen, taking adapter and list for currentGroupId first, so
	 * it also re-points adapter, trackList and listView. Row position is firstVisiblePosition plus
	 * child index. For the speed, city and thumbnail features a cached value is shown. A missing
	 * value is queued to its keeper and the slot is left INVISIBLE, which keeps row height stable
	 * until the next repaint. The loop stops early once stopped is set.
	 */
	public final void refreshVisibleRows() {
		if(refreshing) { return; }
		refreshing = true;
		try {
			synchronized(this) {
				BookmarkRowAdapter rowAdapter = (BookmarkRowAdapter)adapterMap.get(currentGroupId);
				adapter = rowAdapter;
				if(rowAdapter!=null) { trackList = rowAdapter.items; }
				ListView currentList = (ListView)listViewMap.get(currentGroupId);
				listView = currentList;
				if(currentList!=null && trackList!=null) {
					int firstVisiblePosition = currentList.getFirstVisiblePosition();
					int visibleItemCount = listView.getChildCount();
					for(int i = 0; i<visibleItemCount && !stopped; i++) {
						View rowView = listView.getChildAt(i);
						int position = firstVisiblePosition+i;
						TrackEntry list1 = (TrackEntry)trackList.get(position);
						if(list1!=null && list1.startTime!=null) {
							TextView lt1 = (TextView)rowView.findViewById(R.id.ltext1);
							TextView lt6 = (TextView)rowView.findViewById(R.id.ltext5);
							TextView dText = (TextView)rowView.findViewById(R.id.ltext7);
							ImageView tPin = (ImageView)rowView.findViewById(R.id.img1);
							ImageView tImg = (ImageView)rowView.findViewById(R.id.img_thumb);
							Integer ind = selectingIndex;
							// Highlight only the selected row, and only on the tab where it was
							// selected.
							if(ind!=null && position==ind.intValue() && lastSelectingKukanIndex==currentIndex) {
								tPin.setImageResource(R.drawable.track_pink);
								lt1.setTextColor(-16711936);
							} else {
								tPin.setImageResource(R.drawable.track);
								lt1.setTextColor(theme.titleColor);
							}
							if(speedDescEnabled) {
								SpeedDescKeeper speedKeeper = speedDescKeeper;
								if(speedKeeper==null) {
									lt6.setText(gmEmptyMsg2);
									lt6.setVisibility(View.INVISIBLE);
								} else {
									long tst = list1.startTime.getTime();
									ConcurrentHashMap descs = speedKeeper.cache;
									String spd1 = descs!=null ? (String)descs.get(tst) : null;
									if(spd1!=null) {
										// An empty cached description means the track has none, so
										// the line is removed instead of shown blank.
										if("".equals(spd1)) {
											lt6.setVisibility(View.GONE);
										} else {
											lt6.setText(spd1);
											lt6.setVisibility(View.VISIBLE);
										}
									} else {
										speedDescKeeper.queuePoint(list1);
										lt6.setText(gmEmptyMsg2);
										lt6.setVisibility(View.INVISIBLE);
									}
								}
							} else {
								lt6.setVisibility(View.GONE);
							}
							if(!gmEnabledCity) {
								dText.setVisibility(View.GONE);
							} else {
								CityNameKeeper cityKeeper = cityNameKeeper;
								if(cityKeeper!=null) {
									long tstYatta = list1.startTime.getTime();
									ConcurrentHashMap names = cityKeeper.resolved;
									String tKey2 = names!=null ? (String)names.get(tstYatta) : null;
									if(tKey2!=null) {
										dText.setText(tKey2);
										dText.setVisibility(View.VISIBLE);
									} else {
										cityNameKeeper.enqueue(list1);
										dText.setVisibility(View.INVISIBLE);
									}
								} else {
									dText.setVisibility(View.INVISIBLE);
								}
							}
							if(!gmEnabledTh) {
								tImg.setImageDrawable(null);
								tImg.setVisibility(View.GONE);
							} else {
								ThumbnailKeeper thKeeper = thumbKeeper;
								if(thKeeper==null) {
									tImg.setImageBitmap(emptyBmp);
									tImg.setVisibility(View.INVISIBLE);
								} else {
									long tKey2 = list1.startTime.getTime();
									Map thumbs = thKeeper.cache;
									Bitmap btmpTh = null;
									if(thumbs!=null) {
										btmpTh = (Bitmap)thumbs.get(tKey2);
									}
									if(btmpTh!=null) {
										tImg.setImageBitmap(btmpTh);
										tImg.setVisibility(View.VISIBLE);
									} else {
										thumbKeeper.queueBitmap(list1);
										tImg.setImageBitmap(emptyBmp);
										tImg.setVisibility(View.INVISIBLE);
									}
									// When thumbnails are on and a keeper is running, the track
									// pin icon is hidden in favour of the thumbnail.
									ImageView gmPin2 = (ImageView)rowView.findViewById(R.id.img1);
									gmPin2.setVisibility(View.GONE);
								}
							}
							CheckBox chkbox = (CheckBox)rowView.findViewById(R.id.chkBatch);
							chkbox.setVisibility(batchMode ? View.VISIBLE : View.GONE);
							chkbox.setChecked(selectedIds.contains(list1.trackId));

							rowView.findViewById(R.id.btnRowChart).setVisibility(batchMode ? View.GONE : View.VISIBLE);
							rowView.findViewById(R.id.btnRowFunc).setVisibility(batchMode ? View.GONE : View.VISIBLE);
							View b4ZrIco = rowView.findViewById(R.id.btnRowChiz);
							b4ZrIco.setVisibility(!batchMode && chizroidInstalled ? View.VISIBLE : View.GONE);
						}
					}
				} else {
					debugLog("RVA:skip."+(listView==null)+"/"+(trackList==null));
				}
			}
		} finally {
			refreshing = false;
		}
	}

	/**
	 * Rebuilds every page's list from storage, then the title and visible rows. Each ListView in
	 * listViewMap needs an adapter in adapterMap under the same id.
	 */
	public final void refreshAll() {
		Iterator iterator = listViewMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			Integer index = (Integer)entry.getKey();
			ListView listView1 = (ListView)entry.getValue();
			ArrayList list1 = ((BookmarkRowAdapter)adapterMap.get(index)).items;
			loadGroupList(index, list1, listView1);
		}
		updateTitle();
		refreshVisibleRows();
	}

	/**
	 * The title shows the current group's name with its track count, followed by the screen title.
	 */
	public final void updateTitle() {
		setTitle(groupNameAt(currentIndex)+" | "+getString(R.string.ka_apptitle));
	}

	/**
	 * Acts only on ACTION_SEARCH intents. It saves the query to recent suggestions under the
	 * package name plus ".ksearcher", which onCreateOptionsMenu also matches, and caches that
	 * authority in l_2.h. It then shows a progress dialog and starts DriveAuthThread with the
	 * query.
	 */
	public final void handleSearchIntent(Intent intent) {
		if (!Intent.ACTION_SEARCH.equals(intent.getAction())) { return; }
		final String intentQuery = intent.getStringExtra(SearchManager.QUERY);
		debugLog("intentQuery="+intentQuery);

		TaggedHelper success = new TaggedHelper(20, this);
		String firstLog = "search:" + intentQuery;
		if (debugFlag) { Log.d("**evverex KukanSearcher", firstLog); }
		// the authority must match the one of the suggestion provider
		if (l_2.h == null) { l_2.h = getPackageName() + ".ksearcher"; }
		String authority = (String) l_2.h;
		new SearchRecentSuggestions(this, authority, KukanSearchSuggestionProvider.DATABASE_MODE_QUERIES)
				.saveRecentQuery(intentQuery, null);
		l_2 holder = new l_2(15);
		DetachAwareProgressDialog preparingDialog = BackupUtils.createProgressDialog(this, getString(R.string.flx_prog));
		preparingDialog.show();
		new DriveAuthThread(holder, this, intentQuery, success, preparingDialog).start();
	}

	/**
	 * Fills one page. It clears the name cache, reads the group's tracks, and gives every track
	 * without a meta record a default one labelled with its start time, saving the map once if any
	 * were added; a failed save is only logged. It then sorts the tracks, appends a blank entry to
	 * a non-empty list, and installs a new adapter with click and scroll listeners. Null view or
	 * items does nothing.
	 */
	public final void loadGroupList(int groupId, ArrayList items, ListView view) {
		if(view==null || items==null) { return; }
		clearNameCache();
		List kukanList = RecordStorage.readKukanList(this, groupId);
		debugLog("UA1");
		if(nameMap==null) {
			nameMap = RecordStorage.loadMetaMap(this);
		}
		debugLog("UA11");
		boolean added = false;
		for(TrackEntry entry : (List<TrackEntry>) kukanList) {
			if(!nameMap.containsKey(entry.startTime.getTime())) {
				String label = DATE_FORMAT.format(entry.startTime);
				nameMap.put(entry.startTime.getTime(), new String[]{label, null, null, null});
				added = true;
			}
		}
		if(added) {
			try {
				RecordStorage.writeMetaMap(this, nameMap);
				debugLog("UA12");
			} catch(RuntimeException e) {
				debugLog(e.toString());
			}
		}
		debugLog("UA2");
		ArrayList sorted;
		// while recording, the newest track stays on top of the system group
		if(groupId==0 && getSharedPreferences("run",0).getBoolean("p1",false)
				&& getSharedPreferences("run",0).getInt("p6",0)>0) {
			if(kukanList.size()>=2) {
				sorted = new ArrayList(kukanList.subList(0, kukanList.size()-1));
				ExternalUtil.sortKukanList(this, nameMap, sorted);
				sorted.add(0, (TrackEntry)kukanList.get(kukanList.size()-1));
			} else {
				sorted = new ArrayList(kukanList);
			}
		} else {
			sorted = new ArrayList(kukanList);
			ExternalUtil.sortKukanList(this, nameMap, sorted);
		}
		debugLog("UA3");
		if(sorted.size()>0) {
			sorted.add(new TrackEntry());
		}
		BookmarkRowAdapter rowAdapter = new BookmarkRowAdapter(this, this, sorted, nameMap);
		view.setAdapter(rowAdapter);
		view.setOnItemClickListener(new b0_2(2, this));
		view.setOnScrollListener(new x0(1, this));
		adapterMap.put(groupId, rowAdapter);
		debugLog("ADPload:"+groupId);
	}

	/**
	 * Rebuilds the three group lookups from storage and keeps the tab of currentGroupId when it
	 * still exists. Example: ids in order [0,3,5] with currentGroupId 5 → currentIndex 2. If group
	 * 5 is gone, currentIndex falls back to 0 and currentGroupId becomes that tab's id. Must run
	 * before groupNameAt, selectGroup or the group dialogs.
	 */
	public final void reloadGroups() {
		groupNameList = new ArrayList();
		groupMap = loadGroupMap(this);
		groupIdMap = new HashMap();
		int i=0;
		for(Iterator<Map.Entry> it = groupMap.entrySet().iterator(); it.hasNext();) {
			final Map.Entry entry = it.next();
			final Integer key = (Integer)entry.getKey();
			final String[] value = (String[])entry.getValue();
			groupNameList.add(value[0]);
			debugLog("metaDataIdMap: i="+i + ":id="+key);
			groupIdMap.put(i,key);
			i++;
		}
		currentIndex = 0;
		// keep the current group after reloading
		for(Iterator<Map.Entry> it2 = groupIdMap.entrySet().iterator(); it2.hasNext();) {
			final Map.Entry entry2 = it2.next();
			if(((Integer)entry2.getValue()).intValue()==currentGroupId) {
				currentIndex = (Integer)entry2.getKey();
				break;
			}
		}

		currentGroupId = (Integer)groupIdMap.get(currentIndex);
		if(pageAdapter!=null) {
			pageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hides the undo line when there is no message. The tag records which message the link was
	 * last built for, so the clickable span is rebuilt only when the text changes.
	 */
	public final void updateUndoText() {
		if(listTopTxt==null) { listTopTxt = (TextView)findViewById(R.id.txtListTop); }
		if(TextUtils.isEmpty(undoMsg)) {
			listTopTxt.setVisibility(View.GONE);
			listTopTxt.setTag(null);
		} else {
			// set the link only once per message
			if(!undoMsg.equals((String)listTopTxt.getTag())) {
				ExternalUtil.setUnderlineLink(listTopTxt, undoMsg, new DeferredTask(this, 7));
				listTopTxt.setTag(undoMsg);
			}
			listTopTxt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called at the start of each loadGroupList, so the next groupNameAt recounts tracks.
	 */
	public final void clearNameCache() {
		nameCache.clear();
		debugLog("gnameCache: clear");
	}

	@Override
	public final void onActivityResult(int reqCode, int rsltCode, Intent data) {
		debugLog("onActivityResult:"+reqCode+":"+rsltCode);
		if(reqCode==REQ_CHIZROID) {
			debugLog("chizroid finished");
			SharedPreferences.Editor p2 = getSharedPreferences("runchz", Context.MODE_PRIVATE).edit();
			p2.putBoolean("R1",false);
			p2.commit();
		} else if(reqCode==REQ_KSET) {
			Button descCal = (Button) findViewById(R.id.btnCalendar);
			descCal.setVisibility(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PK_SCB2", false) ? View.VISIBLE : View.GONE);
			Button descGrp = (Button) findViewById(R.id.btnGroupList);
			descGrp.setVisibility(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PK_GSB", true) ? View.VISIBLE : View.GONE);
		} else if(reqCode==REQ_BT_SEND) {
			Toast.makeText(this, rsltCode==RESULT_OK ? R.string.gma_bt_send_ok : R.string.gma_bt_send_err, Toast.LENGTH_SHORT).show();
		} else if(reqCode==REQ_BT_RECV) {
			Bundle bex = data != null ? data.getExtras() : null;
			if(rsltCode==RESULT_OK && bex!=null) {
				String rEx = bex.getString("p1");
				File btzip = new File(rEx);
				// The receive folder is emptied before unzipping, so files from an earlier
				// transfer cannot be imported again.
				File btZipDir = new File(new File(getCacheDir(), "gdtempdir"), "bttemp");
				FileUtil.clearDirectory(btZipDir);
				boolean zipSucc = ExternalUtil.unzipFile(btzip, btZipDir, null);

				File btGpx = new File(btZipDir,"track.gpx");
				if(zipSucc && btGpx.exists()) {
					File btNameFile = new File(btZipDir,"trackname");
					String tmgrName = btNameFile.exists() ? FileUtil.readFileText(btNameFile) : null;
					// Every received batch goes into a new group named by the optional trackname
					// file, or the default name when it is missing.
					int rc = addGroup(this,groupMap,null,tmgrName);
					ArrayList grpFiles = new ArrayList();
					grpFiles.add(btGpx);
					int ix = 2;
					// After track.gpx, numbered files from 2 upward are added until the first
					// missing number, then all are imported and the method returns.
					while(true) {
						File btGpx2 = new File(btZipDir,StringUtil.wrapNumber(ix, "track", ".gpx"));
						if(!btGpx2.exists()) {
							importGpxFiles(grpFiles,rc,R.drawable.btooth,R.string.ka_bt_recv);
							return;
						}
						grpFiles.add(btGpx2);
						ix++;
					}
				}
				// Reached when unzipping failed or track.gpx is missing. A cancelled transfer or
				// one without extras shows nothing.
				Toast.makeText(this, R.string.gma_bt_recv_err, Toast.LENGTH_SHORT).show();
				return;
			}
		} else if(reqCode==REQ_CHART) {
			if(rsltCode==10) {
				try {
					debugLog("reloadList");
					nameMap = RecordStorage.loadMetaMap(this);
					// With sort mode 4 the stored selection is cleared before reloading, since row
					// positions may change.
					if(PreferenceManager.getDefaultSharedPreferences(this).getInt("PK_KSORT", 2) == 4) {
						RecordStorage.setSelectedIndex(this, null);
					}
					refreshAll();
					new Handler().postDelayed(new DeferredTask(this, 4), 1000L);
					KmiCheckTask.lastSyncTime = 0L;
					BackupUtils.restoreAutoBackup(this);
				} catch(Exception e) {
					if(debugFlag) { e.printStackTrace(); }
				}
			}
		} else if(reqCode==REQ_SAF_IMPORT && rsltCode==RESULT_OK) {
			DetachAwareProgressDialog prog = BackupUtils.createProgressDialog(this, getString(R.string.gdi_prog_1));
			prog.show();
			new BackgroundTask(this,data,prog,2).start();
		} else if(reqCode==REQ_SAF_EXPORT) {
			BackupUtils.saveSafUri(rsltCode,this,data,"[SAF@EXPORT]");
		}
	}

	@Override
	public final void onCreate(Bundle sis) {
		super.onCreate(sis);

		debugFlag = debugEnabled = KEEP = debug = ExternalUtil.isDebuggable(this);
		density = ExternalUtil.getDisplayMetrics(this).density;
		debugLog("density="+density);

		gmEnabledTh = RecordStorage.getThumbnailSize(this) != 0;

		int textMode = gmEnabledText = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("PKKSPE2","1"));
		speedDescEnabled = false;

		gmEmptyMsg2 = textMode == 3 ? "\n" : "";

		gmEnabledCity = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PK_SCNM", false);
		enableBorder = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PK_SPCS", true);

		int gmEnabledTh_wh = (int)(density*85.0F);
		emptyBmp = Bitmap.createBitmap(gmEnabledTh_wh,gmEnabledTh_wh,Bitmap.Config.RGB_565);

		setTitle(getString(R.string.ka_apptitle) + " | " + getString(R.string.app_name));
		setContentView(R.layout.bookmark);

		pageAdapter = new PageAdapter(this, 1);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(pageAdapter);
		viewPager.setOnPageChangeListener(new PagerPageListener(this));
		viewPager.setOnTouchListener(new y0(2, this));
		listBottomTxt = (TextView) findViewById(R.id.txtListBottom);

		// The Chizroid row button appears only for app version code 8120 or later.
		chizroidInstalled = ExternalUtil.getVersionCodeOf(this, "com.selrovio.chizroid") >= 8120;

		boolean driveDebug = GoogleDriveBackupService.debugLogging;
		if(getSharedPreferences("GDRVABK",0).getBoolean("p3", false)) {
			driveIds.addAll(GoogleDriveBackupService.getLocalTrackChanges(this));
		}

		reloadGroups();

		if(BackupUtils.getBackupModifiedTime(this)==null) {
			debugLog("start init backup");
			BackupUtils.restoreAutoBackup(this);
		}

		Button cButton = (Button) findViewById(R.id.btnCalendar);
		cButton.setOnClickListener(new KukanMenuClickListener(this,3));
		cButton.setVisibility(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PK_SCB2", false) ? View.VISIBLE : View.GONE);

		Button gButton = (Button) findViewById(R.id.btnGroupList);
		gButton.setOnClickListener(new KukanMenuClickListener(this,4));
		gButton.setVisibility(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PK_GSB", true) ? View.VISIBLE : View.GONE);

		selectedIds = new TreeSet();
		batchMode = false;
		Button btnBatCancel = (Button) findViewById(R.id.btnBatchCancel);
		btnBatCancel.setOnClickListener(new KukanMenuClickListener(this,5));
		findViewById(R.id.btnBatchAll).setOnClickListener(new KukanMenuClickListener(this,6));

		LinearLayout llBatchEditButtons = (LinearLayout) findViewById(R.id.llBatchEditButtons);
		llBatchEditButtons.setVisibility(View.GONE);
		Button descBat = (Button) findViewById(R.id.btnBatch);
		descBat.setOnClickListener(new KukanMenuClickListener(this,7));
		Button descGroup = (Button) findViewById(R.id.btnGroup);
		descGroup.setOnClickListener(new KukanMenuClickListener(this,8));

		ImageButton ibBEditMove = (ImageButton) findViewById(R.id.ibtnBEditMove);
		ibBEditMove.setOnClickListener(new KukanMenuClickListener(this,9));
		ImageButton ibBEditDelete = (ImageButton) findViewById(R.id.ibtnBEditDelete);
		ibBEditDelete.setOnClickListener(new KukanMenuClickListener(this,0));
		findViewById(R.id.ibtnBEditExport).setOnClickListener(new KukanMenuClickListener(this,1));
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, 3, 0, R.string.ka_menu_sortmode).setIcon(android.R.drawable.ic_menu_sort_by_size);

		if(Build.VERSION.SDK_INT>=19) {
			menu.add(0, 11, 0, R.string.ka_menu_importgpx).setIcon(android.R.drawable.ic_menu_add);
		}
		menu.add(0, 1, 0, R.string.ma_menu_pref).setIcon(android.R.drawable.ic_menu_preferences);
		MenuItem m = menu.add(0, 10, 0, R.string.ma_menu_pref).setIcon(android.R.drawable.ic_menu_search);
		menuHolder.e = m;
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		m.setActionView(R.layout.action_search);
		SearchView searchView = (SearchView) m.getActionView();

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo si = searchManager.getSearchableInfo(getComponentName());
		List<SearchableInfo> siList = searchManager.getSearchablesInGlobalSearch();
		for (SearchableInfo s : siList) {
			if (s.getSuggestAuthority() != null) {
				String siLog = "si0=" + s.getSuggestAuthority();
				if (debugFlag) { Log.d("**evverex KukanSearcher", siLog); }
			}
			if (s.getSuggestAuthority() == null) { continue; }
			String suggestAuthority = s.getSuggestAuthority();
			if (l_2.h == null) { l_2.h = getPackageName() + ".ksearcher"; }
			if (suggestAuthority.equals(l_2.h)) {
				si = s;
				break;
			}
		}
		if (si != null) {
			String siFixLog = "siFix=" + si.getSuggestAuthority();
			if (debugFlag) { Log.d("**evverex KukanSearcher", siFixLog); }
			searchView.setSearchableInfo(si);
		}
		searchView.setIconifiedByDefault(true);
		searchView.setSubmitButtonEnabled(true);
		return true;
	}

	@Override
	public final void onPause() {
		debugLog("onPause");
		RecordStorage.setResumeTabIndex(this, currentIndex);

		WidgetService.updateWidgets(this);

		// stop the background loaders
		if(thumbKeeper!=null) { thumbKeeper.stopRequested = true; thumbKeeper = null; }
		if(speedDescKeeper!=null) { speedDescKeeper.stopped = true; speedDescKeeper = null; }
		if(cityNameKeeper!=null) { cityNameKeeper.stopped = true; cityNameKeeper = null; }
		if(fileReceiveObserver !=null) { fileReceiveObserver.stopped = true; fileReceiveObserver = null; }

		resetUndo();

		MenuItem m = (MenuItem) menuHolder.e;
		if(m!=null) {
			SearchView searchView = (SearchView) m.getActionView();
			searchView.onActionViewCollapsed();
			searchView.clearFocus();
		}

		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();

		debugLog("onResume");
		int savedTabIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("PK_RESUME_TABINDEX", 0);
		// A stored 0 is treated like no stored tab; both end up selecting tab 0.
		Integer loadBookmarkTabIndexForResume = savedTabIndex == 0 ? null : Integer.valueOf(savedTabIndex);
		String tabLog = StringUtil.appendNumber("loadBookmarkTabIndexForResume(PK_RESUME_TABINDEX)=", savedTabIndex);
		if(MainAct.debug || Receive.debugEnabled) {
			Log.d("**evverex Storage", tabLog);
		}
		int selectedTab = loadBookmarkTabIndexForResume == null ? 0 : loadBookmarkTabIndexForResume.intValue();
		viewPager.setCurrentItem(selectedTab);
		selectGroup(selectedTab);

		boolean munaList1Processing = getSharedPreferences("run",0).getBoolean("p1",false);

		theme = ColorPalette.createDefault();

		new Handler().postDelayed(new DeferredTask(this, 2), 1000L);

		int kMarkPos = PreferenceManager.getDefaultSharedPreferences(this).getInt("PK_KSELECT", -1);
		selectingIndex = kMarkPos==-1 ? null : Integer.valueOf(kMarkPos);
		debugLog("resumed selectingKukanIndex="+selectingIndex);
		lastSelectingKukanIndex = currentIndex;
		RecordStorage.setSelectedIndex(this, null);

		if(gmEnabledTh) {
			new Handler();
			(thumbKeeper = new ThumbnailKeeper(this)).start();
		} else {
			thumbKeeper = null;
		}

		if(speedDescEnabled) {
			new Handler();
			(speedDescKeeper = new SpeedDescKeeper(this, gmEnabledText)).start();
		} else {
			speedDescKeeper = null;
		}

		if(gmEnabledCity) {
			new Handler();
			(cityNameKeeper = new CityNameKeeper(this, munaList1Processing)).start();
		} else {
			cityNameKeeper = null;
		}

		int observerState = FileReceiveObserver.INITIAL_STATE;
		boolean noReceiveFile = true;
		if(RecordStorage.isRunFlag1Set(this)) {
			noReceiveFile = !new File(FileReceiveObserver.getReceiveFilePath(this)).exists();
		}
		if(noReceiveFile) {
			fileReceiveObserver = null;
		} else {
			Handler observerHandler = new Handler();
			DeferredTask onReceived = new DeferredTask(this, 3);
			(fileReceiveObserver = new FileReceiveObserver(this, observerHandler, onReceived)).start();
		}

		handleSearchIntent(getIntent());
		// A search that started this screen runs once, not again on each return to it.
		getIntent().setAction(null);
	}

	/**
	 * Switches to the tab at groupIndex, falling back to 0 when no group sits there, repaints, and
	 * toasts when the group is empty. The bottom text names the neighbour in the direction of
	 * travel. Example with four tabs: moving from 1 to 2 shows the name of tab 3 with a right
	 * arrow, and from 3 to 2 shows tab 1 with a left arrow. Tab 0 always points right and the last
	 * tab always points left.
	 */
	public final void selectGroup(int groupIndex) {
		if(null==groupIdMap.get(groupIndex)) {
			groupIndex = 0;
		}
		int previousGroupIndex = currentIndex;
		currentIndex = groupIndex;
		currentGroupId = (Integer)groupIdMap.get(groupIndex);
		refreshVisibleRows();
		if(trackList!=null && trackList.isEmpty()) {
			Toast.makeText(this, R.string.ka_nodata, Toast.LENGTH_SHORT).show();
		}

		int lastIndex = groupNameList.size()-1;
		listBottomTxt.setText(groupNameList.size()<=1 ? "" :
			   groupIndex==0 ? groupNameAt(1) + " \u2192" :
			   groupIndex!=lastIndex ? (groupIndex<previousGroupIndex ? "\u2190 " + groupNameAt(groupIndex-1) : groupNameAt(groupIndex+1) + " \u2192") :
			   "\u2190 " + groupNameAt(groupNameList.size()-2));
		updateTitle();
	}

	/**
	 * Dispatches menu and button ids. 1 opens settings, 3 the sort dialog, 4 the Bluetooth action
	 * after permissions, 8 group ordering, 9 batch mode and 11 GPX import. Ids 5, 6, 7 and 12 act
	 * on the current group: add after it, rename, delete and cloud upload. Other ids do nothing.
	 */
	public final void onMenuAction(int menuId) {
		if(menuId==1) {
			startActivityForResult(new Intent(this, KukanSettingAct.class), REQ_KSET);
		} else if(menuId==3) {
			final Runnable refreshJob = new DeferredTask(this, 0);
			final String[] ksortLabs = getResources().getStringArray(R.array.list_sortmode);
			// sort modes in the order they are listed in the dialog
			final int[] ksorts = {0, 7, 8, 9, 1, 2, 13, 11, 12, 3, 10, 4};

			// ExternalUtil.retryCount holds the chosen list position, starting from the stored
			// mode. Example: PK_KSORT 2 sits at position 5 of ksorts.
			ExternalUtil.retryCount = ExternalUtil.indexOfInt(ksorts, PreferenceManager.getDefaultSharedPreferences(this).getInt("PK_KSORT", 2));
			AlertDialog.Builder b = new AlertDialog.Builder(this)
				.setTitle(R.string.ka_menu_sortmode);

			String[] ksortLabs2 = new String[12];
			for(int i = 0; i< 12; i++) {
				ksortLabs2[i] = ksortLabs[ ksorts[i] ];
			}
			b.setSingleChoiceItems(ksortLabs2, ExternalUtil.retryCount, new ClickHandler(23))
				.setPositiveButton(R.string.dialog_ok, new DialogClickListener3(this, ksorts, refreshJob, 3))
				.setNegativeButton(R.string.dialog_cancel, new ClickHandler(22))
				.show();
		} else if(menuId==4) {
			pendingRunnable = new DeferredTask(this, 1);
			// From API 31 the first three Bluetooth permissions must all be granted. Otherwise a
			// request is made with code RTYPE_BT, and pendingRunnable runs from
			// onRequestPermissionsResult.
			if(Build.VERSION.SDK_INT>=31) {
				String[] ps = TrackExporter.bluetoothPermissions;
				for(int i = 0; i < 3; i++) {
					if(ContextCompat.checkSelfPermission(this, ps[i]) != PackageManager.PERMISSION_GRANTED) {
						TrackExporter.requestPermissionsWithRationale(this, ps, null, RTYPE_BT);
						return;
					}
				}
			}
			pendingRunnable.run();
		} else if(menuId!=5 && menuId!=6 && menuId!=7 && menuId!=12) {
			if(menuId==8) {
				LinkedHashMap groups = groupMap;
				PagerPageListener pagerPageListener = new PagerPageListener(this);
				int defaultHeight = StringListAdapter.ITEM_PADDING;
				final String[] dispListArray = new String[groups.size()];
				final ArrayList grpValList = new ArrayList(groups.size());
				final ArrayList grpKeyList = new ArrayList(groups.size());

				int grpLabelList = 0;
				Iterator iterator = groups.entrySet().iterator();
				while(iterator.hasNext()) {
					final Map.Entry entry = (Map.Entry)iterator.next();
					final Integer key = (Integer)entry.getKey();
					final String[] value = (String[])entry.getValue();
					grpKeyList.add(key);
					grpValList.add(value);
					dispListArray[grpLabelList] = value[0];
					grpLabelList++;
				}

				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle(R.string.dla_menu_groupsort);
				final View groupEdit = getLayoutInflater().inflate(R.layout.bookmark_groupedit, null);
				b.setView(groupEdit);
				final StringListAdapter stringListAdapter = new StringListAdapter(this, dispListArray, grpValList, grpKeyList);
				DragListView dragListView = (DragListView) groupEdit.findViewById(R.id.draglist);
				dragListView.setAdapter(stringListAdapter);
				b.setPositiveButton(R.string.dialog_ok, new RenumberClickListener(stringListAdapter, pagerPageListener));
				b.setNegativeButton(R.string.dialog_cancel, new ClickHandler(7));
				b.show().setOnDismissListener(new DismissListener(0, dragListView));
			} else if(menuId==9) {
				// Batch editing is refused while the run flag p1 is set.
				if(getSharedPreferences("run",0).getBoolean("p1",false)) {
					Toast.makeText(this, R.string.ka_t_editerr, Toast.LENGTH_LONG).show();
					return;
				}
				// Leaving batch mode restores the two list buttons from their preferences.
				// Entering it needs a non-empty list, and an empty list leaves batch mode off.
				if(batchMode) {
					((Button) findViewById(R.id.btnGroupList)).setVisibility(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PK_GSB", true) ? View.VISIBLE : View.GONE);
					((Button) findViewById(R.id.btnCalendar)).setVisibility(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PK_SCB2", false) ? View.VISIBLE : View.GONE);
					batchMode = false;
				} else if(trackList!=null && !trackList.isEmpty()) {
					((Button) findViewById(R.id.btnGroupList)).setVisibility(View.GONE);
					((Button) findViewById(R.id.btnCalendar)).setVisibility(View.GONE);
					selectedIds.clear();
					batchMode = true;
				}
				((Button) findViewById(R.id.btnGroup)).setVisibility(batchMode ? View.GONE : View.VISIBLE);
				((Button) findViewById(R.id.btnBatch)).setVisibility(batchMode ? View.GONE : View.VISIBLE);
				((LinearLayout) findViewById(R.id.llBatchEditButtons)).setVisibility(batchMode ? View.VISIBLE : View.GONE);
				listBottomTxt.setVisibility(batchMode ? View.GONE : View.VISIBLE);
				((TextView) findViewById(R.id.txtListBottom2)).setVisibility(batchMode ? View.GONE : View.VISIBLE);
				refreshVisibleRows();
			} else if(menuId==11) {
				Toast.makeText(this, R.string.ka_t_importgpx, Toast.LENGTH_LONG).show();
				Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
				intent.setType("*/*");
				String[] m = new String[] { "application/octet-stream", "application/gpx+xml", "application/gpx", "text/*" };
				intent.putExtra(Intent.EXTRA_MIME_TYPES, m);
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				startActivityForResult(intent, REQ_SAF_IMPORT);
			}
		} else {
			final int currentGroupIdIndex2 = currentIndex;
			Integer groupId2 = (Integer)groupIdMap.get(currentGroupIdIndex2);
			int groupIdValue = groupId2;
			debugLog("selectedGroup="+groupIdValue+"menuId="+menuId);
			final String[] groupParams2 = (String[])groupMap.get(groupId2);

			if(menuId==6) {
				String rnLabel = groupParams2[0];
				EditText eText = new EditText(this);
				eText.setText(rnLabel);
				eText.setInputType(InputType.TYPE_CLASS_TEXT);

				new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_folder)
					.setTitle(R.string.ka_group_rename_t)
					.setView(eText)
					.setPositiveButton(R.string.dialog_ok, new KukanDialogListener(this,eText,groupParams2,groupIdValue))
					.setNegativeButton(R.string.dialog_cancel, new ClickHandler(17))
					.show();
			} else if(menuId==5) {
				// The new group is placed right after the current one's order position. After
				// reloading, the tab index is advanced by one and the pager moves there.
				addGroup(this, groupMap, Integer.parseInt(groupParams2[1]), null);
				reloadGroups();
				int newIndex = ++currentIndex;
				currentGroupId = (Integer)groupIdMap.get(newIndex);
				pageAdapter.notifyDataSetChanged();
				viewPager.setCurrentItem(currentIndex);
			} else if(menuId==12) {
				String rn = groupParams2[0];
				// Nothing happens unless the cloud helper app is at least version 3090.
				if(!ExternalUtil.isVersionAtLeast(3090,this,"com.selrovio.kmicloud")) { return; }

				Dialog prog = BackupUtils.createProgressDialog(this,getString(R.string.gdbs_progress));
				prog.show();
				new BackgroundTask(this,rn,prog,3).start();
			} else {
				// the system group (id 0) cannot be deleted
				if(groupIdValue!=0) {
					AlertDialog.Builder b2 = new AlertDialog.Builder(this);
					b2.setTitle(groupParams2[0]);
					// The prompt changes when the group still holds tracks, and the count goes to
					// BookmarkDeleteListener.
					int riList = RecordStorage.countKukanList(this,groupIdValue);
					b2.setMessage(riList==0 ? R.string.ka_del_dm : R.string.ka_group_delete_prompt);
					b2.setPositiveButton(R.string.dialog_ok, new BookmarkDeleteListener(this,groupIdValue,groupParams2,riList,currentGroupIdIndex2));
					b2.setNegativeButton(R.string.dialog_cancel, new ClickHandler(20));
					b2.show();
				} else {
					AlertDialog.Builder b3 = new AlertDialog.Builder(this);
					b3.setTitle("");
					b3.setMessage(R.string.ka_group_delete_err);
					b3.setPositiveButton(R.string.dialog_ok, new ClickHandler(19));
					b3.show();
				}
			}
		}
	}

	/**
	 * Clears the undo count and message, which hides the undo line.
	 */
	public final void resetUndo() {
		undoCount = 0;
		undoMsg = null;
		updateUndoText();
	}

	/**
	 * Returns the group name with its track count, e.g. name+" (12)", caching it per tab position.
	 * A negative count leaves the plain name uncached, so it is looked up again next time.
	 */
	public final String groupNameAt(int position) {
		final String dt = (String)nameCache.get(position);
		if(dt != null) {
			debugLog("use gnameCache");
			return dt;
		}

		int idaityoo = (Integer)groupIdMap.get(position);
		String groupName = (String)groupNameList.get(position);
		int riList = RecordStorage.countKukanList(this,idaityoo);
		if(riList>=0) {
			groupName += " (" + riList + ")";
			nameCache.put(position,groupName);
		}
		debugLog("gname="+groupName);
		return groupName;
	}

	/**
	 * Imports the files into group gstk in the background. SavedDialogTask receives the icon and
	 * message resource used once the import finishes.
	 */
	public final void importGpxFiles(ArrayList gpx, int gstk, int ico, int dltSuffix) {
		debugLog("gpxFiles:"+gpx.size());
		new GpxImportTask(this, gpx, gstk, new SavedDialogTask(this, ico, dltSuffix)).execute(new Void[0]);
	}

	@Override
	public final void onNewIntent(Intent intent) {
		handleSearchIntent(intent);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		onMenuAction(item.getItemId());
		return true;
	}

	@Override
	public final void onRequestPermissionsResult(int fid, String[] rps, int[] rrs) {
		if(TrackExporter.allPermissionsGranted(rrs) && (fid==RTYPE_BT || fid==REQ_SAF_IMPORT)) {
			Runnable runnable = pendingRunnable;
			if (runnable != null) {
				runnable.run();
			}
		}
	}
}
