/*
 * Runs one chart-screen action per click, chosen by the mode fixed at construction: zooming the
 * chart view, handing the whole track or a selected index range to ExternalUtil, building a track
 * summary report dialog, offering a chart series choice, or opening track settings. Every branch
 * takes the track's identity (sectionId, groupId, trackName, startDate, mobileApn) from the
 * ChartAct it holds. The range selection comes from the static ChartAct.chartData. Both zoom
 * branches follow zoomBy with updateZoomButtons and then keepZoomVisible.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import app.evverex.util.ListUtils;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.ChartAct;
import com.selrovio.evverex_impl.KukanAct;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

public final class ChartClickListener implements View.OnClickListener {
	/**
	 * Selects the branch in onClick: modes 0 to 12 have their own case, and any other value falls
	 * to the default zoom-out.
	 */
	public final int mode;
	public final ChartAct chart;

	public ChartClickListener(ChartAct reporter, int mode) {
		this.mode = mode;
		this.chart = reporter;
	}

	@Override
	public final void onClick(View view) {
		ChartAct chart = this.chart;
		switch (this.mode) {
			case 12: {
				// Zooms in by 1.3. The default branch zooms out by 0.77, close to the inverse (1.3
				// × 0.77 ≈ 1.001), so one step in and one step out nearly restore the scale.
				chart.chartView.zoomBy(1.3f);
				chart.updateZoomButtons();
				chart.keepZoomVisible();
				return;
			}
			case 11: {
				if (ChartAct.chartData.isRangeSelected()) {
					// min and max make the range independent of which slot was set first: slots at
					// 40 and 15 give tiS 15 and tiE 40.
					int tiS = Math.min(ChartAct.chartData.slots[0].lastIndex.intValue(), ChartAct.chartData.slots[1].lastIndex.intValue());
					int tiE = Math.max(ChartAct.chartData.slots[0].lastIndex.intValue(), ChartAct.chartData.slots[1].lastIndex.intValue());
					ChartAct.logDebug("tiS,tiE=" + tiS + "," + tiE);
					// Two slots on the same index send nothing, and the branch just returns.
					if (tiS != tiE) {
						ArrayList points = RecordStorage.readRecords(chart, chart.sectionId, chart.groupId);
						// Copies the indices tiS through tiE inclusive, so 15 to 40 gives 26
						// points, and the name gets "[15-40]" appended. Both indices must exist in
						// the list re-read here.
						ArrayList selected = new ArrayList<TrackPoint>(tiE - tiS + 1);
						int i = tiS;
						while (i <= tiE) {
							selected.add((TrackPoint) points.get(i));
							++i;
						}
						ExternalUtil.sendToChizroid(chart, selected, chart.trackName + "[" + tiS + "-" + tiE + "]", chart.startDate, false, chart.mobileApn, Boolean.FALSE, false);
					}
				} else {
					// With no range selected, the whole track goes out through the same call that
					// mode 4 makes.
					ExternalUtil.launchChizroid(chart, chart.sectionId, chart.groupId, chart.trackName, chart.startDate, chart.mobileApn);
				}
				return;
			}
			case 10: {
				// Report branch: points.get(0) is read later for the start time, so the track
				// needs at least one record.
				ArrayList points = RecordStorage.readRecords(chart, chart.sectionId, chart.groupId);
				String nl = "\n";
				StringBuilder sb = new StringBuilder();
				sb.append(chart.trackName);
				sb.append(nl);
				int highlightColor = ChartUtil.highlightColor;
				// altitudeSource returns 1 only when the sampled extra3 values are all below 20000
				// and not all 0. Only then is the altitude labelled GSI and smoothing switched
				// off.
				int altGsi = TrackPoint.altitudeSource(points) == 1 ? 1 : 0;
				double dist2D = 0.0;
				double dist3D = 0.0;
				int sumUp = 0;
				int sumDown = 0;
				int maxAlt = Integer.MIN_VALUE;
				int minAlt = Integer.MAX_VALUE;
				int lastAvg = 0;
				int bufPos = 0;
				boolean full = false;
				// altitudes are smoothed by a moving average over 3 points, or not at all for GSI altitudes
				int bufSize = altGsi != 0 ? 1 : 3;
				if (bufSize < 1) {
					throw new IllegalArgumentException("The buffer size must be positive.");
				}
				// A ring buffer: bufPos wraps to 0 before a write, and filled counts the written
				// slots until the first wrap, then stays at bufSize. With size 3 and altitudes
				// 100, 103, 109, 106, the averages are 100, 101, 104, 106, because 106 overwrites
				// slot 0.
				int[] altsForMovAvg = new int[bufSize];
				for (int idx = 0; idx < points.size(); idx++) {
					TrackPoint pt = (TrackPoint)points.get(idx);
					int eleInt = pt.altitude;
					if (bufPos == bufSize) {
						bufPos = 0;
					}
					altsForMovAvg[bufPos] = eleInt;
					if (++bufPos == bufSize) {
						full = true;
					}
					int filled = full ? bufSize : bufPos;
					int avg;
					if (filled == 0) {
						avg = 0;
					} else {
						double sumD = 0.0;
						for (int k = 0; k < filled; k++) {
							sumD += (double)altsForMovAvg[k];
						}
						avg = (int)(sumD / (double)filled);
					}
					// Every point counts in max and min, so a single point is both
					// extremes.
					if (eleInt < minAlt) {
						minAlt = eleInt;
					}
					if (eleInt > maxAlt) {
						maxAlt = eleInt;
					}
					// The first point only seeds lastAvg, and its raw altitude is not counted in
					// the ascent and descent.
					if (idx > 0) {
						// Differences of the averages, not the raw altitudes. In the trace above
						// they are 1, 3 and 2, so sumUp is 6. A zero difference takes the else
						// branch and adds nothing.
						int diff = avg - lastAvg;
						if (diff > 0) {
							sumUp += diff;
						} else {
							sumDown -= diff;
						}
						TrackPoint prevPt = (TrackPoint)points.get(idx - 1);
						double lat1 = (double)prevPt.latitudeE6 / 1000000.0;
						double lon1 = (double)prevPt.longitudeE6 / 1000000.0;
						double lat2 = (double)pt.latitudeE6 / 1000000.0;
						// Horizontal distance between consecutive points, after dividing the E6
						// coordinates by 1e6 to get degrees.
						double dist2 = GpxUtil.distanceMeters(lat1, lon1, lat2, (double)pt.longitudeE6 / 1000000.0);
						dist2D += dist2;
						// The 3D segment is the hypotenuse of the horizontal distance and the
						// smoothed altitude change: 30 m across and 4 m up give about 30.27 m.
						dist3D += Math.sqrt(((double)diff * (double)diff) + (dist2 * dist2));
					}
					lastAvg = avg;
				}
				DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The first and last timestamps are formatted in the default time zone.
				String t1 = fmt.format(new Date(((TrackPoint)points.get(0)).time));
				String t2 = fmt.format(new Date(((TrackPoint)ListUtils.getFromEnd(1, points)).time));
				// Total time is the last time minus the first, in ms, divided by 1000 and cast to
				// int seconds before formatMinutes. Distances are divided by 1000 and printed with
				// two decimals.
				String result = sb.append(t1 + "\uff5e" + t2 + nl).append(chart.getString(R.string.cu_rep_ttime, KukanAct.formatMinutes(chart, (int)((((TrackPoint)points.get(points.size() - 1)).time - ((TrackPoint)points.get(0)).time) / 1000L))) + nl).append(chart.getString(R.string.cu_rep_dist2d, String.format("%.2f", dist2D / 1000.0))).append(nl).append(chart.getString(R.string.cu_rep_dist3d, String.format("%.2f", dist3D / 1000.0))).append(nl).append(chart.getString(R.string.cu_rep_altmax, String.valueOf(maxAlt))).append(nl).append(chart.getString(R.string.cu_rep_altmin, String.valueOf(minAlt))).append(nl).append(chart.getString(R.string.cu_rep_totalalt_up, String.valueOf(sumUp))).append(nl).append(chart.getString(R.string.cu_rep_totalalt_down, String.valueOf(sumDown))).append(nl).append(chart.getString(R.string.cu_rep_alttype, altGsi != 0 ? chart.getString(R.string.cv_title_altitude_gsi) : chart.getString(R.string.cv_title_altitude))).append(nl).toString();
				// The positive and neutral buttons get the same report text, with
				// ShareCopyListener modes 1 and 0.
				new AlertDialog.Builder(chart).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.ca_report).setMessage(result).setPositiveButton(R.string.ca_copy, new ShareCopyListener(this, result, 1)).setNeutralButton(R.string.eu_exp_btn2, new ShareCopyListener(this, result, 0)).setNegativeButton(R.string.dialog_close, new ClickHandler(6)).show();
				return;
			}
			case 9: {
				int[] ids = ChartAct.SERIES_IDS;
				chart.getClass();
				ArrayList slist = new ArrayList();
				// Distance is offered only in time mode. Pressure and battery are offered only
				// when the chart data has them.
				if (chart.chartView.timeMode) {
					slist.add(new SerialPair(chart.getString(R.string.ca_type_distance), 0));
				}
				slist.add(new SerialPair(chart.getString(R.string.ca_type_speed), 1));
				slist.add(new SerialPair(chart.getString(R.string.ca_type_altitude), 2));
				if (ChartAct.chartData.hasPressure) {
					slist.add(new SerialPair(chart.getString(R.string.ca_type_pressure), 3));
				}
				if (ChartAct.chartData.hasBattery) {
					slist.add(new SerialPair(chart.getString(R.string.ca_type_battery), 4));
				}
				String[] ary = new String[slist.size()];
				// ary keeps the order of slist, so the index picked in the dialog maps back to the
				// same SerialPair that DialogClickListener4 receives.
				for (int i = 0; i < slist.size(); ++i) {
					ary[i] = (String)((SerialPair)slist.get(i)).first;
				}
				new AlertDialog.Builder(chart).setItems(ary, new DialogClickListener4(1, chart, slist)).show();
				return;
			}
			case 8: {
				int[] ids = ChartAct.SERIES_IDS;
				chart.showChartView(0, true);
				return;
			}
			case 7: {
				ExternalUtil.showTweetDialog(chart.sectionId, chart.groupId, chart);
				return;
			}
			case 6: {
				ExternalUtil.openRcon(chart, chart.sectionId, chart.groupId, chart.trackName, chart.deviceKind);
				return;
			}
			case 5: {
				ExternalUtil.openMyTracks(chart, chart.sectionId, chart.groupId, chart.trackName);
				return;
			}
			case 4: {
				ExternalUtil.launchChizroid(chart, chart.sectionId, chart.groupId, chart.trackName, chart.startDate, chart.mobileApn);
				return;
			}
			case 3: {
				ExternalUtil.openGpxPsearch(chart, chart.sectionId, chart.groupId, chart.trackName, chart.mobileApn);
				return;
			}
			case 2: {
				int sec = chart.sectionId;
				// This branch only shows a short toast.
				Toast.makeText(chart, R.string.eu_t_gold, 0).show();
				return;
			}
			case 1: {
				ExternalUtil.showExportDialog(chart, chart.sectionId, chart.groupId, chart.trackName, chart.startDate);
				return;
			}
			case 0: {
				LinkedHashMap map = RecordStorage.loadMetaMap(chart);
				// The track key is the start date in ms, the key under which the meta map holds
				// this track. ChartLabelUpdater gets the same map and key.
				long trackId = chart.startDate.getTime();
				KukanAct.showTrackSettings(chart, map, trackId, new ChartLabelUpdater(this, map, trackId));
				return;
			}
			default: {
				chart.chartView.zoomBy(0.77f);
				chart.updateZoomButtons();
				chart.keepZoomVisible();
				return;
			}
		}
	}
}
