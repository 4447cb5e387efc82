package place;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;

import app.evverex.ui.ExternalUtil;

/**
 * City name of a coordinate (degrees x 1E6) through the city-names lookup that the track list
 * uses, with the coordinate coded as the track list codes it. On the main thread only the cache
 * is read. Null when no name is known.
 */
public final class PlaceNameLookup {

    public static String findPlaceName(Context ctx, int lonE6, int latE6) {
        ArrayList names = new ArrayList();
        ArrayList codes = new ArrayList();
        names.add(Integer.toString(lonE6 ^ 71, 36));
        codes.add(Integer.toString(latE6 ^ 71, 36));
        String[] r = ExternalUtil.loadCityNames(ctx, names, codes, Looper.myLooper() == Looper.getMainLooper());
        return TextUtils.isEmpty(r[0]) ? null : r[0];
    }

    public static String lookupPlaceName(Context ctx, int lonE6, int latE6) {
        return findPlaceName(ctx, lonE6, latE6);
    }
}
