/*
 * Builds short per-segment speed and pace summaries for tracks on a background thread. Callers
 * queue a track by its start time with queuePoint, and run drains that queue about every 600 ms.
 * For each track, run reuses an on-disk cache file when it is newer than the records file.
 * Otherwise it reads the points, builds the text with buildSpeedText and writes it to that file.
 * Results go into the in-memory cache keyed by start time, and setting stopped ends the loop and
 * clears that cache.
 */
package app.evverex.ui;

import android.content.Context;
import android.text.TextUtils;

import com.selrovio.evverex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SpeedDescKeeper extends Thread {

	public final Context context;
	public final int mode;

	/**
	 * Set by another thread to end run; it is volatile so the loop sees the change.
	 */
	public volatile boolean stopped;
	/**
	 * Maps start times to (trackId, sourceId) pairs waiting for work. Queueing the same start time
	 * again replaces the earlier pair.
	 */
	public final ConcurrentHashMap<Long, SerialPair> pending = new ConcurrentHashMap<Long, SerialPair>();
	/**
	 * Holds the finished text for each start time.
	 */
	public final ConcurrentHashMap<Long, String> cache = new ConcurrentHashMap<Long, String>();

	public SpeedDescKeeper(Context context, int mode) {
		super();
		this.context = context;
		this.mode = mode; // 1: km/h only, 2: pace only, otherwise both
	}

	public String buildSpeedText(ArrayList<TrackPoint> pnts) {

		// Fewer than 10 points yields an empty summary.
		if (pnts.size() < 10) {
			return "";
		}
		
		// (1/3) analyze
		int[] kuseconds = new int[pnts.size()];
		int[] kkyori = new int[pnts.size()];
		int[] kspeedKmh = new int[pnts.size()];
		fillTrackStats(pnts, kuseconds, kkyori, kspeedKmh, null, null);
		if (pnts.size() < 10) {
			return "";
		}

		// (2/3) build text
		int flast = pnts.size() - 1;

		int fdivmax = 3;
		// Splits the total distance into three equal steps, rounded up. For example, 9000 m gives
		// boundaries at 3000 and 6000 m, and the remainder goes to the final entry.
		int fdivstep = (int) Math.ceil(kkyori[flast] / (double) fdivmax);
		int ftdiv = fdivstep;
		int fcntSpdTmp = 0;
		float fsumSpdTmp = 0;

		ArrayList<SerialPair> fspdList = new ArrayList<SerialPair>();

		for (int i = 0; i < pnts.size(); i++) {
			// A segment closes at the first point past its boundary, but only once it has at least
			// one usable speed.
			if (kkyori[i] > ftdiv && fcntSpdTmp > 0) {
				float favSpdTmp = fsumSpdTmp / (float) fcntSpdTmp;
				// The label is in whole kilometres; only the average speed is used by the text
				// built below.
				fspdList.add(new SerialPair(String.valueOf(ftdiv / 1000), Float.valueOf(favSpdTmp)));
				GpsCache.logKukanWorker(i + ":" + ftdiv + ":" + favSpdTmp);

				fcntSpdTmp = 0;
				fsumSpdTmp = 0;
				ftdiv += fdivstep;
			}

			// Exclude data below 200
			if (kspeedKmh[i] >= 200) {
				fcntSpdTmp++;
				fsumSpdTmp += kspeedKmh[i];
			}
		}
		GpsCache.logKukanWorker("mod:" + fcntSpdTmp);
		if (fcntSpdTmp > 0) {
			// Average speed remaining uncalculated at the end.
			float favSpdTmp = fsumSpdTmp / (float) fcntSpdTmp;

			fspdList.add(new SerialPair(GpxUtil.formatOneDecimal((float) kkyori[flast] / 1000f),
					Float.valueOf(favSpdTmp)));
		}

		// (3/3) build
		StringBuilder shdler1 = new StringBuilder();
		StringBuilder shdler2 = new StringBuilder();
		for (int i = 0; i < fspdList.size(); i++) {
			float favspd = (Float) fspdList.get(i).second;
			boolean fisfirst = (i == 0);
			boolean fislast = (i == fspdList.size() - 1);

			// pace per km
			if (!fisfirst) {
				shdler1.append("→");
				shdler2.append("→");
			}
			// Speeds are in metres per hour, so seconds per km is 3600000 divided by the speed.
			// For example, 10000 m/h gives 360 s, shown as 06:00.
			int ftotalsec = (int) (3600000f / favspd + 0.5);
			int hour = ftotalsec / 3600;
			int min = ftotalsec % 3600 / 60;
			int sec = ftotalsec % 60;

			String struntime = String.format("%02d:%02d", min, sec);
			// The hour prefix appears only for paces of one hour or more per km.
			if (hour > 0) {
				struntime = hour + ":" + struntime;
			}
			shdler2.append(struntime);
			if (fislast)
				shdler2.append("(/km)");

			// kmph
			if (favspd >= 100000f) // 100 km/h+
				shdler1.append((int) (favspd / 1000f + 0.5d));
			else
				shdler1.append(GpxUtil.formatOneDecimal(favspd / 1000f));
			if (fislast)
				shdler1.append("(km/h)");
		}

		if (shdler1.length() > 0) {
			shdler1.insert(0, context.getString(R.string.kw_speed1) + " ");
		}
		if (shdler2.length() > 0) {
			shdler2.insert(0, context.getString(R.string.kw_speed2) + " ");
		}
		ArrayList<String> resPnds = new ArrayList<String>();
		// Mode 1 keeps only the km/h line and mode 2 only the pace line; any other value keeps
		// both, joined by a newline.
		if (mode != 2) {
			resPnds.add(shdler1.toString());
		}
		if (mode != 1) {
			resPnds.add(shdler2.toString());
		}
		return TextUtils.join("\n", resPnds);
	}

	/**
	 * Fills, for each point, the seconds since the first point, the cumulative metres and a
	 * smoothed speed in m/h. The tempo and elevation arrays are optional and skipped when null.
	 * Every array must be at least as long as pnts, and pnts must not be empty.
	 */
	public static void fillTrackStats(ArrayList<TrackPoint> pnts, int[] kuseconds, int[] kkyori, int[] kspeedKmh,
			int[] kAtempoPer1000, int[] kele) {
		long fbase = pnts.get(0).time;
		// ring buffer of the last accepted speeds
		int[] fwSpeed = new int[1];
		int fwIdx = 0;
		boolean fwFull = false;
		int fspeedlasttmp = 0;
		int lastLon = 0;
		int lastLat = 0;

		for (int i = 0; i < pnts.size(); i++) {
			TrackPoint lp = pnts.get(i);
			kuseconds[i] = (int) ((lp.time - fbase) / 1000L);
			if (kAtempoPer1000 != null)
				kAtempoPer1000[i] = (int) (lp.ratio * 100f);
			if (kele != null)
				kele[i] = lp.altitude;

			if (i == 0) {
				kkyori[i] = 0;
				kspeedKmh[i] = 0;
			} else {
				// m
				int fdistance = (int) (GpxUtil.distanceMeters(lastLat / 1e6f, lastLon / 1e6f, lp.latitudeE6 / 1e6f,
						lp.longitudeE6 / 1e6f) + 0.5);
				kkyori[i] = kkyori[i - 1] + fdistance;

				int fsec = kuseconds[i] - kuseconds[i - 1];
				// Gaps of one second or less compute no new speed, so the previous average is
				// reused. Otherwise, 50 m over 10 s gives 18000 m/h.
				if (fsec > 1) {
					// m/h
					int fspeed = (int) (fdistance * 3600.0f / fsec);
					// speed change per second (integer division)
					float addatuPerSec = Math.abs(fspeedlasttmp - fspeed) / fsec;
					// Changes above 70560 m/h per second (19.6 m/s^2) are skipped, except in the first section
					if (i <= 1 || !(addatuPerSec > 70560.0f)) {
						// A jump from 18000 to 900000 m/h over 10 s changes by 88200 per second
						// and is skipped, leaving the window unchanged. A speed within the limit
						// is stored and becomes the new comparison base.
						if (fwIdx == fwSpeed.length) {
							fwIdx = 0;
						}
						fwSpeed[fwIdx] = fspeed;
						if (++fwIdx == fwSpeed.length) {
							fwFull = true;
						}
						fspeedlasttmp = fspeed;
					}
				}

				// average of the accepted speeds
				int fcnt = fwFull ? fwSpeed.length : fwIdx;
				if (fcnt == 0) {
					kspeedKmh[i] = 0;
				} else {
					double fsum = 0.0;
					for (int k = 0; k < fcnt; k++) {
						fsum += fwSpeed[k];
					}
					// Truncates toward zero.
					kspeedKmh[i] = (int) (fsum / fcnt);
				}
			}
			lastLon = lp.longitudeE6;
			lastLat = lp.latitudeE6;
		}

	}

	/**
	 * Keys by start time, so queueing the same track again before it is processed replaces the
	 * earlier request.
	 */
	public void queuePoint(TrackEntry te) {
		final int fid = te.trackId;
		final int fgid = te.sourceId;
		long key = te.startTime.getTime();

		ConcurrentHashMap<Long, SerialPair> fpend = pending;
		if (fpend != null) {
			fpend.put(key, new SerialPair(Integer.valueOf(fid), Integer.valueOf(fgid)));
		}
	}

	public void run() {

		GpsCache.logKukanWorker("SppedDescKeeper start");

		while (!stopped) {

			Iterator<Map.Entry<Long, SerialPair>> it = pending.entrySet().iterator();
			while (it.hasNext() && !stopped) {

				Map.Entry<Long, SerialPair> ent = it.next();
				Long fstime = ent.getKey();
				int fid = (Integer) ent.getValue().first;
				int fgid = (Integer) ent.getValue().second;
				// Removed before processing, so a failed build is not retried unless the track is
				// queued again.
				it.remove(); // First remove it from "pending"

				// Check whether it already exists in the cache
				if (cache.containsKey(fstime)) {
					// Each start time is built at most once until the cache is cleared.
					continue;
				}

				String strspeed = null;
				try {
					Context ctx = context;
					File fcacheKmlFile;
					// The cache file is used only when it is newer than the record file
					File fka = RecordStorage.getKukanFile(ctx, fgid);
					fcacheKmlFile = GpsCache.sdCacheFile(ctx, fid, fgid);

					boolean fusecache = false;
					// A missing cache file fails canRead, so the text is rebuilt from the records.
					if (fcacheKmlFile.canRead() && fcacheKmlFile.lastModified() > fka.lastModified()) {
						fusecache = true;
					}
					if (fusecache) {
						strspeed = GpsCache.readSpeedCache(context, fid, fgid);
					}
					if (strspeed == null) {
						// Build the text from the records and save it to the cache file
						ArrayList<TrackPoint> fpnts = RecordStorage.readRecords(context, fid, fgid);
						strspeed = buildSpeedText(fpnts);

						File ftarFile = GpsCache.sdCacheFile(context, fid, fgid);
						try {
							// A full disk leaves only the file unwritten; the text still reaches
							// the in-memory cache.
							FileUtil.writeText(ftarFile, strspeed, false);
							GpsCache.logFileCache("saved to cache:" + ftarFile.getAbsolutePath());
						} catch (NoSpaceException e) {
						}

					}

				} catch (RuntimeException exc) {
					// Any runtime failure pauses for one second and leaves strspeed null, so
					// nothing is cached for this start time.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException iexc) {
					}
				}

				if (strspeed == null) {
					GpsCache.logKukanWorker("updatePhoto: bitmap is null");
				} else {
					cache.put(fstime, strspeed);
				}
			}

			// Wait before checking the queue again
			if (!stopped) {
				try {
					Thread.sleep(600);
				} catch (InterruptedException exc) {
				}
			}
		}

		// Cleared on exit, so results do not outlive the thread.
		if (cache != null)
			cache.clear();

		GpsCache.logKukanWorker("SppedDescKeeper stop");
	}

}
