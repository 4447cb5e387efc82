/*
 * Shows a swipeable month calendar in which each day cell has a total-distance cell beneath it,
 * for all groups, a custom set of groups or a single group. onCreate wires the title buttons,
 * sizes and animations and reads the custom-group ids. onResume either starts CalendarLoadTask or,
 * when needsReload is set, rebuilds the pager through applyColorScheme, whose PageAdapter asks
 * createMonthView for each page. Pager pages are month offsets from baseCalendar, with page 500 as
 * baseCalendar's own month. selectedGroup plus 2 indexes the per-group lists of day and month
 * maps, and the static helpers (export, month picker, day details, group cycling) all read that
 * shared state.
 */
package com.selrovio.evverex_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.viewpager.widget.ViewPager;

import com.selrovio.evverex.R;

import app.availability.TaggedHelper;
import util.StringUtil;
import app.evverex.ui.RecordStorage;
import app.evverex.ui.BackupUtils;
import app.evverex.ui.AssistCheckListener;
import app.evverex.ui.CalendarClickListener;
import app.evverex.ui.CalendarLoadTask;
import app.evverex.ui.CalendarSaveListener;
import app.evverex.ui.CalendarTouchListener;
import app.evverex.ui.ColorScheme;
import app.evverex.ui.ClickHandler;
import app.evverex.ui.DialogClickListener3;
import app.evverex.ui.DetachAwareProgressDialog;
import app.evverex.ui.ExportThread;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.GestureHandler;
import app.evverex.ui.PageAdapter;
import app.evverex.ui.DialogClickListener4;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An Activity whose public fields are shared with the listener, task and adapter classes it hands
 * itself to, so those objects read and write this state directly.
 */
public class CalendarAct extends Activity {

    /**
     * Kept so shiftMonth can build replacement month views outside onCreate.
     */
    public LayoutInflater inflater;

    /**
     * Pager position of the shown month; page p shows baseCalendar's month shifted by p - 500
     * months.
     */
    public int currentPage;

    /**
     * Milliseconds value that onActivityResult moves baseCalendar to when request 2 returns result
     * 10; when null, baseCalendar is left as it is.
     */
    public Long pendingDate;
    /**
     * -2 means all groups, -1 means the custom set in selectedGroups, and 0 or more is an index
     * into groupNames; adding 2 maps all three cases onto the per-group lists below.
     */
    public int selectedGroup = -2;
    /**
     * Group ids read from the "P1" preference in onCreate; because it is a TreeSet,
     * updateCustomGroupLabel lists the names in ascending id order.
     */
    public final TreeSet selectedGroups = new TreeSet();
    public final HashMap pendingCells = new HashMap();

    /**
     * onResume checks this flag: when true it only rebuilds the pager with applyColorScheme, and
     * when false it runs CalendarLoadTask; onActivityResult clears it for request 2 with result
     * 10.
     */
    public boolean needsReload;

    /**
     * Anchor month for page 500; createMonthView, setDisplayedMonth and showMonthPicker clone it
     * so it is never changed in place.
     */
    public Calendar baseCalendar;         // 基準月
    public Calendar displayedMonth;      // UI で現在表示中の月

    public List groupIds;
    public List groupNames;

    /**
     * Page number to the ViewAnimator that holds that page's month view, plus the number of
     * children each animator holds, which shiftMonth uses to keep at most two.
     */
    public final HashMap monthViews = new HashMap();
    public final HashMap monthViewCounts = new HashMap();
    /**
     * Day key used to look up the per-day maps: four-digit year, two-digit month and two-digit
     * day, so day 5 of month 3 ends in "0305".
     */
    public final SimpleDateFormat keyFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Each of these lists is indexed by group + 2 and holds a ConcurrentHashMap keyed by the day
     * key; showDayDetails reads the records, indexes and labels for one day from the same key.
     */
    public List dayRecordsByMonth; // 表示用データ(日ごと)
    public List dayIndexesByMonth;
    public List dayLabelsByMonth;

    /**
     * Index group + 2 gives a map of day key to Integer total; monthDistancesByGroup uses keys of
     * a four-digit year plus a two-digit month instead.
     */
    public List dayDistancesByMonth; // 日ごとの合計距離
    public List monthDistancesByGroup; // 月ごとの合計距離

    public ViewPager calendarPager;
    /**
     * Despite its name, this holds the PageAdapter that applyColorScheme installs on
     * calendarPager.
     */
    public PageAdapter pageChangeListener;

    /**
     * Computed once in onCreate from the display metrics; createMonthView uses them for every
     * cell.
     */
    public int screenWidth, screenHeight, cellWidth, cellHeight;
    public float density = 1.0f;
    /**
     * Vertical slides across the full screen height, picked by shiftMonth according to the
     * direction of the group change.
     */
    public TranslateAnimation slideUpIn, slideUpOut, slideDownIn, slideDownOut;

    public ColorScheme colorScheme;

