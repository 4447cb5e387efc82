/*
 * Builds one list row per track entry. An entry with no start time becomes a blank placeholder row
 * that cannot be clicked. An entry with a start time but no extras keeps only its buttons. Any
 * other entry gets its title, distance and duration, time range, point count, note, city, APN
 * share, thumbnail and batch checkbox. Distance labels and point counts are cached here by row
 * position. Notes, city names and thumbnails come from the activity's loader objects, keyed by
 * start time in milliseconds; a miss asks the loader for the value and shows an invisible
 * placeholder meanwhile.
 */
package app.evverex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.Receive;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import util.StringUtil;

// 一覧の各行の表示を担当するアダプター。最終部分でチェックの動作定義あり
public final class BookmarkRowAdapter extends ArrayAdapter {
    public final LayoutInflater inflater;
    /**
     * The same list handed to the ArrayAdapter superclass; getView and isEnabled index it by row
     * position.
     */
    public final ArrayList items;
    /**
     * Weekday labels from R.array.yr_week, indexed by KukanAct.dayOfWeek minus one, so the array
     * is read as if that method counts from 1.
     */
    public final String[] weekdays;
    public final KukanAct activity;
    /**
     * Row position to finished "distance (duration)" label; an entry is added only after a
     * successful computation.
     */
    public final HashMap distanceCache;
    /**
     * Row position to the record count shown in col4Tv, filled only while act.enableBorder is on.
     */
    public final HashMap pointsCache;
    /**
     * Its fixed layout, four-digit year, dash, month, dash, day, space, hours, colon, minutes, is
     * what the substring offsets 10, 11 and 5 in getView depend on.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Extra string arrays keyed by start time in milliseconds; an entry without one is drawn with
     * empty texts.
     */
    public final Map extras;

