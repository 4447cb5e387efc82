/*
 * Holds one task's values: name, tag, data, a parameter map, timestamp, context, request code,
 * handler and activity. All are set once in the constructor and never changed.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TaskContext {

	public final String name;

	public final String tag;

	public final String data;

	public final Map params;

	public final Long timestamp;

	public final Context context;

	public final int requestCode;

	public final Handler handler;

	public final Activity activity;

	/**
	 * Only a LinkedHashMap is accepted, so params keeps insertion order. The timestamp is a boxed
	 * Long and may be null.
	 */
	public TaskContext(String name, String tag, String data, LinkedHashMap params, Long timestamp, Context context, int reqCode, Handler handler, Activity act) {
		this.name = name;
		this.tag = tag;
		this.data = data;
		this.params = params;
		this.timestamp = timestamp;
		this.context = context;
		requestCode = reqCode;
		this.handler = handler;
		activity = act;
	}
}
