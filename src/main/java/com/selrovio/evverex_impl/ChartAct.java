/*
 * Loads one track's recorded points and turns them into per-point series (elapsed seconds,
 * distance, smoothed altitude, speed, slope distance, pressure, battery) in the static ChartUtil,
 * then shows one chart type at a time inside a ViewAnimator. onCreate reads the intent extras,
 * sizes drawing metrics from screen density and calls prepareDraw, and only then sets the layout,
 * builds the slide animations and calls showChartView. showChartView steps through chartTypes,
 * skipping types that have no data, and either redraws the current ChartView or inflates a new one
 * and slides it in. Touch drags scroll the chart or move a guide, and smoothScroll carries a
 * released scroll on through Handler posts. onPause saves the chart type and time mode, and
 * onActivityResult rebuilds the chart after the settings screen returns.
 */
package com.selrovio.evverex_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ZoomControls;

import com.selrovio.evverex.R;

import app.availability.TaggedHelper;
import app.evverex.ui.RecordStorage;
import app.evverex.ui.BackupUtils;
import app.evverex.ui.ChartClickListener;
import app.evverex.ui.ChartTask;
import app.evverex.ui.ChartUtil;
import app.evverex.ui.ClickHandler;
import app.evverex.ui.ExportClickListener;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.GpxUtil;
import app.evverex.ui.GestureHandler;
import app.evverex.ui.LogStatus;
import app.evverex.ui.SuffixCheckListener;
import app.evverex.ui.TrackPoint;
import app.evverex.ui.ZoomGestureState;
import tasks.ScrollRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class ChartAct extends Activity {

	public final boolean enabled = true;
	
	/**
	 * Static, so it holds the data of the most recently created activity: each onCreate replaces
	 * it, and prepareDraw fills its arrays.
	 */
	public static ChartUtil chartData; 
	public int lastTouchX;
	public int lastTouchY;
	
	public long lastTouchTime;
	/**
	 * Deadline used by keepZoomVisible: a new delayed ChartTask is posted only once the current
	 * time has passed this value.
	 */
	public long zoomHideAt;
	public long lastZoomTouch;
	public LayoutInflater inflater;
	
	/**
	 * sectionId and groupId come from the "SL" and "GN" extras and select the records that
	 * prepareDraw reads.
	 */
	public int sectionId;
	public Date startDate;
	public int groupId;
	public String trackName;
	public GestureDetector gestureDetector;
	public boolean flag;
	public ZoomControls zoomControls;
	/**
	 * Counts the views added to the flipper since initAnimations last reset it; showChartView uses
	 * it to keep at most two children.
	 */
	public int viewCount;

	/**
	 * All four are built by initAnimations from the display height and run for 400 ms.
	 */
	public TranslateAnimation slideInFromBottom;
	public TranslateAnimation slideOutToTop;
	public TranslateAnimation slideInFromTop;
	public TranslateAnimation slideOutToBottom;
	
	public static int screenWidth;
	public static int screenHeight;
	public String deviceKind,mobileApn;
	public ZoomGestureState chartPrefs;
	public ChartView chartView;
	/**
	 * Set by onTouchEvent when a pan is released, and cleared on the next ACTION_DOWN or when
	 * smoothScroll reaches zero; smoothScroll returns at once while it is false, so a new touch
	 * stops the momentum chain.
	 */
	public boolean scrolling;
	public final Handler handler = new Handler();
	public final int[] lastPoint = new int[]{0, 0};
	/**
	 * Index 0 holds the last horizontal move delta; onTouchEvent resets it on ACTION_DOWN, so a
	 * tap without a move starts no momentum.
	 */
	public final int[] lastValues = new int[]{0, 0};
	/**
	 * Defaults to 1.0 and is overwritten with the display density in onCreate.
	 */
	public static float density = 1.0f;
	/**
	 * Chart type ids in page order. showChartView works with indexes into this array; type 0 is
	 * shown only in time mode, type 3 only with pressure and type 4 only with battery data.
	 */
	public static final int[] chartTypes = {0, 1, 2, 3, 4};
	/** The series ids in page order (the chart types). */
	public static final int[] SERIES_IDS = chartTypes;
	
	public static void logDebug(String msg){
		if ( MainAct.debug ) Log.d( "**evverex ChartAct", msg);
	}

	/**
	 * Shrinks the scroll delta by 2 toward zero on each step, scrolls by the shrunk value, and
	 * posts a ScrollRunnable with it after 20 ms until it reaches 0. Example: a release delta of 7
	 * scrolls 5, then 3, then 1, then 0, which clears scrolling.
	 */
	public static void smoothScroll(ChartAct cAct, int diff){
		if ( !cAct.scrolling || cAct.handler == null ) return;
		
   	   int step = 2;
	   if ( diff > step) diff -= step;
	   else if ( diff < -step ) diff += step;
	   else diff = 0;
	    
	   cAct.chartView.scrollChart(diff, 0);
	   cAct.chartView.invalidate();
	    
	   if ( diff == 0 ) cAct.scrolling = false;
	   else cAct.handler.postDelayed(
	       new ScrollRunnable(diff,1,cAct), 20
	   );
	}

	/**
	 * Does nothing while the zoom controls are hidden. Otherwise it records the touch time and,
	 * once past the previous deadline, sets a new one 300 ms ahead and posts ChartTask mode 1
	 * after 1300 ms, so calls within that 300 ms window add no extra posts.
	 */
	public final void keepZoomVisible() {
		if ( zoomControls.getVisibility() != View.VISIBLE ) return;
		
		long now = System.currentTimeMillis();
		lastZoomTouch = now;
		
		if ( now > zoomHideAt ){
			zoomHideAt = now + 300/*msec*/;
			handler.postDelayed(
				new ChartTask(this, 1), 1300	
			);
		}
		// Cancels any animation still running on the controls.
		zoomControls.clearAnimation();
	}

	/**
	 * Returns false and leaves chartData's arrays unchanged when the track has no records.
	 * Otherwise it allocates one slot per point in every series and fills them in a single pass
	 * with running ring-buffer averages. It then sets the axis ranges and nulls out the pressure
	 * and battery arrays when that data turns out to be unusable.
	 */
	public final boolean prepareDraw(){
		logDebug("prepareDraw start:" + groupId + "," + sectionId);
		
		ArrayList<TrackPoint> vapt = RecordStorage.readRecords(this, sectionId, groupId);
		if ( MainAct.debug ) logDebug("prepareDraw record load finished:" + vapt.size());
		
		if(vapt.isEmpty()) return false;
		
		ChartUtil cd = chartData;
		cd.times             = new int[vapt.size()];
		cd.distances         = new int[vapt.size()];
		cd.altitudes         = new int[vapt.size()];
		cd.speeds            = new int[vapt.size()];
		cd.pressures         = new int[vapt.size()];
		cd.seaLevelPressures = new int[vapt.size()];
		// Both flags start true and can be cleared while the loop runs or in the checks after it.
		cd.hasPressure       = true;
		cd.batteryLevels     = new int[vapt.size()];
		cd.hasBattery        = true;
		cd.ascents           = new int[vapt.size()];
		
		Context context = cd.context;
		// PKC_SZP (default true) decides whether a sea-level pressure series is computed alongside
		// the raw pressure.
		cd.showSeaLevelPressure = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PKC_SZP", true);
		cd.startTime = vapt.get(0).time;
		cd.altitudeSource = TrackPoint.altitudeSource(vapt);
		// When altitudeSource is 1 the altitude buffer below has size 1, so raw altitudes are
		// used; otherwise they are averaged over 3 points.
		cd.smooth = cd.altitudeSource == 1;
		
		// rough bounding box of Japan
		int firstX = vapt.get(0).longitudeE6;
		int firstY = vapt.get(0).latitudeE6;
		// Coordinates are degrees times 1e6, so a latitude of 35.68 is 35680000, inside the
		// 20420000..45550000 range. showChartView uses inJapan to decide whether to add the
		// altitude link.
		cd.inJapan = firstY > 20420000 && firstY < 45550000 && firstX > 122940000 && firstX < 153980000;
		
		// PKC_SPESM is stored as a string (default "4"); a non-numeric value throws
		// NumberFormatException, and values below 1 are rejected.
		int speedBufSize = Integer.parseInt(
			PreferenceManager.getDefaultSharedPreferences(context).getString("PKC_SPESM", "4"));
		if ( speedBufSize < 1 ) throw new IllegalArgumentException("The buffer size must be positive.");
		int[] speedBuf = new int[speedBufSize];
		
		int altBufSize = cd.smooth ? 1 : 3;
		if ( altBufSize < 1 ) throw new IllegalArgumentException("The buffer size must be positive.");
		int[] altBuf = new int[altBufSize];
		
		int[] pressBuf = new int[5];
		
		// per-point debug output only for small tracks
		boolean quiet = vapt.size() > 2000;
		
		// The minimums start high (pressure in hundredths at 1000000, battery at 200) so the first
		// real reading replaces them; maxSpeed starts at 1, so it is never 0.
		int maxPressure = 0;
		int minPressure = 1000000;
		int maxBattery = 0;
		int minBattery = 200;
		int maxAltitude = 0;
		int maxSpeed = 1;
		int altBufPos = 0, speedBufPos = 0, pressBufPos = 0;
		boolean altBufFull = false, speedBufFull = false, pressBufFull = false;
		int prevX = 0, prevY = 0, prevSpeed = 0, prevAlt = 0;
		
		for ( int idx = 0; idx < vapt.size(); idx++ ){
			TrackPoint pt = vapt.get(idx);
			if ( cd.debug && !quiet ){
				cd.log( TrackPoint.TIME_FORMAT.format(new Date(pt.time)) + ",xe6=" + pt.longitudeE6 + ",ye6=" + pt.latitudeE6
					+ ",altInt=" + pt.altitude + ",accu=" + pt.speedType + ",uSate=" + pt.sensorFlag
					+ ",vSate=" + pt.sequence + ",pressure=" + pt.ratio + ",battery=" + pt.extra1
					+ ",ignoreGeoid=" + pt.flagged + ",signal=" + pt.extra2 + ",altBack=" + pt.extra3 );
			}
			// Whole seconds since the first point, truncated to int.
			cd.times[idx] = (int) ( (pt.time - cd.startTime) / 1000L );
			
			// smoothed altitude
			if ( altBufPos == altBufSize ) altBufPos = 0;
			altBuf[altBufPos] = pt.altitude;
			altBufPos++;
			if ( altBufPos == altBufSize ) altBufFull = true;
			int altCount = altBufFull ? altBufSize : altBufPos;
			int avgAlt;
			if ( altCount == 0 ){
				avgAlt = 0;
			}else{
				double sum = 0.0;
				for ( int n = 0; n < altCount; n++ ) sum += altBuf[n];
				avgAlt = (int) ( sum / altCount );
			}
			cd.altitudes[idx] = avgAlt;
			if ( avgAlt > maxAltitude ) maxAltitude = avgAlt;
			
			// From the eighth point on, pressure is dropped unless readings have spread; all-zero
			// readings (max 0, min 1000000) or one constant value (max equals min) both switch it
			// off for the rest of the loop.
			if ( cd.hasPressure && idx > 6 && maxPressure <= minPressure ){
				cd.log("Pressure not found");
				cd.hasPressure = false;
			}
			if ( cd.hasPressure ){
				float pressure = pt.ratio;
				// Pressure is kept as hundredths in an int, so 1013.25 is stored as 101325.
				cd.pressures[idx] = (int) ( pressure * 100.0F );
				if ( cd.showSeaLevelPressure ){
					if ( pressure == 0.0F ){
						cd.seaLevelPressures[idx] = 0;
					}else{
						// pressure reduced to sea level from the smoothed altitude
						float zeroPress = avgAlt * 9.8F * pressure / 82699.0F + pressure;
						cd.log("zeroPress=" + zeroPress);
						// Same ring-buffer average as for altitude, over 5 sea-level readings in
						// hundredths.
						if ( pressBufPos == 5 ) pressBufPos = 0;
						pressBuf[pressBufPos] = (int) ( zeroPress * 100.0F );
						pressBufPos++;
						if ( pressBufPos == 5 ) pressBufFull = true;
						int pressCount = pressBufFull ? 5 : pressBufPos;
						int avgPress;
						if ( pressCount == 0 ){
							avgPress = 0;
						}else{
							double sum = 0.0;
							for ( int n = 0; n < pressCount; n++ ) sum += pressBuf[n];
							avgPress = (int) ( sum / pressCount );
						}
						cd.seaLevelPressures[idx] = avgPress;
					}
				}
				int press = cd.pressures[idx];
				if ( press > maxPressure ) maxPressure = press;
				// Zero readings are left out of the minimum, so gaps do not pull the axis down to
				// 0.
				if ( press > 0 && press < minPressure ) minPressure = press;
				if ( cd.showSeaLevelPressure ){
					int seaPress = cd.seaLevelPressures[idx];
					if ( seaPress > maxPressure ) maxPressure = seaPress;
					if ( seaPress > 0 && seaPress < minPressure ) minPressure = seaPress;
				}
			}
			
			// From the sixth point on, battery is dropped if no positive reading has been seen
			// yet.
			if ( cd.hasBattery && idx > 4 && maxBattery == 0 ){
				cd.log("battery not found");
				cd.hasBattery = false;
			}
			if ( cd.hasBattery ){
				int battery = pt.extra1;
				cd.batteryLevels[idx] = battery;
				if ( battery > maxBattery ) maxBattery = battery;
				if ( battery < minBattery ) minBattery = battery;
			}
			
			// The first point has zero distance, speed and slope distance.
			if ( idx == 0 ){
				cd.distances[idx] = 0;
				cd.speeds[idx] = 0;
				cd.ascents[idx] = 0;
			}else{
				// Distance between consecutive points, in meters, from coordinates converted back
				// to degrees; it is rounded to whole meters and accumulated.
				double dist = GpxUtil.distanceMeters(prevY / 1E06, prevX / 1E06, pt.latitudeE6 / 1E06, pt.longitudeE6 / 1E06);
				int distM = (int) ( dist + 0.5 );
				cd.distances[idx] = cd.distances[idx - 1] + distM;
				
				// Cumulative slope distance, the hypotenuse of horizontal distance and smoothed
				// altitude change. Example: 30 m across and 40 m up adds 50.
				double dAlt = avgAlt - prevAlt;
				int slopeDist = (int) ( Math.sqrt(dAlt * dAlt + dist * dist) + 0.5 );
				cd.ascents[idx] = cd.ascents[idx - 1] + slopeDist;
				
				// Speed is computed only when at least one second has passed, in meters per hour:
				// 10 m over 2 s gives 18000. The acceleration divides two ints before widening to
				// float.
				int dt = cd.times[idx] - cd.times[idx - 1];
				if ( dt >= 1 ){
					int speed = (int) ( distM * 3600.0F / dt );
					float accel = Math.abs(prevSpeed - speed) / dt;
					if ( cd.debug && !quiet ){
						cd.log("i=" + idx + ",speed=" + speed + ",accel=" + accel);
					}
					// skip implausible speed jumps
					if ( idx <= 1 || !(accel > 70560.0F) ){
						if ( speedBufPos == speedBufSize ) speedBufPos = 0;
						speedBuf[speedBufPos] = speed;
						speedBufPos++;
						if ( speedBufPos == speedBufSize ) speedBufFull = true;
						prevSpeed = speed;
					}
				}
				// When no sample was added (dt below 1 or a skipped jump), the current buffer
				// average repeats; it is 0 before any sample.
				int speedCount = speedBufFull ? speedBufSize : speedBufPos;
				int avgSpeed;
				if ( speedCount == 0 ){
					avgSpeed = 0;
				}else{
					double sum = 0.0;
					for ( int n = 0; n < speedCount; n++ ) sum += speedBuf[n];
					avgSpeed = (int) ( sum / speedCount );
				}
				cd.speeds[idx] = avgSpeed;
				if ( cd.speeds[idx] > maxSpeed ) maxSpeed = cd.speeds[idx];
			}
			prevX = pt.longitudeE6;
			prevY = pt.latitudeE6;
			// The smoothed altitude is carried forward so the next slope distance uses averaged
			// values.
			prevAlt = avgAlt;
		}
		
		cd.maxSpeed = maxSpeed;
		// The axis top is the next multiple of the step above the maximum. With a step of 100,
		// both 1234 and 1200 give 1300.
		int altStep = ChartUtil.altitudeStep(0, maxAltitude);
		cd.maxAltitudeForAxis = (maxAltitude / altStep + 1) * altStep;
		cd.minAltitudeForAxis = 0;
		
		String pressMsg;
		// With a step of 500, min 100120 and max 101480 give an axis from 100000 to 101500.
		if ( cd.hasPressure && maxPressure > minPressure ){
			cd.log("Pressure available. minPressE2=" + minPressure + ",maxPressE2=" + maxPressure);
			int pStep = ChartUtil.pressureStep(minPressure, maxPressure);
			cd.maxPressureForAxis = (maxPressure / pStep + 1) * pStep;
			cd.minPressureForAxis = minPressure / pStep * pStep;
			pressMsg = "pstep=" + pStep + ",minPressE2ForAxis=" + cd.minPressureForAxis
				+ ",maxPressE2ForAxis=" + cd.maxPressureForAxis;
		}else{
			// Readers must check hasPressure and hasBattery before using these arrays, because
			// they become null here.
			cd.hasPressure = false;
			cd.pressures = null;
			cd.seaLevelPressures = null;
			pressMsg = "Pressure invalid";
		}
		cd.log(pressMsg);
		
		String batteryMsg;
		if ( cd.hasBattery && maxBattery != 0 ){
			batteryMsg = "Battery available. min=" + minBattery + ",max=" + maxBattery;
		}else{
			cd.hasBattery = false;
			cd.batteryLevels = null;
			batteryMsg = "Battery invalid";
		}
		cd.log(batteryMsg);
		
		cd.scaleX = 1;
		cd.scaleY = 1;
		logDebug("prepareDraw finish");
		return true;
	}

	/**
	 * dir above 0 moves to the next type, below 0 to the previous one, and 0 keeps the current
	 * type. switchPByte flips time mode. The skip checks run in order: from type 2 with no
	 * pressure, no battery and time mode off, the next type goes 3 to 4 to 0 to 1.
	 */
	public final void showChartView(int dir, boolean switchPByte){
		
		boolean rPByte;
		int curType;
		int rType;
		float rScroll, rDxParam;
		
		// With no view yet, the saved type index from the "run" preferences is decremented,
		// clamped at -1 and then re-incremented by the forced dir of 1. The result is the saved
		// type, or index 0, starting at scroll 0 and zoom 1.
		if ( chartView == null ){
			rPByte  = getSharedPreferences("run", 0).getBoolean("p14x", true );
			rType = ExternalUtil.indexOfInt(
				chartTypes,
				getSharedPreferences("run", 0).getInt("p14y", 0)
			);
			
			rType--;
			if ( rType < -1 ) rType = -1;
			curType = -1;
			rScroll = 0;
			rDxParam = 1;
			dir = 1;
		}else{
			rPByte = chartView.timeMode;
			curType = chartView.chartType;
									
			rType = ExternalUtil.indexOfInt( chartTypes, curType );
			rScroll = chartView.scrollX;
			rDxParam = chartView.zoom; 
		}
		if ( switchPByte ) rPByte = !rPByte;
		
		if ( dir > 0 ){
			rType++;
			if ( rType >= chartTypes.length ) rType = 0; //go back head
			if ( chartTypes[rType] == 3 && !chartData.hasPressure ) rType++;
			if ( chartTypes[rType] == 4 && !chartData.hasBattery ) rType = 0;
			if ( chartTypes[rType] == 0 && !rPByte ) rType++;
		}else if ( dir < 0 ){
			// Going back from type 1 with time mode off and no battery or pressure lands on 0,
			// then 4, then 3, then 2.
			rType--;
			if ( rType < 0 ) rType = chartTypes.length - 1; //go back tail
			if ( chartTypes[rType] == 0 && !rPByte )
				rType = chartTypes.length - 1;
			if ( chartTypes[rType] == 4 && !chartData.hasBattery ) rType--;
			if ( chartTypes[rType] == 3 && !chartData.hasPressure ) rType--;
		}else if ( switchPByte ){
			if ( chartTypes[rType] == 0 && !rPByte )
				rType = 1;
		}
		
		// The same type with an existing view only updates time mode and redraws; any other case
		// inflates a fresh layout that inherits scroll and zoom.
		if ( curType == chartTypes[rType]
				&& chartView != null ){
			chartView.timeMode = rPByte;
			chartView.invalidate();
			if ( MainAct.debug ) logDebug("redraw current CV");
		}else{
			View chartLayout = this.inflater.inflate(R.layout.chart, null);
			
			ChartView nextCV = (ChartView) chartLayout.findViewById(R.id.chart_view);
			nextCV.timeMode = rPByte;
			nextCV.chartType = chartTypes[rType];
			nextCV.scrollX = rScroll;
			nextCV.zoom = rDxParam;
			nextCV.baseZoom = rDxParam;
			chartView = nextCV;
			
			// The link text appears only on type 2, and its label depends on whether altitudes
			// came from source 1.
			if ( chartData.inJapan ){
				TextView cvTxtLink = (TextView) chartLayout.findViewById(R.id.txtChartTopLink);
				
				ChartTask cvListener = new ChartTask(this, 0);
				nextCV.linkView = cvTxtLink;
				cvTxtLink.setVisibility( nextCV.chartType == 2 ? View.VISIBLE : View.GONE );
				String linkLabel = nextCV.getContext().getString(
					chartData.altitudeSource == 1 ? R.string.cv_applyalt_gps : R.string.cv_applyalt_gsi );
				ExternalUtil.setUnderlineLink(nextCV.linkView, linkLabel, cvListener);
			}
			
			nextCV.invalidate();
			ViewAnimator cvFlipper = (ViewAnimator)findViewById(R.id.flipper_chart);
			// viewCount counts additions, so from the third addition on the oldest child is
			// removed first, leaving two: the outgoing view and the incoming one.
			if ( viewCount > 1 ){
				if ( MainAct.debug ) logDebug("remove old child view");
				cvFlipper.removeViewAt(0);
			}
			cvFlipper.addView(chartLayout);
			viewCount++;
			
			// Forward and unchanged moves slide the new view up from the bottom; backward moves
			// slide it down from the top.
			if ( dir >= 0 ){
				cvFlipper.setInAnimation(slideInFromBottom);
				cvFlipper.setOutAnimation(slideOutToTop);
			}else{
				cvFlipper.setInAnimation(slideInFromTop);
				cvFlipper.setOutAnimation(slideOutToBottom);
			}
			cvFlipper.showNext();
			if ( MainAct.debug ) logDebug("getDisplayedChild="
					+ cvFlipper.getDisplayedChild()); 
		}
	}

	/**
	 * Reads the display size, builds full-height slide animations, and empties the flipper.
	 * Because chartView is cleared, the next showChartView takes the type and time mode from
	 * preferences and resets scroll and zoom.
	 */
	public final void initAnimations() {
		
		Display disp = getWindowManager().getDefaultDisplay();
		
		int width,height;
		width  = disp.getWidth();
		height = disp.getHeight();
		logDebug( "width=" + width + ",height="+height ); 
		
		screenWidth = width;
		screenHeight = height;
		
		slideInFromBottom = new TranslateAnimation(0, 0, height, 0);
		//						XFROMDELTA, XTODELTA, YFROMDLT, YTODLT
		slideInFromBottom.setDuration(400);
		
		slideOutToTop    = new TranslateAnimation(0, 0, 0, -height);
		slideOutToTop.setDuration(400);
		
		slideInFromTop   = new TranslateAnimation(0, 0, -height, 0);
		slideInFromTop.setDuration(400);
		
		slideOutToBottom = new TranslateAnimation(0, 0, 0, height);
		slideOutToBottom.setDuration(400);
		
		ViewAnimator cvFlipper = (ViewAnimator)findViewById(R.id.flipper_chart);
		cvFlipper.removeAllViews();
		viewCount = 0;
		chartView = null; 
	};

	
	/**
	 * Zoom out is enabled only above 1 and zoom in only below 20.
	 */
	public final void updateZoomButtons() {
		
		if ( chartView == null ) return;
		zoomControls.setIsZoomOutEnabled(chartView.zoom > 1f);
		zoomControls.setIsZoomInEnabled(chartView.zoom < 20f);
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 2 clears R1 in "runchz". Request 11 stores the chosen export folder. Request 10
		// reloads data after the settings screen.
		if ( requestCode == 2 ) {
			KukanAct.debugLog( "chizroid finished" );
			SharedPreferences pref = getSharedPreferences( "runchz", 0 );
			SharedPreferences.Editor ed = pref.edit();
			ed.putBoolean( "R1", false );
			ed.commit();
		} else if(requestCode == 10) {
			chartData.setColorMode(chartData.mode);
			prepareDraw();

			//build chartView to use modified settings
			int sType = ExternalUtil.indexOfInt(chartTypes, chartView.chartType );
			sType--;
			if ( sType < 0 ) sType = 4;
			chartView.chartType = chartTypes[sType];
			showChartView( 1, false );
			
			zoomControls.setVisibility(
				PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PKC_SZB", true)
				? View.VISIBLE
				: View.GONE
			);
		} else if(requestCode == 11) {
			BackupUtils.saveSafUri( resultCode, this, data, "[SAF@EXPORT]" );
		}
		
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		logDebug("onCreate");
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The density must be known before the metrics below are derived from it.
		density = metrics.density;
		logDebug("density="+density);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		sectionId	  = bundle.getInt("SL");
		groupId       = bundle.getInt("GN");
		startDate     = new Date( bundle.getLong("SD") );
		trackName     = bundle.getString("KN");
		mobileApn  = bundle.getString("MAN");  
		deviceKind    = bundle.getString("KD");
		
		boolean isChizroidExists = ExternalUtil.isPackageInstalled(this, "com.selrovio.chizroid"); 
				
		logDebug("isChizroidExists=" + isChizroidExists);

		// chartData is created before prepareDraw, which reads its context and debug flag.
		chartData = new ChartUtil(getApplicationContext());
		int cclr_mode = PreferenceManager.getDefaultSharedPreferences(this).getInt(
			"PK_CCMODE", 0 ); 
		chartData.setColorMode(cclr_mode);
		
		float density = ChartAct.density;
		
		// Margins and sizes scale with density: at 2.0, M is 30 px, graphSize 300 and
		// axisLabelSize 48.
		int M = (int) ( 15 * density ); //Min Margine size
		final boolean isDebug = MainAct.debug;
		chartData.margin = M;
		chartData.graphSize = (int) (density * 150 );  
		chartData.axisLabelSize = (int) ( 8 * 3 * density );
		chartData.innerMargin = M;
		chartData.density = density;
		chartData.debug = isDebug;
		
		Paint paint1 = chartData.textPaint;
		
		paint1.setTextSize(12 * density);
		
		chartData.smallGap = M * 0.2f;
		chartData.lineHeight = 17 * density;
		
		Paint paint2 = chartData.titlePaint;
		paint2.setTextSize(16 * density);
		Paint paint3 = chartData.subtitlePaint;
		float baseF = chartData.titlePaint.getTextSize();
		// The subtitle is 0.8 of the title size, for example 25.6 px at density 2.
		paint3.setTextSize(0.8f * baseF);
		paint3.setColor( chartData.titlePaint.getColor() );
		chartData.drawTitle = true;
		chartData.drawAxis = true;
		chartData.drawGrid = true;

		inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		File file =RecordStorage.getKukanFile(this, groupId);
		// An unreadable track file or an empty track ends the activity before any layout is set.
		if ( !file.canRead() ) {
			Toast.makeText(this, R.string.sa_disable_sdcard_dm, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		boolean preparedResult = prepareDraw();
		if(!preparedResult) {
			Toast.makeText(this, R.string.et_merge_t_dataempty, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setContentView(R.layout.chart_main);
		
		Toast.makeText(this, R.string.cha_t_startmes, Toast.LENGTH_SHORT).show();

		chartPrefs = new ZoomGestureState();
		// Fed from the flipper's touch listener below.
		gestureDetector = new GestureDetector(
			new GestureHandler(this, 1)
		);
        ViewAnimator cvFlipper = (ViewAnimator)findViewById(R.id.flipper_chart);

        cvFlipper.setOnTouchListener(new View.OnTouchListener(){

        	@Override
        	public boolean onTouch(View view, MotionEvent e) {
				return gestureDetector.onTouchEvent(e);
        	}
        });
        
        ((Button) findViewById(R.id.cv_button_x1)).setOnClickListener(new ChartClickListener(this, 8));
        ((Button) findViewById(R.id.cv_button_y1)).setOnClickListener(new ChartClickListener(this, 9));
        ((Button) findViewById(R.id.cv_button_func)).setOnClickListener(new ChartClickListener(this, 10));
        
        ImageButton ib = (ImageButton) findViewById(R.id.cv_button1);
        // The chizroid button is shown and wired only when that package is installed.
        ib.setVisibility( isChizroidExists ? View.VISIBLE : View.GONE );
        if ( isChizroidExists ) ib.setOnClickListener(new ChartClickListener(this, 11));
        
        zoomControls = (ZoomControls) findViewById(R.id.zoomControl);
        zoomControls.setVisibility(
        	PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PKC_SZB", true)
    		? View.VISIBLE
    		: View.GONE
        );
        zoomControls.setOnZoomInClickListener(new ChartClickListener(this, 12));
        zoomControls.setOnZoomOutClickListener(new ChartClickListener(this, 13));

        cvFlipper.setFocusable(true);
        cvFlipper.setFocusableInTouchMode(true);
        cvFlipper.requestFocus();

        // Must run before showChartView, which uses the animations; on this first call
        // showChartView finds chartView null and forces dir to 1.
        initAnimations();
        showChartView(0 ,false);

        updateZoomButtons();
        keepZoomVisible();
	}

	@Override
	public final boolean onOptionsItemSelected( MenuItem item ){
		
		int itemId = item.getItemId();
		if ( itemId == 1 ){
			startActivityForResult( new Intent(this, ChartSettingAct.class), 10 );
		}else if ( itemId == 2 ){
			int mode = chartData.mode == 0 ? 1 : 0;
			chartData.setColorMode( mode );
			chartView.invalidate();
			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
			ed.putInt( "PK_CCMODE", mode );
			ed.apply();
		}else if ( itemId == 4 ){
			ChartView cv = chartView;
			String name = trackName;
			int[] formatIds = { R.id.cexpformat1, R.id.cexpformat2 };
			String[] suffixes = { "png", "csv" };
			int[] distIds = { R.id.cexpdistx1, R.id.cexpdistx2 };
			
			View dialogView = getLayoutInflater().inflate(R.layout.chartexport, null);
			RadioGroup formatGroup = (RadioGroup) dialogView.findViewById(R.id.cexpformat_g);
			EditText nameText = (EditText) dialogView.findViewById(R.id.cexp_savename);
			RadioGroup distGroup = (RadioGroup) dialogView.findViewById(R.id.cexpdistx_g);
			View distanceLayout = dialogView.findViewById(R.id.llcexpDistance);
			
			formatGroup.setOnCheckedChangeListener(
				new SuffixCheckListener(nameText, formatIds, suffixes, cv, distanceLayout) );
			formatGroup.check( formatIds[0] );
			// The default name replaces ':' and '/' with '-', so "Run 10:30" becomes "Run
			// 10-30.png".
			nameText.setText( name.replace(":", "-").replace("/", "-") + "." + suffixes[0] );
			distGroup.check( distIds[0] );
			distanceLayout.setVisibility( View.GONE );
			BackupUtils.setupButton( this, dialogView.findViewById(R.id.btnFolderPick),
				"[SAF@EXPORT]", new TaggedHelper(14, this) );
			
			// The positive and neutral buttons share the same inputs and differ only in the final
			// mode argument, 1 or 0.
			new AlertDialog.Builder(this)
				.setIcon( R.drawable.ic_chart )
				.setTitle( R.string.eu_cexp_dt )
				.setView( dialogView )
				.setPositiveButton( R.string.eu_exp_btn1,
					new ExportClickListener(nameText, formatIds, formatGroup, distIds, distGroup, this, cv, name, 1) )
				.setNeutralButton( R.string.eu_exp_btn2,
					new ExportClickListener(nameText, formatIds, formatGroup, distIds, distGroup, this, cv, name, 0) )
				.setNegativeButton( R.string.dialog_cancel, new ClickHandler(16) )
				.show();
		}else if ( itemId == 5 ){
			View funcView = getLayoutInflater().inflate(R.layout.chartfunc, null);
			new AlertDialog.Builder(this)
				.setTitle( trackName )
				.setView( funcView )
				.setNegativeButton( R.string.dialog_close, new ClickHandler(5) )
				.show();
			
			((Button) funcView.findViewById(R.id.btnTfEdit)).setOnClickListener(new ChartClickListener(this, 0));
			((Button) funcView.findViewById(R.id.btnCfExport)).setOnClickListener(new ChartClickListener(this, 1));
			((Button) funcView.findViewById(R.id.btnCfExWidget)).setOnClickListener(new ChartClickListener(this, 2));
			((Button) funcView.findViewById(R.id.btnCfPhoto)).setOnClickListener(new ChartClickListener(this, 3));
			((Button) funcView.findViewById(R.id.btnCfExChizroid)).setOnClickListener(new ChartClickListener(this, 4));
			((Button) funcView.findViewById(R.id.btnCfExMyTracks)).setOnClickListener(new ChartClickListener(this, 5));
			// The My Tracks button is hidden on Nougat or later, or when that app is not
			// installed.
			if ( RecordStorage.isNougatOrLater()
					|| !ExternalUtil.isPackageInstalled(this, "com.google.android.maps.mytracks") ){
				funcView.findViewById(R.id.btnCfExMyTracks).setVisibility( View.GONE );
			}
			funcView.findViewById(R.id.btnCfExStrava).setOnClickListener(new ChartClickListener(this, 6));
			((Button) funcView.findViewById(R.id.btnCfExTwitter)).setOnClickListener(new ChartClickListener(this, 7));
		}
		return true;
	}
	
	@Override
	public final void finish() {
	    
	    // Result code 10 is returned only when anyModified is set; it defaults to false.
	    logDebug("finish. anyModified=" + anyModified);
	    if (anyModified) {
	        setResult(10, new Intent());
	    }
	    super.finish();
	}

	public final boolean redrawOnConfig = true;
	
	/**
	 * Rebuilds the animations for the new display height and shows the chart again through the
	 * preference-based path in showChartView.
	 */
	@Override
	public final void onConfigurationChanged( Configuration newConfig ){
	    
		super.onConfigurationChanged( newConfig );
		logDebug("onConfigurationChanged");
		if ( !redrawOnConfig ) return;
		
		logDebug("start redraw screen");
		initAnimations();
		showChartView( 0, false );
	}
	
	@Override
	public final boolean onCreateOptionsMenu( Menu menu ){
	    
	    super.onCreateOptionsMenu(menu);
	    
	    MenuItem item;
	    item =menu.add( 0, 4, 0, R.string.cf_savechart );
	    item.setIcon( android.R.drawable.ic_menu_share );
		
	    item =menu.add( 0, 5, 0, R.string.cmx_btn3       );
	    item.setIcon( android.R.drawable.ic_menu_preferences );
		
	    item =menu.add( 0, 2, 0, R.string.ma_menu_colormode );
	    item.setIcon(android.R.drawable.ic_menu_revert );
		
	    item =menu.add( 0, 1, 0, R.string.ma_menu_pref   );
	    item.setIcon(android.R.drawable.ic_menu_preferences );
		
	    return true;
	}

	/**
	 * Saves time mode and chart type under p14x and p14y, the keys showChartView reads when no
	 * view exists.
	 */
	@Override 
	public final void onPause(){
	    logDebug("onPause");
	    
	    //Save recent status to preference
	    if ( chartView != null ){
	    	boolean cPByte = chartView.timeMode;
	    	int cType = chartView.chartType;
	    	
			SharedPreferences pref = RecordStorage.getRunPrefs( this );
			SharedPreferences.Editor ed = pref.edit();
			ed.putBoolean("p14x", cPByte );
			ed.putInt("p14y", cType );
			ed.apply();    	
	    }
		super.onPause();
	}
	
	@Override 
	public final void onResume(){
	    super.onResume();
	    logDebug("onResume");
	}

	/**
	 * Touches the flipper leaves (its gesture detector takes only flings and long presses): a drag
	 * moves the span guide it hits (ChartView.hitTestGuide), any other drag scrolls the chart, and
	 * the last step of a scroll runs on through smoothScroll.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if ( chartView == null ) return false;
		int x = (int) e.getX();
		int action = e.getActionMasked();
		if ( action == MotionEvent.ACTION_DOWN ){
			scrolling = false;
			lastTouchX = x;
			lastValues[0] = 0;
			// A touch that hits a span guide starts a guide drag; any other touch starts a pan.
			chartPrefs.panning = !chartView.hitTestGuide(x);
		}else if ( action == MotionEvent.ACTION_MOVE ){
			if ( chartPrefs.panning ){
				lastValues[0] = lastTouchX - x;
				chartView.scrollChart(lastValues[0], 0);
			}else{
				// The dragged guide's slot stores the touch x plus the current scroll, giving an
				// absolute chart position.
				LogStatus slot = chartData.slots[chartView.selectedGuide];
				slot.pointIndex = (int) ( x + chartView.scrollX );
				slot.enabled = true;
			}
			lastTouchX = x;
			chartView.invalidate();
		}else if ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ){
			// On release, the selected guide's slot takes the line color and the selection is
			// cleared. A pan whose last move was, for example, 200 to 185 continues with a delta
			// of 15 through smoothScroll.
			if ( chartView.selectedGuide >= 0 ) chartData.slots[chartView.selectedGuide].totalCount = chartData.lineColor;
			chartView.selectedGuide = -1;
			chartData.dirty = false;
			if ( chartPrefs.panning && lastValues[0] != 0 ){
				scrolling = true;
				smoothScroll(this, lastValues[0]);
			}
			chartView.invalidate();
		}
		return true;
	}
	
	/**
	 * Read by finish to choose the activity result.
	 */
	public boolean anyModified;
}