    public BookmarkRowAdapter(KukanAct act, Context ctx, ArrayList items, Map extras) {
        super(ctx, R.layout.bookmark_row, items);
        this.activity = act;
        Resources res = ctx.getResources();
        this.weekdays = res.getStringArray(R.array.yr_week);
        this.items = items;
        this.extras = extras;
        // Both caches are sized to the item count because their keys are row positions.
        this.distanceCache = new HashMap(items.size());
        this.pointsCache = new HashMap(items.size());
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // （項目をまだ読み込んでいない時用の処理があったりして）項目の表示用viewを返す
    @Override
    public final View getView(int position, View row, ViewGroup parent) {
        // Recycled rows are reused as they are, so every branch below must reset any view state an
        // earlier entry could have left behind.
        if (row == null) {
            // The row is inflated with no parent, so layout parameters from a parent are not
            // applied.
            row = this.inflater.inflate(R.layout.bookmark_row, (ViewGroup) null);
        }

        TextView col1Tv = (TextView) row.findViewById(R.id.ltext1);
        TextView col2Tv = (TextView) row.findViewById(R.id.ltext2);
        TextView col3Tv = (TextView) row.findViewById(R.id.ltext3);
        TextView col4Tv = (TextView) row.findViewById(R.id.ltext4);
        TextView col1DescTv = (TextView) row.findViewById(R.id.ltext1d);
        Button btnChart = (Button) row.findViewById(R.id.btnRowChart);
        Button btnFunc = (Button) row.findViewById(R.id.btnRowFunc);
        ImageButton btnChiz = (ImageButton) row.findViewById(R.id.btnRowChiz);
        TextView col5Tv = (TextView) row.findViewById(R.id.ltext5);
        TextView col6Tv = (TextView) row.findViewById(R.id.ltext6);
        TextView col7Tv = (TextView) row.findViewById(R.id.ltext7);
        ImageView lineIv = (ImageView) row.findViewById(R.id.img1);
        CheckBox chkBatch = (CheckBox) row.findViewById(R.id.chkBatch);

        final KukanAct act = this.activity;
        ExternalUtil.setTextSizeIfPositive(col1Tv, RecordStorage.getFontSizeTitle(act));
        ExternalUtil.setTextSizeIfPositive(col1DescTv, RecordStorage.getFontSizeDesc(act));
        ExternalUtil.setTextSizeIfPositive(col2Tv, RecordStorage.getFontSizeDesc(act));
        ExternalUtil.setTextSizeIfPositive(col3Tv, RecordStorage.getFontSizePosition(act));
        ExternalUtil.setTextSizeIfPositive(col4Tv, RecordStorage.getFontSizePosition(act));
        ExternalUtil.setTextSizeIfPositive(col5Tv, RecordStorage.getFontSizePosition(act));
        ExternalUtil.setTextSizeIfPositive(col6Tv, RecordStorage.getFontSizePosition(act));
        ExternalUtil.setTextSizeIfPositive(col7Tv, RecordStorage.getFontSizePosition(act));

        // Colours are set again on every bind, which also undoes the highlight colour a recycled
        // row may carry from the selected-row branch further down.
        col1Tv.setTextColor(act.theme.titleColor);
        col1DescTv.setTextColor(act.theme.descColor);
        col2Tv.setTextColor(act.theme.distanceColor);
        col3Tv.setTextColor(act.theme.timeColor);
        col4Tv.setTextColor(act.theme.pointsColor);
        col5Tv.setTextColor(act.theme.noteColor);
        col6Tv.setTextColor(act.theme.apnColor);
        col7Tv.setTextColor(act.theme.placeColor);

        final ImageView thumbImg = (ImageView) row.findViewById(R.id.img_thumb);
        final TrackEntry entry = (TrackEntry) this.items.get(position);
        // An entry without a start time is a placeholder: texts are emptied, controls are hidden
        // and isEnabled reports it as not clickable.
        if (entry.startTime == null) {
            col1Tv.setText("");
            col2Tv.setText("");
            col3Tv.setText("");
            col4Tv.setText("");
            col1DescTv.setText("");
            col5Tv.setText("");
            col6Tv.setText("");
            col7Tv.setText("");

            lineIv.setVisibility(View.INVISIBLE);
            chkBatch.setVisibility(View.GONE);
            thumbImg.setImageDrawable((Drawable) null);
            thumbImg.setVisibility(View.GONE);
            btnChart.setVisibility(View.GONE);
            btnFunc.setVisibility(View.GONE);
            btnChiz.setVisibility(View.GONE);

        } else {
            lineIv.setVisibility(View.VISIBLE);
            btnChart.setVisibility(View.VISIBLE);
            btnFunc.setVisibility(View.VISIBLE);
            // The position goes into each button's tag, and KukanClickListener kinds 0, 1 and 2
            // serve btnChart, btnFunc and btnChiz.
            btnChart.setTag(Integer.valueOf(position));
            btnFunc.setTag(Integer.valueOf(position));
            btnChart.setOnClickListener(new KukanClickListener(this, 0));
            btnFunc.setOnClickListener(new KukanClickListener(this, 1));
            btnChiz.setVisibility(!act.chizroidInstalled ? View.GONE : View.VISIBLE);
            btnChiz.setTag(Integer.valueOf(position));
            btnChiz.setOnClickListener(new KukanClickListener(this, 2));

            // Extras are keyed by start time in milliseconds. Without extras the row returns here
            // with its texts cleared and only the buttons set up.
            Long key = Long.valueOf(entry.startTime.getTime());
            String[] extraarr = (String[]) this.extras.get(key);
            if (extraarr == null) {
                col1Tv.setText("");
                col1Tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                col2Tv.setText("");
                col3Tv.setText("");
                col4Tv.setText("");
                col1DescTv.setText("");
                col5Tv.setText("");
                col6Tv.setText("");
                col7Tv.setText("");
                // The listener is removed before unchecking, so clearing a recycled row does not
                // call the CheckedActionListener of the entry it showed before.
                chkBatch.setOnCheckedChangeListener(null);
                chkBatch.setChecked(false);
                chkBatch.setVisibility(View.GONE);
                thumbImg.setImageDrawable((Drawable) null);
                thumbImg.setVisibility(View.GONE);
                return row;
            }

            // The title, description and provider text are read from fields e, f and h of the
            // object that B builds from the extras array.
            androidx.fragment.app.g_2 pp = androidx.fragment.app.g_2.B(extraarr);
            final String title = (String) pp.e;
            String desc = (String) pp.f;

            col1Tv.setText(title);
            // The notupload icon appears when the start time is in act.driveIds; otherwise 0
            // removes any icon left on a recycled row.
            col1Tv.setCompoundDrawablesWithIntrinsicBounds((act.driveIds.contains(Long.valueOf(entry.startTime.getTime()))) ? R.drawable.notupload : 0, 0, 0, 0);
            if (desc != null && !desc.equals("")) {
                col1DescTv.setText(desc);
                col1DescTv.setVisibility(View.VISIBLE);
            } else {
                col1DescTv.setText("");
                col1DescTv.setVisibility(View.GONE);
            }

            // The label is computed once per position. Example: 5,400,000 ms between start and end
            // gives a duration of 5400 s, formatted by formatDuration after the formatted value
            // from countTrackPoints.
            String distanceLabel = (String) this.distanceCache.get(position);
            if (distanceLabel == null) {
                int duration = (int) ((entry.endTime.getTime() - entry.startTime.getTime()) / 1000);
                try {
                    int distanceMeters = KukanAct.countTrackPoints(act, entry);
                    String durationText = KukanAct.formatDuration(act, duration, false);
                    distanceLabel = ExternalUtil.formatDistance(distanceMeters) + " (" + durationText + ")";
                    this.distanceCache.put(position, distanceLabel);
                } catch (RuntimeException e) {
                    // Only a RuntimeException caused by FileNotFoundException is absorbed: the
                    // label stays null and nothing is cached, so the next bind tries again. Any
                    // other cause is rethrown.
                    Throwable cause = e.getCause();
                    boolean ok = cause instanceof FileNotFoundException;
                    if (!ok) {
                        throw e;
                    }
                }
            }

            col2Tv.setText(distanceLabel);

            // start time as "yyyy-MM-dd HH:mm"
            String timeA = dateFormat.format(entry.startTime);

            // "(" + day of week of the start + ")"
            int startDow = KukanAct.dayOfWeek(entry.startTime) - 1;
            // Putting the weekday in place of the space gives the start as date, weekday and time
            // with no space between, the form used when the range spans two days.
            String bPart = "(" + weekdays[startDow] + ")";
            String timeB1 = timeA.replace(" ", bPart);

            // "(" + day of week of the end + ")"
            String timeForEnd = dateFormat.format(entry.endTime);
            int endDow = KukanAct.dayOfWeek(entry.endTime) - 1;
            String ctext = "(" + weekdays[endDow] + ")";

            // The first 10 characters are the date part, so comparing them tells whether start and
            // end fall on the same calendar day.
            String datePrefix = timeA.substring(0, 10);
            String timeA_date2 = timeForEnd.substring(0, 10);

            // Same-day form: here the space is kept after the weekday and only the end's time of
            // day, from offset 11, follows.
            String timeB2_part1 = timeA.replace(" ", bPart + " ");
            String endRangePart = timeForEnd.substring(11); // HH:mm part for same-day range
            String timeB2_part2 = timeForEnd.substring(5).replace(" ", ctext); // MM-dd HH:mm with the day of week inserted

            String finalTime;
            // Same day gives "yyyy-MM-dd(W) HH:mm～HH:mm"; different days give
            // "yyyy-MM-dd(W)HH:mm～MM-dd(W)HH:mm", with the end's year dropped by substring(5).
            if (datePrefix.equals(timeA_date2)) {
                finalTime = timeB2_part1 + "～" + endRangePart;
            } else {
                finalTime = timeB1 + "～" + timeB2_part2;
            }
            col3Tv.setText(finalTime);

            if (!act.enableBorder) {
                col4Tv.setVisibility(View.GONE);
            } else {
                // The count is read once through readRecordCount and then served from pointsCache
                // for this position.
                Integer rec = (Integer) this.pointsCache.get(Integer.valueOf(position));
                if (rec == null) {
                    rec = Integer.valueOf(KukanAct.readRecordCount(act, entry));
                    this.pointsCache.put(position, rec);
                }
                col4Tv.setText(act.getString(R.string.ka_points, new Object[]{rec}));
                col4Tv.setVisibility(View.VISIBLE);
            }

            Integer cur = act.selectingIndex;
            // The selected row is highlighted only while lastSelectingKukanIndex matches
            // currentIndex. -16711936 is 0xFF00FF00, opaque green.
            if (cur != null && position == cur.intValue() && act.lastSelectingKukanIndex == act.currentIndex) {
                lineIv.setImageResource(R.drawable.track_pink);
                col1Tv.setTextColor(-16711936);
            } else {
                lineIv.setImageResource(R.drawable.track);
            }

            // 以下、テキスト読み込み機能部分
            if (act.speedDescEnabled) {
                // A cached empty string means the entry has no note, so the view is hidden. A
                // missing value is queued for loading, and INVISIBLE keeps the row height stable
                // until it arrives.
                final SpeedDescKeeper noteLoader = act.speedDescKeeper;
                if (noteLoader != null) {
                    Long keysd = Long.valueOf(entry.startTime.getTime());
                    String noteTextCached = null;
                    if (noteLoader.cache != null) {
                        noteTextCached = (String) noteLoader.cache.get(keysd.longValue());
                    }
                    if (noteTextCached != null) {
                        if (!"".equals(noteTextCached)) {
                            col5Tv.setText(noteTextCached);
                            col5Tv.setVisibility(View.VISIBLE);
                        } else {
                            col5Tv.setVisibility(View.GONE);
                        }
                    } else {
                        // Only the adapter the activity currently uses may queue loads, so an
                        // adapter that has been replaced does not start work.
                        if (act.adapter == this) {
                            noteLoader.queuePoint(entry);
                        }
                        col5Tv.setText(act.gmEmptyMsg2);
                        col5Tv.setVisibility(View.INVISIBLE);
                    }

                } else {
                    col5Tv.setText(act.gmEmptyMsg2);
                    col5Tv.setVisibility(View.INVISIBLE);
                }
            } else {
                col5Tv.setVisibility(View.GONE);
            }

            if (!act.gmEnabledCity) {
                col7Tv.setVisibility(View.GONE);
            } else {
                // City names follow the same cache-or-enqueue pattern as notes, but they are
                // enqueued on every miss without the adapter check.
                final CityNameKeeper nameLoader = act.cityNameKeeper;
                if (nameLoader != null) {
                    Long keysd = Long.valueOf(entry.startTime.getTime());
                    String nameCached = null;
                    if (nameLoader.resolved != null) {
                        nameCached = (String) nameLoader.resolved.get(keysd.longValue());
                    }
                    if (nameCached != null) {
                        col7Tv.setText(nameCached);
                        col7Tv.setVisibility(View.VISIBLE);
                    } else {
                        nameLoader.enqueue(entry);
                        col7Tv.setVisibility(View.INVISIBLE);
                    }
                } else {
                    col7Tv.setVisibility(View.INVISIBLE);
                }
            }

            // The APN line appears only when the provider text is non-empty. Its percentage is
            // read from a per-track cache file or recomputed from the records.
            String providerInfo = (String) pp.h;
            if (!TextUtils.isEmpty(providerInfo)) {
                int recd = entry.trackId;
                int src = entry.sourceId;
                File mainCacheFile = RecordStorage.getKukanFile(act, src);
                File pointsCacheFile = GpsCache.msrCacheFile(act, recd, src);
                // Stays null when the cache file is unreadable, empty, not a number or older than
                // the track file; each of these leads to a recount.
                Integer cachedPercent = null;

                // use the cached value only when the cache file is newer than the track file
                if (pointsCacheFile.canRead() && pointsCacheFile.lastModified() > mainCacheFile.lastModified()) {
                    recd = entry.trackId;
                    src = entry.sourceId;
                    boolean traceLogging = Receive.debugEnabled || MainAct.debug;

                    File cand = GpsCache.msrCacheFile(act, recd, src);
                    if (!cand.canRead()) {
                        if (traceLogging) {
                            GpsCache.logFileCache("Can't read:" + cand.getAbsolutePath());
                        }
                    } else {
                        String fc = FileUtil.readFileText(cand);
                        if (!fc.equals("")) {
                            if (traceLogging) {
                                GpsCache.logFileCache("use cache file:" + cand.getAbsolutePath());
                            }
                            try {
                                cachedPercent = Integer.parseInt(fc);
                            } catch (NumberFormatException ignored) {
                                // recomputed below
                            }
                        } else {
                            if (traceLogging) {
                                GpsCache.logFileCache("Empty file:" + cand.getAbsolutePath());
                            }
                        }
                    }
                }

                int percentApn;
                if (cachedPercent != null) {
                    percentApn = cachedPercent;
                } else {
                    // compute from records
                    ArrayList allrec = RecordStorage.readRecords(act, entry.trackId, entry.sourceId);

                    // Only records with extra2 > 0 count as located, and those with extra2 == 2
                    // also count as APN. Example: 8 located and 3 APN gives 3*100/8 = 37 with
                    // integer division.
                    int locationCount = 0;
                    int apnCount = 0;

                    for (int i = 0; i < allrec.size(); i++) {
                        int et = ((TrackPoint) allrec.get(i)).extra2;
                        if (et > 0) {
                            if (et == 2) {
                                apnCount++;
                            }
                            locationCount++;
                        }
                    }

                    if (locationCount == 0) {
                        // -1 marks that no records were located and suppresses the percentage text
                        // below.
                        percentApn = -1;
                    } else {
                        percentApn = apnCount * 100 / locationCount;
                    }

                    // Save computed value to cache
                    File xxx = GpsCache.msrCacheFile(act, entry.trackId, entry.sourceId);
                    // Running out of space only means the value is computed again next time; the
                    // row still shows it.
                    try {
                        FileUtil.writeText(xxx, String.valueOf(percentApn), false);
                        GpsCache.logFileCache("saved to cache:" + xxx.getAbsolutePath());
                    } catch (NoSpaceException ignored) {
                    }
                }

                String percentStr = "";
                // Only non-negative values are shown, wrapped between "(" and "%)", so 37 becomes
                // "(37%)" and -1 becomes an empty string.
                if (percentApn >= 0) {
                    percentStr = StringUtil.wrapPercent(percentApn, "(", "%)");
                }
                col6Tv.setText(act.getString(R.string.ka_mobileapn, new Object[]{providerInfo, percentStr}));
                col6Tv.setVisibility(View.VISIBLE);
            } else {
                col6Tv.setVisibility(View.GONE);
            }

            if (!act.gmEnabledTh) {
                thumbImg.setImageDrawable((Drawable) null);
                thumbImg.setVisibility(View.GONE);
            } else {
                final ThumbnailKeeper thumbLoader = act.thumbKeeper;
                // With thumbnails enabled, the track line image is hidden in every case, and a
                // missing loader leaves an invisible empty bitmap in its place.
                if (thumbLoader == null) {
                    thumbImg.setImageBitmap(act.emptyBmp);
                    thumbImg.setVisibility(View.INVISIBLE);
                    lineIv.setVisibility(View.GONE);
                } else {
                    Long keysd = Long.valueOf(entry.startTime.getTime());
                    Bitmap thumbBmp = null;
                    if (thumbLoader.cache != null) {
                        thumbBmp = (Bitmap) thumbLoader.cache.get(keysd.longValue());
                    }
                    if (thumbBmp != null) {
                        thumbImg.setImageBitmap(thumbBmp);
                        thumbImg.setVisibility(View.VISIBLE);
                    } else {
                        // Like notes, a missing thumbnail is queued only from the adapter the
                        // activity is currently using, and act.emptyBmp holds the space meanwhile.
                        if (act.adapter == this) {
                            thumbLoader.queueBitmap(entry);
                        }
                        thumbImg.setImageBitmap(act.emptyBmp);
                        thumbImg.setVisibility(View.INVISIBLE);
                    }
                    lineIv.setVisibility(View.GONE);
                }
            }

            // batch checkbox handling
            chkBatch.setOnCheckedChangeListener(new CheckedActionListener(this, entry));
            // The checked state comes from act.selectedIds by trackId, so it stays correct when
            // rows are recycled.
            chkBatch.setChecked(act.selectedIds.contains(Integer.valueOf(entry.trackId)));
            chkBatch.setVisibility(act.batchMode ? View.VISIBLE : View.GONE);
            // In batch mode these override the button visibility set earlier, leaving only the
            // checkbox to act on.
            row.findViewById(R.id.btnRowChart).setVisibility(act.batchMode ? View.GONE : View.VISIBLE);
            row.findViewById(R.id.btnRowFunc).setVisibility(act.batchMode ? View.GONE : View.VISIBLE);
            row.findViewById(R.id.btnRowChiz).setVisibility((act.batchMode || !act.chizroidInstalled) ? View.GONE : View.VISIBLE);

            return row;
        }
        // Reached only by placeholder rows, that is, entries without a start time.
        return row;
    }

    @Override
    public boolean isEnabled(int position) {
        // A null item counts as enabled; an entry is clickable only if it has a start time.
        final TrackEntry item = (TrackEntry) this.items.get(position);
        if (item == null) {
            return true;
        }
        return item.startTime != null;
    }
}