    /**
     * Read from the "CASA_MDS" preference in each createMonthView call; when true, the cax_head_0
     * column moves from first to last and every month is padded one cell less.
     */
    public boolean leadingColumnVisible;

    public final HashMap cachedMonthLabels = new HashMap();

    /**
     * 5000 on API 23 and above, otherwise 1000.
     */
    public final int loadTimeoutMillis = Build.VERSION.SDK_INT >= 23 ? 5000 : 1000;

    /**
     * Points to the title-bar text in landscape and to the body text in portrait, so refreshTitle
     * and updateCustomGroupLabel write to whichever one is on screen.
     */
    public TextView customTitleView;

    public static boolean debugEnabled = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the first debugLog so that even the onCreate message follows the app's
        // debuggable flag.
        debugEnabled = ExternalUtil.isDebuggable(this);

        debugLog("onCreate");

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        new GestureDetector(new GestureHandler(this, 0));

        // The custom title feature must be requested before setContentView, and its layout can
        // only be set after it, so these three calls must keep this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.cal_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.cal_custom_title);

        // ***** ボタン
        {
            // In landscape (width greater than height) the share, group and month buttons are
            // hidden and the same actions move to title-bar images, using listener tags 0 to 2
            // instead of 3 to 5; tag 6 handles the preferences image in both orientations.
            final DisplayMetrics dm = ExternalUtil.getDisplayMetrics(this);
            final boolean isLandscape = (dm.widthPixels > dm.heightPixels);
            if (isLandscape) {
                findViewById(R.id.btnCalShare).setVisibility(View.GONE);
                findViewById(R.id.imgCalTitleShare).setVisibility(View.VISIBLE);
                findViewById(R.id.imgCalTitleShare).setOnClickListener(new CalendarClickListener(this, 0));
                findViewById(R.id.btnCalGroup).setVisibility(View.GONE);
                findViewById(R.id.imgCalTitleGroup).setVisibility(View.VISIBLE);
                findViewById(R.id.imgCalTitleGroup).setOnClickListener(new CalendarClickListener(this, 1));

                customTitleView = (TextView) findViewById(R.id.txtCalTitleCustom);
                findViewById(R.id.txtCalCustom).setVisibility(View.GONE);
                findViewById(R.id.btnCalYm).setVisibility(View.GONE);
                findViewById(R.id.imgCalTitleYm).setVisibility(View.VISIBLE);
                findViewById(R.id.imgCalTitleYm).setOnClickListener(new CalendarClickListener(this, 2));
            } else {
                findViewById(R.id.btnCalShare).setOnClickListener(new CalendarClickListener(this, 3));
                findViewById(R.id.btnCalGroup).setOnClickListener(new CalendarClickListener(this, 4));

                customTitleView = (TextView) findViewById(R.id.txtCalCustom);
                findViewById(R.id.btnCalYm).setOnClickListener(new CalendarClickListener(this, 5));
            }
            findViewById(R.id.imgCalTitlePref).setOnClickListener(new CalendarClickListener(this, 6));
        }

        // Takes the current time, so page 500 stands for the current month until onActivityResult
        // moves it.
        baseCalendar = Calendar.getInstance();

