/*
 * Orders TrackEntry items for sorting, and what source holds depends on mode. Mode 0 treats source
 * as a Context and compares city names read from cache files. An entry without a newer cache, or
 * whose cache file is missing, counts as an empty name. Any other mode treats source as a map
 * keyed by start time in milliseconds and compares the first string of each row. descending
 * reverses the sign of the result.
 */
package app.evverex.ui;

import android.content.Context;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

// 実際にソート比較を実施する
public final class ItemComparator implements Comparator {

	public final Object source;
	public final boolean descending;
	public final int mode;
	public ItemComparator(Object source, boolean desc, int mode) {
		this.mode = mode;
		this.source = source;
		this.descending = desc;
	}
	public final int compare(Object o1, Object o2) {

		switch (mode) {
			case 0:
				{
					TrackEntry ke1 = (TrackEntry) o1;
					TrackEntry ke2 = (TrackEntry) o2;

					Context ctx = (Context) source;

					String name1 = "";
					SplitRecord c1 = null;
					// The cached city is loaded only when the cache is newer for this track. Every
					// comparison reads the cache files again.
					if (GpsCache.isCityCacheNewer(ctx, ke1.trackId, ke1.sourceId)) {
						c1 = GpsCache.loadCachedCity(ctx, ke1.trackId, ke1.sourceId);
					}
					if (c1 != null) {
						File f = ExternalUtil.getCityCacheFile(ctx, c1.kind, c1.title);
						if (f.exists()) {
							name1 = FileUtil.readFileText(f);
						}
					}

					String name2 = "";
					SplitRecord c2 = null;
					if (GpsCache.isCityCacheNewer(ctx, ke2.trackId, ke2.sourceId)) {
						c2 = GpsCache.loadCachedCity(ctx, ke2.trackId, ke2.sourceId);
					}
					if (c2 != null) {
						File f2 = ExternalUtil.getCityCacheFile(ctx, c2.kind, c2.title);
						if (f2.exists()) {
							name2 = FileUtil.readFileText(f2);
						}
					}

					// Comparing "Kyoto" with "" gives 5, so ascending order puts the empty name
					// first. Descending turns it into -5, so "Kyoto" comes first.
					return name1.compareTo(name2) * (descending ? -1 : 1);
				}


			default:
				{
					Map<Long, String[]> gi = (Map<Long, String[]>) source;

					TrackEntry ke1 = (TrackEntry) o1;
					TrackEntry ke2 = (TrackEntry) o2;

					String[] g1 = gi.get(ke1.startTime.getTime());
					String[] g2 = gi.get(ke2.startTime.getTime());

					// If either entry has no row in the map, the two count as equal, so those
					// entries keep no defined order.
					return ((g1 != null && g2 != null) ? (g1[0].compareTo(g2[0]) * (descending ? -1 : 1)) : 0);
				}
		}

	}
}
