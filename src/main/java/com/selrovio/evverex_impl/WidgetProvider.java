/*
 * Widget provider that forwards events to WidgetService. onUpdate starts the service with action
 * "FIRST". A broadcast with action "acWiCl" starts it with the "p1" string extra as the action.
 * Enabling and disabling are only logged.
 */
package com.selrovio.evverex_impl;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.evverex.ui.ExternalUtil;

public class WidgetProvider extends AppWidgetProvider {
	/**
	 * Null until the first log call, which computes it once for this instance.
	 */
	public Boolean DEBUG = null;
	public final void logDebug(Context context, String mes){
		if(DEBUG == null) DEBUG = ExternalUtil.isDebuggable(context);
		if(DEBUG) Log.d("**evverex WidgetProvider", mes);
	}

	@Override
    public final void onDisabled(Context context) {
		logDebug(context, "onDisabled");
        super.onDisabled(context);
    }

    @Override
    public final void onEnabled(Context context) {
    	logDebug(context, "onEnabled");
    	super.onEnabled(context);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget actions first; the custom action is checked
        // afterwards.
        super.onReceive(context, intent);

        logDebug(context, "onReceive:" + intent.getAction());
        if("acWiCl".equals(intent.getAction())){
        	String command = intent.getStringExtra("p1");

        	Intent serviceInt = new Intent(context, WidgetService.class);
        	serviceInt.setAction(command);
        	WidgetService.startServiceCompat(context, serviceInt);
        }
    }

    @Override
    public final void onUpdate(Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        logDebug(context, "onUpdate");

     	Intent serviceInt = new Intent(context, WidgetService.class);
    	serviceInt.setAction("FIRST");
    	WidgetService.startServiceCompat(context, serviceInt);

    }

}
