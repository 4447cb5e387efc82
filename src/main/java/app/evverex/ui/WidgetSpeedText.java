/*
 * Builds short texts for widget columns, and also acts as a list-selection callback, depending on
 * the constructor used. The first constructor keeps a Context, a track entry and a flag for
 * labelFor. labelFor formats speed, distance, coordinate and place texts, and caches each result
 * in a field of the TrackOptions it receives. The second constructor keeps a GroupListSelect, a
 * callback and a dialog for onStatus. So the same three fields hold different types in each role,
 * and each method casts them to what its constructor stored.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.selrovio.evverex.R;

import java.util.ArrayList;

import place.PlaceNameLookup;

public final class WidgetSpeedText implements StatusCallback
{

    /**
     * Null until the first debugLog call fills it from ExternalUtil.isDebuggable. It is shared by
     * all instances and reused afterwards.
     */
    public static Boolean debugEnabled;

    public final boolean reverse;
    public final Object source;
    public final Object context;
    /**
     * When used for labels, this lazily holds the TrackEntry of the latest stored track across
     * calls. When used for selection, it holds the GroupListSelect.
     */
    public Object speedData;

    /**
     * @param context
     * @param data Source track data.
     * @param isElapsed If true, the latest stored track is used instead of {@code data}.
     */
    public WidgetSpeedText(Context context, TrackEntry data, boolean isElapsed)
    {
        this.context = context;
        this.reverse = isElapsed;
        this.source = data;
    }

    /**
     * Calculate arithmetic mean of the last three speed samples.
     * @param context
     * @param data Data source.
     * @param isWidget
     * @return Formatted speed.
     */

    public static String speedText(Context context, TrackEntry data, boolean isWidget)
    {
        String defaultText = context.getString(R.string.ma_nodata_nt);
        ArrayList<TrackPoint> list;
        try
        {
            // Any exception while reading falls back to the no-data text.
            list = RecordStorage.readRecords(context, data.trackId, data.sourceId);
        }
        catch (Exception ex)
        {
            debugLog(context, ex.toString());
            return defaultText;
        }
        if (list.isEmpty())
        {
            return defaultText;
        }
        int[] speedList = new int[list.size()];
        int[] timeList = new int[list.size()];
        int[] indices = new int[list.size()];

        // fillTrackStats fills the three arrays in parallel, one slot per record.
        SpeedDescKeeper.fillTrackStats(list, speedList, timeList, indices, null, null);
        debugLog(context, "speedList.length=" + speedList.length);
        if (indices.length >= 3)
        {
            float speedValue = 0.0F;
            int index = 0;
            int factor = 0;
            // Averages the last three entries of indices, so factor always ends at 3.
            for (index = indices.length - 3; index < indices.length; index++)
            {
                speedValue += (float)indices[index];
                factor++;
            }

            if (factor > 0)
                speedValue /= factor;
            // Values are thousandths. An average of 15000 becomes 15.0 and keeps one decimal,
            // while 100000 or more is rounded to a whole number, e.g. 123456 gives "123".
            float scaledSpeed = speedValue / 1000.0F;
            String result;
            if (speedValue >= 100000.0F)
            {
                result = String.valueOf((int)(scaledSpeed + 0.5D));
            }
            else
            {
                StringBuffer builder = new StringBuffer(GpxUtil.formatOneDecimal(scaledSpeed));
                result = builder.toString();
            }

            // Widgets get the bare number; other callers get it wrapped in the ka_widget_speed1
            // format.
            if (!isWidget)
            {
                return context.getString(R.string.ka_widget_speed1, result);
            }
            return result;
        }
        return defaultText;
    }

    public static void debugLog(Context paramContext, String paramString)
    {
        if (debugEnabled == null) {
            debugEnabled = ExternalUtil.isDebuggable(paramContext);
        }
        if ((debugEnabled != null) && (debugEnabled.booleanValue())) {
            Log.d("**evverex WidgetUtil", paramString);
        }
    }

    /**
     * Retrieve label text from the specified {@link TrackOptions} object based on the column kind.
     * @param colKind Column kind.
     * @param data
     * @return Formatted label text.
     */
    public String labelFor(int colKind, TrackOptions data)
    {
        Context context = (Context) this.context;
        String defaultText = context.getString(R.string.ma_nodata_nt);

        // Kinds 1, 11, 9 and 10 share one speed text, computed once per TrackOptions and cached in
        // data.formatText.
        if (colKind == 1 || colKind == 11 || colKind == 9 || colKind == 10)
        {
            if (data.formatText == null)
            {
                // With reverse set, the speed comes from the latest stored track rather than
                // source. That track is looked up only when data.colorIndex is positive.
                if (reverse)
                {
                    if (speedData == null)
                    {
                        if (data.colorIndex > 0)
                        {
                            speedData = RecordStorage.getLastKukan(context, 0);
                        }
                        // A placeholder with trackId -1 is cached in place of null, so later calls
                        // skip the lookup and return the no-data text.
                        if (speedData == null)
                        {
                            speedData = new TrackEntry();
                            ((TrackEntry)speedData).trackId = -1;
                        }
                    }

                    if (((TrackEntry)speedData).trackId < 0L)
                    {
                        data.formatText = defaultText;
                    }
                    else
                    {
                        data.formatText = WidgetSpeedText.speedText(context, (TrackEntry)speedData, true);
                    }
                }
                else
                {
                    data.formatText = WidgetSpeedText.speedText(context, (TrackEntry)source, true);
                }
            }

            // formatText is a bare number from speedText's widget mode, so kind 1 wraps it here.
            if (colKind == 1)
            {
                if (data.formatText.equals(defaultText) == false)
                    return context.getString(R.string.ka_widget_speed1, data.formatText);

                return defaultText;
            }

            // Each part shows "-" when its source text equals the no-data text. Kind 11 joins
            // distance and speed, 9 adds widthValue, and 10 also adds heightValue.
            String distanceText = "-";
            String speedText = "-";
            if (defaultText.equals(data.nameText) == false)
            {
                distanceText = ExternalUtil.formatDistance(data.colorIndex);
            }

            if (defaultText.equals(data.formatText) == false)
            {
                speedText = data.formatText;
            }

            if (colKind == 11)
            {
                return context.getString(R.string.wu_combine_ds,
                                         distanceText, speedText);
            }

            String alternateText = "-";
            if (defaultText.equals(data.suffixText) == false)
            {
                alternateText = String.valueOf(data.widthValue);
            }

            if (colKind == 9)
            {
                return context.getString(R.string.wu_combine_dsa,
                                         distanceText, speedText, alternateText);
            }

            String cadenceText = "-";
            // A zero heightValue also shows "-"; otherwise it is divided by 100, so 1234 becomes
            // 12.34 before formatting.
            if (data.heightValue != 0 && defaultText.equals(data.prefixText) == false)
            {
                cadenceText = GpxUtil.formatOneDecimal(data.heightValue / 100.0f);
            }

            return context.getString(R.string.wu_combine_dsap,
                                     distanceText, speedText, alternateText, cadenceText);
        }
        else if (colKind == 2)
        {
            return data.prefixText;
        }
        else if (colKind == 3)
        {
            // Kinds 3, 4, 5, 7 and 8 compute their text once into a field of data, and later calls
            // return that cached text.
            if (data.titleText == null)
            {
                data.titleText = ExternalUtil.formatLatLonDms(context, data.maxDistance, data.minDistance);
            }
            return data.titleText;
        }
        else if (colKind == 4)
        {
            if (data.noteText == null)
            {
                data.noteText = ExternalUtil.formatLatLon(context, data.maxDistance, data.minDistance);
            }
            return data.noteText;
        }
        else if (colKind == 5)
        {
            if (data.pathText == null)
            {
                // Both coordinates at 0 are treated as no position.
                if (data.minDistance == 0.0F && data.maxDistance == 0.0F)
                {
                    data.pathText = defaultText;
                }
                else
                {
                    data.pathText = RecordStorage.formatLocationCode(data.minDistance, data.maxDistance);
                }
            }
            return data.pathText;
        }
        else if (colKind == 7)
        {
            if (data.unitText == null)
            {
                if (data.minDistance == 0.0F && data.maxDistance == 0.0F)
                {
                    data.unitText = defaultText;
                }
                else
                {
                    data.unitText = RecordStorage.formatExtendedLocationCode(data.minDistance, data.maxDistance);
                }
            }
            return data.unitText;
        }
        else if (colKind == 8)
        {
            if (data.labelText == null)
            {
                if (data.minDistance == 0.0F && data.maxDistance == 0.0F)
                {
                    data.labelText = defaultText;
                }
                else
                {
                    // Coordinates go to the lookup as integer millionths, e.g. 1.5 becomes
                    // 1500000. A null result falls back to nameText.
                    data.labelText = PlaceNameLookup.findPlaceName(context, (int) (data.maxDistance * 1000000.0f), (int) (data.minDistance * 1000000.0f));
                    if (data.labelText == null)
                    {
                        data.labelText = data.nameText;
                    }
                }
            }

            return data.labelText;
        }
        else if (colKind == 6)
        {
            return data.suffixText;
        }
        else
        {
            return data.nameText;
        }
    }

    @Override
    public void onStatus(int position, int intent, String result)
    {
       // The list position is mapped to an item index through listIndexMap; a position missing
       // from the map fails when null is unboxed.
       int i = (Integer)((GroupListSelect)this.speedData).listIndexMap.get(position);
       ((GroupListSelect)this.speedData).selectedIndex = i;

       // With reverse set, the selection is only recorded. Otherwise the item's code and text go
       // to the callback and the dialog is closed.
       if (!this.reverse)
       {
        GroupListSelect.debugLog("Sel:"+((GroupListSelect)this.speedData).codes[i]+":"+((GroupListSelect)this.speedData).items[i]);
        String ressult = ((GroupListSelect)this.speedData).items[i];
        int intent2 = ((GroupListSelect)this.speedData).codes[i];
        ((StatusCallback)this.context).onStatus(position, intent2, ressult);
        ((AlertDialog)this.source).dismiss();
       }

    }

    /**
     * Constructor for the selection role; labelFor is not used with it.
     */
    public WidgetSpeedText(GroupListSelect select, boolean reverse, StatusCallback callback, AlertDialog dialog)
    {
        this.speedData = select;
        this.reverse = reverse;
        this.context = callback;
        this.source = dialog;
    }
}