        // ***** ViewPager
        calendarPager = (ViewPager) findViewById(R.id.vpCalendar);
        // Focus is requested so the pager receives key events, not only touch.
        calendarPager.setFocusable(true);
        calendarPager.setFocusableInTouchMode(true);
        calendarPager.requestFocus();
        // A swipe to another month moves displayedMonth with it, as the month keys do.
        calendarPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                setDisplayedMonth(page);
            }
        });

        // ***** サイズ
        final DisplayMetrics dm = ExternalUtil.getDisplayMetrics(this);
        density = dm.density;
        debugLog("density=" + density);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        debugLog("width=" + screenWidth + ",height=" + screenHeight + ",density=" + density);
        // Half of one sixth of the height left after 40dp: a 1920px screen at density 3 gives
        // (1920 - 120) / 6 / 2 = 150px for the day cell, and the distance cell gets half of that.
        int h = (int) (((float) screenHeight - 40 * density) / 6 / 2);
        debugLog("h=" + h);
        cellHeight = h;
        debugLog("cellHeight=" + cellHeight);
        // Integer division, so a 1080px width gives 154px per column and the remainder is not
        // used.
        cellWidth = screenWidth / 7;

        // ***** アニメ
        slideUpIn = new TranslateAnimation(0, 0, screenHeight, 0);
        slideUpIn.setDuration(400);

        slideUpOut = new TranslateAnimation(0, 0, 0, -screenHeight);
        slideUpOut.setDuration(400);

        slideDownIn = new TranslateAnimation(0, 0, -screenHeight, 0);
        slideDownIn.setDuration(400);

        slideDownOut = new TranslateAnimation(0, 0, 0, screenHeight);
        slideDownOut.setDuration(400);

        // ***** カスタムグループ
        selectedGroups.clear();
        {
            final Set checkedIdSet = new HashSet();
            // "P1" holds comma-separated group ids. An empty string gives no ids. Parsing stops at
            // the first item that is not an integer, but the ids parsed before it are still added,
            // because addAll runs after the catch.
            final String checkedStr = getSharedPreferences("CA", MODE_PRIVATE).getString("P1", "");

            try {
                String[] splitData = TextUtils.split(checkedStr, ",");
                for (String item : splitData) {
                    checkedIdSet.add(Integer.parseInt(item));
                }
            } catch (Exception e) {
                // NumberFormatException
            }

            selectedGroups.addAll(checkedIdSet);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is ignored. Request 11 stores the picked export folder under the same
        // "[SAF@EXPORT]" key that showExportDialog and saveChartImage read.
        if (requestCode != 1) {
            if (requestCode == 2 && resultCode == 10) {
                // Clearing the flag makes the following onResume run CalendarLoadTask against the
                // possibly moved baseCalendar instead of only redrawing.
                needsReload = false;

                if (pendingDate != null) {
                    baseCalendar.setTime(new Date(pendingDate));
                }
            } else if (requestCode == 11) {
                BackupUtils.saveSafUri(resultCode, this, data, "[SAF@EXPORT]");
            }
        }
    }


    @Override
    public final void onResume() {
        super.onResume();
        debugLog("onResume");
        // applyColorScheme rebuilds pages from the data already loaded, so this branch depends on
        // the lists being filled by an earlier load.
        if (needsReload) {
            applyColorScheme();
        } else {
            new CalendarLoadTask(this, this).execute();
        }
    }

    @Override
    public final void onStop() {
        debugLog("onStop");
        super.onStop();
    }


    // ********** Load処理
    public final LinearLayout createMonthView(LayoutInflater inflater, int groupPositionSelected, int page) {
        // Builds one complete month page; applyColorScheme must have set colorScheme first, and
        // the month distance list must already hold an entry at group + 2.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.cal_table, null, false);

        Calendar mdate = (Calendar) baseCalendar.clone();
        // The offset comes from the page number, so page 503 shows three months after baseCalendar
        // and page 499 the month before it.
        mdate.add(Calendar.MONTH, page - 500);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        leadingColumnVisible = pref.getBoolean("CASA_MDS", false);

        view.setBackgroundColor(colorScheme.background);
        view.findViewById(R.id.tabr_calhead).setBackgroundColor(colorScheme.background);

        // ヘッダ
        final Integer year = mdate.get(Calendar.YEAR);
        final Integer month = mdate.get(Calendar.MONTH) + 1;
        final String yearStr = year.toString();
        final String monthStr = month.toString();

        // ヘッダ:月
        TextView tv = (TextView) view.findViewById(R.id.head_ym);
        tv.setText(getString(R.string.ca_head_ym, yearStr, monthStr));
        tv.setWidth(screenWidth);
        tv.setTextColor(colorScheme.headerText);
        tv.setBackgroundColor(colorScheme.headerBackground);
        int headFontSize = 20;
        try {
            // A non-numeric "CASA_FT" value keeps the default of 20, and the same size is used for
            // the distance text next to the header.
            headFontSize = Integer.parseInt(pref.getString("CASA_FT", String.valueOf(20)));
        } catch (NumberFormatException e) {
        }
        tv.setTextSize(headFontSize);

        // ヘッダ:距離
        {
            // Key of a four-digit year plus a two-digit month, so month 3 ends in "03"; when there
            // is no entry, formatDistance returns an empty string and the header distance stays
            // blank.
            final String newKey = String.format("%04d%02d", year, month);
            final ConcurrentHashMap hm = (ConcurrentHashMap) monthDistancesByGroup.get(groupPositionSelected + 2);
            final Integer value = (Integer) hm.get(newKey);
            final String dist = formatDistance(this, value, true);
            TextView tvDist = (TextView) view.findViewById(R.id.head_dist);
            tvDist.setText(dist);
            tvDist.setTextColor(colorScheme.distanceText);
            tvDist.setBackgroundColor(colorScheme.distanceBackground);
            tvDist.setShadowLayer(1.5f, 1.5f, 1.5f, colorScheme.distanceShadow);
            tvDist.setTextSize(headFontSize);
        }

        // ヘッダ:日
        int dayHeadFontSize;
        int dayHeadFontSizeInt = 16;
        {
            try {
                dayHeadFontSizeInt = Integer.parseInt(pref.getString("CASA_FD", String.valueOf(16)));
            } catch (NumberFormatException e) {
            }

            dayHeadFontSize = dayHeadFontSizeInt;

            for (int i = 0; i < 7; i++) {
                TextView tvh = (TextView) view.findViewById(headIds[i]);
                tvh.setWidth(cellWidth);
                tvh.setBackgroundColor(colorScheme.weekHeaderBackground);
                tvh.setTextColor(colorScheme.weekHeaderText);
                tvh.setTextSize(dayHeadFontSize);
            }

            // Six labels are written in fixed order; the cax_head_0 label goes either before them
            // or after them in the last column, depending on leadingColumnVisible.
            int dayCounter = 0;
            if (!leadingColumnVisible) {
                ((TextView) view.findViewById(headIds[dayCounter++])).setText(R.string.cax_head_0);
            }
            ((TextView) view.findViewById(headIds[dayCounter++])).setText(R.string.cax_head_1);
            ((TextView) view.findViewById(headIds[dayCounter++])).setText(R.string.cax_head_2);
            ((TextView) view.findViewById(headIds[dayCounter++])).setText(R.string.cax_head_3);
            ((TextView) view.findViewById(headIds[dayCounter++])).setText(R.string.cax_head_4);
            ((TextView) view.findViewById(headIds[dayCounter++])).setText(R.string.cax_head_5);
            ((TextView) view.findViewById(headIds[dayCounter++])).setText(R.string.cax_head_6);

            if (leadingColumnVisible) {
                ((TextView) view.findViewById(headIds[dayCounter])).setText(R.string.cax_head_0);
            }
        }

        // セル
        TableLayout tab = (TableLayout) view.findViewById(R.id.tab_cal);
        {
            Calendar info = (Calendar) mdate.clone();
            info.set(Calendar.DATE, 1);
            final int year2 = info.get(Calendar.YEAR);
            final int month2 = info.get(Calendar.MONTH) + 1;
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and it sets how many blank
            // cells come before day 1.
            final int head = info.get(Calendar.DAY_OF_WEEK);
            int total = info.getActualMaximum(Calendar.DATE);

            final ArrayList sb = new ArrayList(40);
            final String nulstr = "";
            if (leadingColumnVisible) {
                // With the moved column, a month starting on Wednesday (4) gets 2 blanks and one
                // starting on Sunday (1) gets 6, since Sunday now takes the last column.
                for (int i = 1; i < (head == 1 ? 8 : head) - 1; ++i) {
                    sb.add(nulstr);
                }
            } else {
                // Otherwise the blank count is head - 1, so a month starting on Wednesday gets 3
                // blanks and one starting on Sunday gets none.
                for (int i = 1; i < head; ++i) {
                    sb.add(nulstr);
                }
            }

            for (int i = 1; i <= total; ++i) {
                sb.add(String.valueOf(i));
            }

            int abalLen = sb.size();
            // Pads the last week to seven cells: 3 blanks plus 31 days gives 34, and 34 % 7 = 6
            // adds one blank to make 35.
            if ((abalLen % 7) != 0) {
                for (int i = (abalLen % 7) + 1; i <= 7; i++) {
                    sb.add(nulstr);
                }
            }


            Calendar today = Calendar.getInstance();
            final int year3 = today.get(Calendar.YEAR);
            final int month3 = today.get(Calendar.MONTH) + 1;
            final int day3 = today.get(Calendar.DAY_OF_MONTH);

            // A non-numeric or non-positive "CASA_F2" value falls back to 13 for the distance
            // text.
            final String fontSizeStr = pref.getString("CASA_F2", String.valueOf(13));
            int fontSizeInt = 13;
            try {
                fontSizeInt = Integer.parseInt(fontSizeStr);
            } catch (NumberFormatException e) {
            }
            float fontSize = fontSizeInt;
            if (fontSize <= 0) {
                fontSize = 13;
            }
            final String dayFontSizeStr = pref.getString("CASA_FD", String.valueOf(16));
            int dayFontSize = 16;
            try {
                dayFontSize = Integer.parseInt(dayFontSizeStr);
            } catch (NumberFormatException e) {
            }
            // "CASA_HU" inverted: when it is true or unset, the per-day distances are shown
            // without a unit suffix.
            boolean showHours = !pref.getBoolean("CASA_HU", true);

            int sum = 0;
            TableRow row = null;
            TableRow row_lb = null;
            // sum counts cells from 0. Every seventh cell starts a new pair of rows, a day row
            // followed by a distance row, so each week takes two table rows.
            for (final Iterator it = sb.iterator(); it.hasNext(); sum++) {
                String label = (String) it.next();

                if ((sum % 7) == 0) {
                    row = new TableRow(this);
                    row.setBackgroundColor(colorScheme.rowBackground);
                    tab.addView(row);
                    row_lb = new TableRow(this);
                    row_lb.setBackgroundColor(colorScheme.rowBackground);
                    tab.addView(row_lb);
                }

                int fnt_color = 0;
                int day_fnt_color = 0;
                int day_fnt_color_shadow = 0;

                final int dayOfWeekIdx = sum % 7;

                // Sunday column
                if (dayOfWeekIdx == (leadingColumnVisible ? 6 : 0)) {
                    fnt_color = colorScheme.sundayText;
                    day_fnt_color = colorScheme.sundayShadow;
                    day_fnt_color_shadow = colorScheme.sundayBackground;
                } else {
                    fnt_color = colorScheme.dayText;
                    day_fnt_color = colorScheme.dayShadow;
                    day_fnt_color_shadow = colorScheme.dayBackground;
                }

                // day record cell
                {
                    TextView dayTv = new TextView(this);
                    dayTv.setText(label);

                    int padtop = 0;
                    dayTv.setHeight(cellHeight);
                    dayTv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                    // Top padding of 2dp converted to pixels, so the number sits a little below
                    // the cell's top edge.
                    padtop = (int) (density * 2);
                    dayTv.setPadding(0, padtop, 0, 0);
                    dayTv.setTextSize(dayFontSize);
                    dayTv.setTextColor(fnt_color);
                    dayTv.setBackgroundColor(day_fnt_color_shadow);
                    dayTv.setShadowLayer(2, 2, 2, day_fnt_color);

                    ViewGroup.MarginLayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(1, 1, 1, 0);

                    // The label (the day number, or empty for padding) is stored as the tag on
                    // both cells of a day for the touch listeners.
                    dayTv.setTag(label);
                    dayTv.setOnTouchListener(new CalendarTouchListener(this, 0));

                    row.addView(dayTv, lp);
                }

                // This runs after the day cell is colored, so the today background reaches only
                // the distance cell beneath it.
                if (year2 == year3 && month2 == month3 && label.equals(String.valueOf(day3))) {
                    day_fnt_color_shadow = colorScheme.todayBackground;
                }

                final Integer dayDist;
                // Padding cells skip the lookup and get an empty distance; for real days, info is
                // reused by setting its date to the label.
                if (!label.equals("")) {
                    info.set(Calendar.DATE, Integer.parseInt(label));
                    final String key = keyFormat.format(info.getTime());

                    // Uses the same group + 2 index as the month header, so both show figures for
                    // the same group selection.
                    final ConcurrentHashMap hm = (ConcurrentHashMap) dayDistancesByMonth.get(groupPositionSelected + 2);
                    dayDist = (Integer) hm.get(key);
                } else {
                    dayDist = null;
                }

                // distance cell
                {
                    TextView distTv = new TextView(this);

                    final String dist = formatDistance(this, dayDist, showHours);
                    distTv.setText(dist);

                    distTv.setHeight(cellHeight / 2);
                    distTv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                    distTv.setTextSize(fontSize);
                    distTv.setSingleLine(true);
                    distTv.setEllipsize(TextUtils.TruncateAt.END);
                    distTv.setTextColor(colorScheme.dayDistanceText);
                    distTv.setBackgroundColor(day_fnt_color_shadow);
                    // Schemes that set this shadow to 0 get no shadow layer on the distance text.
                    if (colorScheme.dayDistanceShadow != 0) {
                        distTv.setShadowLayer(1.5f, 1.5f, 1.5f, colorScheme.dayDistanceShadow);
                    }

                    ViewGroup.MarginLayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(1, 0, 1, 1);


                    distTv.setTag(label);
                    distTv.setOnTouchListener(new CalendarTouchListener(this, 1));
                    row_lb.addView(distTv, lp);
                }
            }
        }

        debugLog("createCal:G=" + groupPositionSelected + ",M=" + mdate.get(Calendar.MONTH));

        return view;
    }

    public final void applyColorScheme() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // "CASA_CS" value 0, or any value that is not a number, selects the first scheme; any
        // other integer selects the second.
        final String csName = pref.getString("CASA_CS", String.valueOf(0));
        int colorSchemeNum = 0;
        try {
            colorSchemeNum = Integer.parseInt(csName);
        } catch (NumberFormatException e) {
        }

        final ColorScheme cs;
        if (colorSchemeNum == 0) {
            // default color scheme
            cs = new ColorScheme();
            cs.background = Color.parseColor("#ff0a0a1a");
            cs.headerText = Color.parseColor("#ffffffff");
            cs.headerBackground = Color.parseColor("#00000000");
            cs.weekHeaderText = Color.parseColor("#ffff00");
            cs.weekHeaderBackground = Color.parseColor("#101040");
            cs.distanceText = Color.parseColor("#ffa0a0f0");
            cs.distanceBackground = Color.parseColor("#00000000");
            cs.distanceShadow = Color.parseColor("#ff000030");
            cs.rowBackground = Color.parseColor("#a0ffffff");
            cs.sundayText = Color.parseColor("#ffff0000");
            cs.sundayBackground = Color.parseColor("#e0000000");
            cs.sundayShadow = Color.parseColor("#ffffffff");
            cs.dayText = Color.parseColor("#ffffffff");
            cs.dayBackground = Color.parseColor("#e0000000");
            cs.dayShadow = Color.parseColor("#ff050505");
            cs.todayBackground = Color.parseColor("#a0700080");
            cs.dayDistanceText = Color.parseColor("#ff00ffff");
            cs.dayDistanceShadow = Color.parseColor("#ffee82ee");
        } else {
            // alternative color scheme
            cs = new ColorScheme();
            cs.background = Color.parseColor("#ffffe4e1");
            cs.headerText = Color.parseColor("#ff808080");
            cs.headerBackground = Color.parseColor("#006495ed");
            cs.weekHeaderText = Color.parseColor("#008b8b");
            cs.weekHeaderBackground = Color.parseColor("#afeeee");
            cs.distanceText = Color.parseColor("#ffa0a0f0");
            cs.distanceBackground = Color.parseColor("#00000000");
            cs.distanceShadow = Color.parseColor("#ff000030");
            cs.rowBackground = Color.parseColor("#a08b4513");
            cs.sundayText = Color.parseColor("#ffff0000");
            cs.sundayBackground = Color.parseColor("#ffffe4e1");
            cs.sundayShadow = Color.parseColor("#ffffffff");
            cs.dayText = Color.parseColor("#ff696969");
            cs.dayBackground = Color.parseColor("#ffffe4e1");
            cs.dayShadow = Color.parseColor("#ffffffff");
            cs.todayBackground = Color.parseColor("#a0ff8c00");
            cs.dayDistanceText = Color.parseColor("#ff808080");
            cs.dayDistanceShadow = 0;
        }
        colorScheme = cs;

        // A new adapter is built on each call, so every page is recreated with the new colors and
        // current data; setCurrentItem then returns to currentPage.
        pageChangeListener = new PageAdapter(this, 0);

        // ***** グリッドにアニメ
        final AlphaAnimation anim = new AlphaAnimation(0.5f, 1.0f);
        anim.setDuration(1000);
        calendarPager.setAnimation(anim);

        calendarPager.setAdapter(pageChangeListener);
        calendarPager.setCurrentItem(currentPage);
    }

    /**
     * Runs for each page selection so that export, day details and the month picker all work from
     * the month actually shown.
     */
    public final void setDisplayedMonth(int page) {
        displayedMonth = (Calendar) baseCalendar.clone();
        displayedMonth.add(Calendar.MONTH, page - 500);
        currentPage = page;
    }

    /**
     * Each id is used directly as an index into groupNames; an empty set shows the
     * ca_customgroup_na text instead.
     */
    public final void updateCustomGroupLabel() {
        final StringBuilder sb = new StringBuilder();
        for (Iterator it = selectedGroups.iterator(); it.hasNext(); ) {
            int grpId = ((Integer) it.next());
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append((String) groupNames.get(grpId));
        }
        final String groupText;
        if (sb.length() > 0) {
            groupText = sb.toString();
        } else {
            groupText = getString(R.string.ca_customgroup_na);
        }

        // The joined names are shown underlined and made clickable on the custom title view.
        ExternalUtil.setUnderlineLink(customTitleView, groupText, new androidx.activity.e_2(18, this));
    }

    public final void refreshTitle() {
        final String title;
        // The custom-group label is refreshed only when selectedGroup is -1, and the same
        // condition controls whether the label is visible.
        if (selectedGroup == -2) {
            title = getString(R.string.ca_allgroup);
        } else if (selectedGroup == -1) {
            title = getString(R.string.ca_customgroup);
            updateCustomGroupLabel();
        } else {
            title = (String) groupNames.get(selectedGroup);
        }

        customTitleView.setVisibility(selectedGroup == -1 ? View.VISIBLE : View.INVISIBLE);

        final String fullTitle = title + " | " + getString(R.string.ca_apptitle);
        TextView tv = (TextView) findViewById(R.id.txtCalTitle);
        tv.setText(fullTitle);
    }

    public static final int[] headIds = {R.id.head_w0, R.id.head_w1, R.id.head_w2, R.id.head_w3, R.id.head_w4, R.id.head_w5, R.id.head_w6};

    /**
     * The arrays rbs and ext are aligned by index, so the first radio button goes with "png" and
     * the second with "csv"; AssistCheckListener is given both together with the file name field.
     */
    public static void showExportDialog(CalendarAct activity) {
        final int[] rbs = {R.id.cexpformat1, R.id.cexpformat2};
        final String[] ext = {"png", "csv"};

        final LayoutInflater inflater = activity.getLayoutInflater();
        final View settingsView = inflater.inflate(R.layout.chartexport, null);

        RadioGroup cexpformat_g = (RadioGroup) settingsView.findViewById(R.id.cexpformat_g);
        final EditText savename_edit = (EditText) settingsView.findViewById(R.id.cexp_savename);
        TextView descText = (TextView) settingsView.findViewById(R.id.cexp_desc);
        descText.setText(R.string.ca_export_dm);

        cexpformat_g.setOnCheckedChangeListener(new AssistCheckListener(savename_edit, ext, rbs, 0));
        cexpformat_g.check(rbs[0]);

        final int year = activity.displayedMonth.get(Calendar.YEAR);
        final int month = activity.displayedMonth.get(Calendar.MONTH) + 1;
        // The default name is the shown year, an underscore and the two-digit month plus the first
        // extension, so year Y and month 3 give "Y_03.png".
        savename_edit.setText(StringUtil.concat(String.format("%d_%02d", year, month), ".").append(ext[0]).toString());

        BackupUtils.setupButton(activity, settingsView.findViewById(R.id.btnFolderPick), "[SAF@EXPORT]",
                new TaggedHelper(10, activity));

        // The positive and neutral buttons both save through CalendarSaveListener and differ only
        // in the final argument, 1 or 0.
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.menu_share)
                .setTitle(R.string.ca_export_dt)
                .setView(settingsView)
                .setPositiveButton(R.string.eu_exp_btn1, new CalendarSaveListener(activity, rbs, cexpformat_g, savename_edit, 1))
                .setNeutralButton(R.string.eu_exp_btn2, new CalendarSaveListener(activity, rbs, cexpformat_g, savename_edit, 0))
                .setNegativeButton(R.string.dialog_cancel, new ClickHandler(3)).show();
    }

    public static void showMonthPicker(CalendarAct activity) {
        final int len = 24;
        // Starts the list at the later of base month minus 12 months or current page minus 12
        // months, capped at the base month; currentPage 500 gives 0, while 480 gives -8.
        final int page = Math.min(activity.currentPage - 488, 0);
        final Calendar iteratedMonth = (Calendar) activity.baseCalendar.clone();
        iteratedMonth.add(Calendar.MONTH, page);

        final String[] items = new String[len];
        final int[] ids = new int[len];

        // Lists 24 months counting backward from that start; each id is the pager page, so with
        // page = 0 the ids run from 500 down to 477.
        for (int i = 0; i < len; i++) {
            final Calendar mdate = (Calendar) iteratedMonth.clone();
            mdate.add(Calendar.MONTH, -i);

            final Integer year = mdate.get(Calendar.YEAR);
            final Integer month = mdate.get(Calendar.MONTH) + 1;

            items[i] = activity.getString(R.string.ca_head_ym, year.toString(), month.toString());
            ids[i] = page - i + 500;
        }

        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad
                .setItems(items, new DialogClickListener4(0, activity, ids))
                .show();
    }

    public static void showDayDetails(CalendarAct activity, String dayStr) {
        // Blank padding cells carry an empty tag, so tapping one does nothing.
        if (dayStr == null || dayStr.equals("")) {
            return;
        }

        // The day key is built from displayedMonth, so it needs onPageSelected to have run; days
        // with no record in the selected group's map return without a dialog.
        final Calendar ca = (Calendar) activity.displayedMonth.clone();
        ca.set(Calendar.DATE, Integer.parseInt(dayStr));
        final String curOfDaysKey = activity.keyFormat.format(ca.getTime());
        debugLog("key=" + curOfDaysKey);

        if (!((ConcurrentHashMap) activity.dayRecordsByMonth.get(activity.selectedGroup + 2)).containsKey(curOfDaysKey)) {
            debugLog("no data");
            return;
        }

        final List selectedRecordIndexes = (List) ((ConcurrentHashMap) activity.dayIndexesByMonth.get(activity.selectedGroup + 2)).get(curOfDaysKey);
        final List selectedRecords = (List) ((ConcurrentHashMap) activity.dayRecordsByMonth.get(activity.selectedGroup + 2)).get(curOfDaysKey);
        final List selectedLabels = (List) ((ConcurrentHashMap) activity.dayLabelsByMonth.get(activity.selectedGroup + 2)).get(curOfDaysKey);

        // ダイアログ
        final int len = selectedLabels.size() + 1;
        final String[] items = new String[len];
        for (int i = 0; i < selectedLabels.size(); i++) {
            items[i] = (String) selectedLabels.get(i);
        }
        items[len - 1] = activity.getString(R.string.dialog_cancel);

        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setTitle(R.string.ca_tapday_dt)
                .setItems(items, new DialogClickListener3(activity, selectedRecordIndexes, selectedRecords))
                .show();
    }

    public static void saveChartImage(CalendarAct activity, int exportFormat, String fileName, boolean useSaf) {
        final Uri savedUri = BackupUtils.getSavedUri(activity, "[SAF@EXPORT]");

        final File targetDir;
        // Before Android Q, the export directory is used when SAF is off and no folder is saved,
        // or when SAF is on before Nougat. Every other case writes to the cache directory, and
        // that path is refused with a toast when SAF is off and no folder has been saved.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (!useSaf || !RecordStorage.isNougatOrLater())
                && (useSaf || savedUri == null)) {
            targetDir = new File(ExternalUtil.getExportDir(activity));
        } else {
            if (!useSaf && savedUri == null) {
                Toast.makeText(activity, R.string.scma_set_err, Toast.LENGTH_LONG).show();
                return;
            }
            targetDir = activity.getCacheDir();
        }
        // mkdirs can fail without throwing, so existence is checked again before writing.
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        if (!targetDir.exists()) {
            Toast.makeText(activity, R.string.sa_disable_sdcard_dm, Toast.LENGTH_LONG).show();
            return;
        }

        final File file = new File(targetDir, fileName);

        // Format 0 tells ExportThread to draw the view for export; any other format value passes
        // false.
        boolean drawForExport = (exportFormat == 0);

        // Exports the view currently shown by the current page's animator; without one, no dialog
        // or thread is started.
        final View view = ((ViewAnimator) activity.monthViews.get(activity.currentPage)).getCurrentView();
        if (view == null) {
            return;
        }

        final DetachAwareProgressDialog progress = BackupUtils.createProgressDialog(activity, activity.getString(R.string.eu_exporting));
        progress.show();

        // The progress dialog is shown before the thread starts and is handed to it along with the
        // target file and the saved folder URI.
        new ExportThread(activity, drawForExport, view, file, progress, useSaf, savedUri, fileName).start();
    }

    /**
     * Steps selectedGroup by direction and wraps it. With 3 groups the order is -2, -1, 0, 1, 2:
     * +1 from 2 gives 3, which wraps to -2, and -1 from -2 gives -3, which wraps to 2.
     */
    public static void shiftMonth(CalendarAct activity, int direction) {
        final ViewAnimator vi = (ViewAnimator) activity.monthViews.get(activity.currentPage);
        final int selectedGroup = activity.selectedGroup + direction;
        activity.selectedGroup = selectedGroup;

        if (selectedGroup < -2) {
            activity.selectedGroup = activity.groupNames.size() - 1;
        } else if (selectedGroup > activity.groupNames.size() - 1) {
            activity.selectedGroup = -2;
        }

        activity.refreshTitle();

        final LinearLayout monthView = activity.createMonthView(activity.inflater, activity.selectedGroup, activity.currentPage);
        int viewCount = (Integer) activity.monthViewCounts.get(activity.currentPage);

        // Before adding the new view, the oldest child is removed when two are present, so the
        // animator holds only the old and new views for the transition.
        if (viewCount > 1) {
            debugLog("remove old child view");
            vi.removeViewAt(0);
            viewCount--;
            activity.monthViewCounts.put(activity.currentPage, viewCount);
        }

        vi.addView(monthView);
        activity.monthViewCounts.put(activity.currentPage, viewCount + 1);

        // The neighbouring pages, when they exist, are rebuilt with a single child so that swiping
        // shows the new group too.
        final ViewAnimator prevVi = (ViewAnimator) activity.monthViews.get(activity.currentPage - 1);
        if (prevVi != null) {
            prevVi.removeAllViews();
            prevVi.addView(activity.createMonthView(activity.inflater, activity.selectedGroup, activity.currentPage - 1));
            activity.monthViewCounts.put(activity.currentPage - 1, 1);
        }

        final ViewAnimator nextVi = (ViewAnimator) activity.monthViews.get(activity.currentPage + 1);
        if (nextVi != null) {
            nextVi.removeAllViews();
            nextVi.addView(activity.createMonthView(activity.inflater, activity.selectedGroup, activity.currentPage + 1));
            activity.monthViewCounts.put(activity.currentPage + 1, 1);
        }

        // A zero or positive direction slides the new month up from below; a negative one slides
        // it down from above.
        if (direction >= 0) {
            vi.setInAnimation(activity.slideUpIn);
            vi.setOutAnimation(activity.slideUpOut);
        } else {
            vi.setInAnimation(activity.slideDownIn);
            vi.setOutAnimation(activity.slideDownOut);
        }
        vi.showNext();
    }

    /**
     * Below 1000 the whole value is shown; from 1000 up to 99999 it is divided by 1000 to one
     * decimal using the default locale, so 1500 gives "1.5"; from 100000 it is truncated to a
     * whole number, so 123456 gives "123". A null value gives an empty string.
     */
    public static String formatDistance(Context context, Integer value, boolean showKindName) {
        String dist = "";
        if (value != null) {
            if (value >= 100000) {
                dist = String.valueOf((int) (value / 1000.0f)) + ((showKindName ? (context.getString(R.string.cv_axis_desc_km)) : ""));
            } else if (value < 1000) {
                dist = String.valueOf(value) + ((showKindName ? (context.getString(R.string.cv_axis_desc_m)) : ""));
            } else {
                dist = String.format("%.1f", (value / 1000.0f)) + ((showKindName ? (context.getString(R.string.cv_axis_desc_km)) : ""));
            }
        }
        return dist;
    }

    /**
     * Messages are written only when debugEnabled was set from the debuggable flag in onCreate.
     */
    public static void debugLog(String str) {
        if (debugEnabled) {
            Log.d("**evverex CalendarAct", str);
        }
    }

}
