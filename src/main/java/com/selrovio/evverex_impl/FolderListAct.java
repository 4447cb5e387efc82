/*
 * Lists the folder given by createIntent, which packs base path, title, action label and
 * select-only flag into extras "p1" to "p4"; onCreate unpacks them and throws on an empty path. On
 * the first resume, while files is null, a FolderLoadThread loads the listing behind a progress
 * dialog; later resumes just call refreshView. A static finishRequested flag lets other code close
 * the browser: requestFinish sets it, onResume finishes when it is set, and callers clear it with
 * resetFinish before opening a new browser.
 */
package com.selrovio.evverex_impl;

import app.evverex.ui.ExternalUtil;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Comparator;
import java.util.List;

public class FolderListAct extends Activity {

	File basePath;

	String dialogTitle, actionLabel;
	boolean selectOnly;
	/**
	 * Null hides the count line in refreshView.
	 */
	Integer count;

	/**
	 * Static, so a request made anywhere applies to whichever instance resumes next.
	 */
	static boolean finishRequested;
	static Comparator nameComparator = new NameComparator();

	FolderAdapter adapter;

	List files;

	private ListView listView;

	public static boolean debugEnabled;

	public static Intent createIntent(Activity parent,
									  String basePath, String dialogTitle, String actionLabel,
									  boolean selectOnly) {
		Intent intent = new Intent(parent, FolderListAct.class);
		intent.putExtra("p1", basePath);
		intent.putExtra("p2", dialogTitle);
		intent.putExtra("p3", actionLabel);
		intent.putExtra("p4", selectOnly);
		return intent;
	}

	public static void resetFinish() {
		finishRequested = false;
	}

	static void startFolderList(Activity parent,
								String basePath, String dialogTitle, String actionLabel,
								boolean selectOnly) {
		parent.startActivity(createIntent(parent, basePath, dialogTitle, actionLabel, selectOnly));
	}

	static void logDebug(String message) {
		if (debugEnabled)
			Log.d("**evverex FolderListAct", message);
	}

	static boolean requestFinish() {
		finishRequested = true;
		return true;
	}

	final void refreshView() {
		adapter.refresh();
		// The root directory has an empty name, so "/" is shown instead.
		setTitle(TextUtils.isEmpty(basePath.getName()) ? "/" : basePath
				.getAbsolutePath());

		TextView countText = (TextView) findViewById(IdRes.countText);
		if (count != null) {
			// Fills the folderCount string with the count and the dialog title.
			countText.setText(getString(StringRes.folderCount, count,
					dialogTitle));
			countText.setVisibility(View.VISIBLE);
		} else {
			countText.setVisibility(View.GONE);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		debugEnabled = ExternalUtil.isDebuggable(this);

		logDebug("onCreate");
		setContentView(LayoutRes.folderList);
		Bundle b = getIntent().getExtras();
		String basePath = b.getString("p1");

		logDebug("basePath=" + basePath);
		if (TextUtils.isEmpty(basePath))
			throw new IllegalStateException("basePath=" + basePath);

		this.basePath = new File(basePath);

		dialogTitle = b.getString("p2");
		actionLabel = b.getString("p3");
		selectOnly = b.getBoolean("p4");

		setTitle(this.basePath.getAbsolutePath());

		adapter = new FolderAdapter(this);

		listView = (ListView) findViewById(IdRes.folderList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new FolderItemClickListener(this));

		Button upButton = (Button) findViewById(IdRes.upButton);
		upButton.setOnClickListener(new FolderUpListener(this));

		Button selectButton = (Button) findViewById(IdRes.selectButton);
		selectButton.setOnClickListener(new FolderSelectListener(this));


		// Select-only mode hides the select button and the action bar; otherwise both are shown.
		findViewById(IdRes.selectButton).setVisibility(
				selectOnly ? View.GONE : View.VISIBLE);

		findViewById(IdRes.actionBar).setVisibility(
				!selectOnly ? View.VISIBLE : View.GONE);


	}

	@Override
	protected void onPause() {
		logDebug("onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		logDebug("onResume");
		// Finishing here closes the browser when it returns to the front after another screen
		// asked it to close.
		if (finishRequested) {
			finish();
		} else {
			// 一覧未取得なら別スレッドで読み込む
			if (files == null) {
				ProgressDialog progress = ProgressDialogs.create(this,
						getString(StringRes.loading));
				progress.show();
				FolderLoadThread th = new FolderLoadThread(this, progress);
				th.start();
			} else {
				refreshView();
			}
		}
	}

}
