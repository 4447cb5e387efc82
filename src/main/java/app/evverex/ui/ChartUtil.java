/*
 * Holds the data, layout numbers and paints for a track chart, and turns raw track values into
 * pixel positions and text. Callers fill the public arrays and sizing fields; layout() then copies
 * those fields into the working names, picks grid steps and sets the plot area. The timeToX,
 * distanceToX and *ToY mappings depend on those values. drawChart walks one series at a time,
 * either drawing segments or adding to a Path, and snaps the two selection slots onto points. When
 * both slots hold an index, drawChart builds statistics for the range between them and caches the
 * result by range and mode. layout() must run before drawing, because the mappings divide by the
 * spans it sets.
 */
package app.evverex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.Log;

import util.StringUtil;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A chart drawing component
 */
public final class ChartUtil {

    /**
     * Two selection points. drawChart clears their tags and label on each call and refills them
     * for the point each slot snaps to; isRangeSelected() needs both lastIndex values.
     */
    public final LogStatus[] slots = new LogStatus[]{
            new LogStatus(),
            new LogStatus()};

    /**
     * Used only to read string resources while formatting labels.
     */
    public final Context context;

    // x positions/values can be times in sec, or distances in meters
    public int[] times;
    /**
     * Read by index alongside distances: drawChart shows it as the second line of distance-mode
     * tags, and the range difference is shown under the 3D distance label.
     */
    public int[] ascents;
    public int[] seaLevelPressures;
    // y values, selected by the axis mode
    public int[] speeds;
    /**
     * Series for axis mode 2. Its range difference and smoothed climb and descent totals feed the
     * statistics.
     */
    public int[] altitudes;
    /**
     * The last entry becomes distRangeByMeter in layout(), so this array must not be empty.
     */
    public int[] distances;
    /**
     * Values are shown divided by 100 with two decimals.
     */
    public int[] pressures;
    /**
     * batteryToY puts 100 at the top of the plot and 0 at the bottom.
     */
    public int[] batteryLevels;
    /** False when the track has no usable pressure (or battery) readings; then the arrays are null. */
    public boolean hasPressure;
    public boolean hasBattery;
    /** PKC_SZP: also compute and draw the pressure reduced to sea level. */
    public boolean showSeaLevelPressure;
    /** TrackPoint.altitudeSource of the track; 1 means altitudes from the GSI map. */
    public int altitudeSource;
    /** The track starts inside Japan's bounding box (the GSI altitude link is offered). */
    public boolean inJapan;
    /**
     * Range statistics from the last drawChart call, or null when fewer than two slots hold an
     * index.
     */
    public String[] labels;

    /**
     * When true, the climb and descent totals use a window of 1 (raw altitudes); otherwise a
     * 3-point moving average.
     */
    public boolean smooth;

    /**
     * layout() sets these from the axis fields. altitudeToY divides by their difference, so they
     * must differ.
     */
    public int minAltitude;
    public int maxAltitude;
    public int altitudeStep;

    /**
     * layout() copies these from the axis fields. pressureToY returns the bottom line when they
     * are equal.
     */
    public int minPressure;
    public int maxPressure;
    public int pressureStep;
    /**
     * Axis ranges found by ChartAct.prepareDraw. layout() plots altitudes from altitudeBase (the
     * vertical scroll, a multiple of 20 that ChartView sets) up to maxAltitudeForAxis.
     */
    public int maxAltitudeForAxis;
    public int minAltitudeForAxis;
    public int altitudeBase;
    public int maxPressureForAxis;
    public int minPressureForAxis;
    /** Grid steps of the Y axis per series (layout() sets them). */
    public int distanceAxisStep;
    /**
     * layout() sets batteryAxisStep to altTickCount, which is always 10.
     */
    public int speedAxisStep;
    public int altitudeAxisStep;
    public int pressureAxisStep;
    public int batteryAxisStep;

    /**
     * Copied from density by layout(). initPaints sizes text only when it is positive. The
     * constructor calls initPaints while it is still 0, so text keeps the default Paint size until
     * initPaints runs again.
     */
    public float scale;
    /**
     * layout() sets it to 35*scale when axis labels are drawn and 7*scale otherwise; with scale 2
     * that gives 70 or 14 pixels.
     */
    public int leftBorder;
    public int rightBorder;
    public int topBorder;
    public int bottomBorder;
    /**
     * Row between the top margin and the plot. Every Y mapping adds unitBorder+topBorder, so the
     * plot bottom is at unitBorder+topBorder+effectiveHeight.
     */
    public int unitBorder;
    /**
     * Sizes that ChartAct sets in pixels: layout() takes the top margin from margin, the unit row
     * from innerMargin, the room below the plot from graphSize and the room right of it (the X
     * axis unit) from axisLabelSize.
     */
    public int margin;
    public int graphSize;
    public int axisLabelSize;
    public int innerMargin;
    /** Display density; layout() uses it as scale. */
    public float density;
    /** Gap between a guide's line and its label, and the height of one label line. */
    public float smallGap;
    public float lineHeight;
    public float spacing;
    /** Plot size and full width in pixels, set by layout(). */
    public int plotWidth;
    public int plotHeight;
    public int totalWidth;
    /** Elapsed minutes of the track (timeSpanMin), the base of the battery drop per hour. */
    public int elapsedTime;
    /**
     * Color theme of the paints; 1 draws on a white background, otherwise on a black one.
     */
    public int mode;
    /**
     * Copied from lineHeight. With combinedLabels, slot labels sit at unitBorder+topBorder+yOffset
     * instead of at the point's Y.
     */
    public float yOffset;

    /**
     * Prefixes of the distance lines in tags and statistics. drawChart strips them from the
     * right-hand slot's tags.
     */
    public final String distance2dLabel;
    public final String distance3dLabel;

    /**
     * Formats the absolute time on the second line of time-mode tags, in the default locale.
     */
    public final SimpleDateFormat df;

    /*
     * Representations of colors
     */
    public int backgroundColor;
    public int lineColor;
    /**
     * Color to highlight drawings such as markers and cursors.
     */
    public static final int highlightColor = Color.parseColor("#ffc000");
    public int markerIndex;
    public int cursor;
    public boolean hasSelection;
    /**
     * Millisecond base for formatLabels, which adds the point's seconds times 1000 before
     * formatting with df.
     */
    public long startTime;
    /**
     * Top of the speed axis. speedToY divides by it and layout() picks speedStep from it.
     */
    public int maxSpeed;
    public int speedStep;
    public int altTickCount;
    /**
     * Track span in whole minutes plus one. timeToX uses it as the full width, so times must not
     * exceed timeSpanMin*60.
     */
    public int timeSpanMin;
    /**
     * Clamped to at least 1 by layout() because distanceToX and distanceToY divide by it.
     */
    public int distRangeByMeter;
    /**
     * Minutes between X grid lines, chosen from the span that is visible at the current zoom.
     */
    public int timeStep;
    /**
     * distanceStep follows the zoomed X range; distanceStepY follows the whole track distance.
     */
    public int distanceStep;
    public int distanceStepY;
    public float zoom;
    public int chartWidth;
    /**
     * Plot size in pixels after the borders are removed; all mappings scale to these.
     */
    public int effectiveWidth;
    public int effectiveHeight;
    public float offsetX;
    public float offsetY;
    /**
     * layout() copies drawAxis into this flag, and it widens leftBorder.
     */
    public boolean wrapLabels;
    /**
     * Puts slot labels on one fixed row and merges the two distance statistics into one line.
     */
    public boolean combinedLabels;
    public boolean showAxes;
    public boolean showLegend;
    public boolean showMarkers;
    public boolean showLabels;
    public boolean drawGrid;
    /** Set by ChartAct: draw the title, and draw the axis labels (layout() widens the left border for them). */
    public boolean drawTitle;
    public boolean drawAxis;
    public boolean showTitle;
    public boolean showXAxisLabels;
    public boolean showYAxisLabels;
    public Paint textPaint;
    public Paint titlePaint;
    /**
     * After initPaints this holds the 3-wide axis paint, and axisPaint holds the theme's 1.2-wide
     * line paint.
     */
    public Paint linePaint;
    /**
     * After initPaints this is the theme's marker fill paint.
     */
    public Paint strokePaint;
    public Paint axisPaint;
    public Paint labelPaint;
    public Paint gridPaint;
    /**
     * Colour of the segments drawChart draws when no Path is given.
     */
    public Paint pathPaint;
    public Paint markerPaint;
    public Paint fillPaint;
    /**
     * ChartView's names for the paints above (initPaints points them): slot labels and the legend
     * in paint, axis texts in axisTextPaint, span guides in guidePaint; ChartAct sizes
     * subtitlePaint (= labelPaint).
     */
    public Paint paint;
    public Paint axisTextPaint;
    public Paint guidePaint;
    public Paint subtitlePaint;

    /**
     * Key of the form "first last mode" for cachedLabels. drawChart rebuilds the statistics only
     * when the key changes.
     */
    public String lastLabelKey;
    public String[] cachedLabels;
    public boolean dirty;

    /**
     * layout() overwrites this with debug; it gates logDebug.
     */
    public boolean debugEnabled = false;
    /** ChartAct's per-point debug output. */
    public boolean debug;
    /** Reset to 1 by ChartAct.prepareDraw. */
    public float scaleX;
    public float scaleY;
    /** The zoom as ChartView reads it (1 = unzoomed); layout() sets it. */
    public float xScale;

    /**
     * Starts in the black theme. The paints are built before scale is known, so their text sizes
     * are the Paint defaults until initPaints is called again.
     */
    public ChartUtil(Context cont) {
        this.context = cont;
        df = new SimpleDateFormat("M/d H:mm");
        this.chartWidth = 0;
        this.effectiveWidth = 0;
        this.effectiveHeight = 0;
        this.mode = 0;
        this.initPaints(0);
        distance2dLabel = cont.getString(R.string.cu_dist2d);
        distance3dLabel = cont.getString(R.string.cu_dist3d);
    }

    /**
     * Builds new Paint objects on every call, so paints fetched before the call keep their old
     * settings. The body sets theme colours, then renames paints for the viewer at the end.
     */
    public final void initPaints(int mode) {
        this.mode = mode;
        if (mode == 1) {
            backgroundColor = Color.WHITE;
            textPaint = new Paint();
            textPaint.setStyle(Style.FILL_AND_STROKE);
            textPaint.setColor(Color.BLACK);
            textPaint.setAntiAlias(true);
            titlePaint = new Paint();
            titlePaint.setStyle(Style.FILL_AND_STROKE);
            titlePaint.setColor(Color.BLACK);
            titlePaint.setAntiAlias(true);
            lineColor = Color.BLUE;
            linePaint = new Paint();
            linePaint.setStyle(Style.STROKE);
            linePaint.setColor(Color.BLACK);
            linePaint.setAntiAlias(true);
            linePaint.setStrokeWidth(1.2f);
            gridPaint = new Paint();
            gridPaint.setStyle(Style.STROKE);
            gridPaint.setColor(Color.GRAY);
            gridPaint.setAntiAlias(false);
            pathPaint = new Paint();
            pathPaint.setStyle(Style.STROKE);
            pathPaint.setColor(Color.RED);
            pathPaint.setAntiAlias(true);
            pathPaint.setStrokeWidth(2.0f);
            markerPaint = new Paint();
            markerPaint.setStyle(Style.FILL);
            markerPaint.setColor(Color.parseColor("#FF7F50"));
            markerPaint.setAntiAlias(true);
        } else {
            backgroundColor = Color.BLACK;
            textPaint = new Paint();
            textPaint.setStyle(Style.FILL_AND_STROKE);
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            titlePaint = new Paint();
            titlePaint.setStyle(Style.FILL_AND_STROKE);
            titlePaint.setColor(Color.WHITE);
            titlePaint.setAntiAlias(true);
            lineColor = Color.RED;
            linePaint = new Paint();
            linePaint.setStyle(Style.STROKE);
            linePaint.setColor(Color.YELLOW);
            linePaint.setAntiAlias(true);
            linePaint.setStrokeWidth(1.2f);
            gridPaint = new Paint();
            gridPaint.setStyle(Style.STROKE);
            gridPaint.setColor(Color.GRAY);
            gridPaint.setAntiAlias(false);
            pathPaint = new Paint();
            pathPaint.setStyle(Style.STROKE);
            pathPaint.setColor(Color.CYAN);
            pathPaint.setAntiAlias(true);
            pathPaint.setStrokeWidth(2.0f);
            markerPaint = new Paint();
            markerPaint.setStyle(Style.FILL);
            markerPaint.setColor(Color.parseColor("#9370DB"));
            markerPaint.setAntiAlias(true);
        }

        // Text sizes follow scale: with scale 2, text is 24 and the title 32.
        if (scale > 0.0f) {
            textPaint.setTextSize(scale * 12.0f);
            titlePaint.setTextSize(scale * 16.0f);
        }

        fillPaint = new Paint();
        fillPaint.setStyle(Style.FILL);
        fillPaint.setColor(backgroundColor);
        fillPaint.setAntiAlias(false);

        strokePaint = new Paint();
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(3f);

        axisPaint = new Paint();
        axisPaint.setStyle(Style.STROKE);
        axisPaint.setAntiAlias(true);
        axisPaint.setStrokeWidth(3f);

        labelPaint = new Paint();
        labelPaint.setStyle(Style.FILL_AND_STROKE);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Align.LEFT);
        // labelPaint copies titlePaint's size and colour, so it must be set after titlePaint is
        // sized.
        labelPaint.setTextSize(titlePaint.getTextSize() * 0.8f);
        labelPaint.setColor(titlePaint.getColor());

        // ChartView draws the axes with axisPaint (the 1.2 wide line paint, which drawXAxis widens
        // for the zoomed minute lines), colours the legend bracket (linePaint) and the span guides
        // (guidePaint) itself, and fills the speed and pressure areas with strokePaint.
        Paint axes = linePaint;
        // The order matters. The original linePaint is saved in axes before linePaint is
        // overwritten, and guidePaint takes the 3-wide strokePaint before strokePaint becomes
        // markerPaint.
        guidePaint = strokePaint;
        linePaint = axisPaint;
        axisPaint = axes;
        strokePaint = markerPaint;
        paint = titlePaint;
        axisTextPaint = textPaint;
        subtitlePaint = labelPaint;
    }

    /** Colour theme: 1 white background, otherwise black (see initPaints). */
    public final void setColorMode(int mode) {
        initPaints(mode);
    }

    /**
     * Computes the drawing area and the axis steps for the given size and zoom.
     */
    public final void layout(float zoom, int width, int height) {
        // Takes what ChartAct set under its own names.
        debugEnabled = debug;
        // The copies below must run before the border and step calculations that read them.
        scale = density;
        topBorder = margin;
        unitBorder = innerMargin;
        bottomBorder = graphSize;
        rightBorder = axisLabelSize;
        spacing = smallGap;
        yOffset = lineHeight;
        showTitle = drawTitle;
        // A single flag drives the X labels, the Y labels and the wider left border.
        showXAxisLabels = showYAxisLabels = wrapLabels = drawAxis;
        // Scrolling raises only the lower bound. For example, minAltitudeForAxis 100, altitudeBase
        // 40 and maxAltitudeForAxis 500 give a plotted range of 140 to 500.
        minAltitude = minAltitudeForAxis + altitudeBase;
        maxAltitude = maxAltitudeForAxis;
        minPressure = minPressureForAxis;
        maxPressure = maxPressureForAxis;
        chartWidth = width;
        this.zoom = zoom;
        logDebug("w=" + width + ",h=" + height);
        leftBorder = (int) ((wrapLabels ? 5 : 1) * 7 * scale);
        effectiveWidth = width - leftBorder - rightBorder;
        effectiveHeight = height - topBorder - bottomBorder - unitBorder;
        if (debugEnabled) {
            logDebug("effectiveHeight=" + effectiveHeight + ",TOP_BORDER=" + topBorder + ",BOTTOM_BORDER="
                    + bottomBorder + ",UNIT_BORDER=" + unitBorder);
        }
        int speedRange = maxSpeed;
        // Steps follow a 1-2-5 pattern against the maximum, in thousandths of km/h as
        // formatAxisLabel shows them. For example, maxSpeed 25000 (25 km/h) is above 10000, so the
        // step is 2000.
        speedStep = speedRange > 1000000000 ? 200000000
                : speedRange > 800000000 ? 100000000
                : speedRange > 400000000 ? 50000000
                : speedRange > 100000000 ? 20000000
                : speedRange > 80000000 ? 10000000
                : speedRange > 40000000 ? 5000000
                : speedRange > 10000000 ? 2000000
                : speedRange > 8000000 ? 1000000
                : speedRange > 4000000 ? 500000
                : speedRange > 1000000 ? 200000
                : speedRange > 800000 ? 100000
                : speedRange > 400000 ? 50000
                : speedRange > 100000 ? 20000
                : speedRange > 80000 ? 10000
                : speedRange > 40000 ? 5000
                : speedRange > 10000 ? 2000
                : speedRange > 8000 ? 1000
                : speedRange > 4000 ? 500
                : speedRange > 1000 ? 200
                : speedRange > 800 ? 100
                : speedRange > 400 ? 50
                : speedRange > 100 ? 20 : 10;
        altitudeStep = computeAltitudeStep(minAltitude, maxAltitude);
        pressureStep = computePressureStep(minPressure, maxPressure);
        altTickCount = 10;
        // times must not be empty; its last entry is taken as the track span in seconds. For
        // example, 3600 s gives 61 minutes.
        int timeRangeBySec = times[times.length - 1];
        timeSpanMin = timeRangeBySec / 60 + 1;
        if (debugEnabled) {
            logDebug("timeRangeBySec=" + timeRangeBySec + ",timeSpanMin=" + timeSpanMin);
        }
        // For example, a 61-minute track gives step 10 at zoom 1, keeps the default 5 at zoom 2
        // (30 minutes), and gives 1 at zoom 8 (7 minutes).
        int visibleMin = (int) (timeSpanMin / zoom);
        int step = 5;
        if (visibleMin > 600) {
            step = 120;
        } else if (visibleMin > 300) {
            step = 60;
        } else if (visibleMin > 100) {
            step = 30;
        } else if (visibleMin > 50) {
            step = 10;
        } else if (visibleMin <= 9) {
            step = 1;
        }
        timeStep = step;
        distRangeByMeter = distances[distances.length - 1];
        // A zero-length track would make the distance mappings divide by zero.
        if (distRangeByMeter == 0) {
            logDebug("Adjust distRangeByMeter");
            distRangeByMeter = 1;
        }
        logDebug("distRangeByMeter=" + distRangeByMeter);
        // For example, 12000 m at zoom 4 gives an X range of 3000 and step 500, while the Y step
        // uses 12000 and gives 2000.
        distanceStep = computeDistanceStep((int) (distRangeByMeter / zoom));
        distanceStepY = computeDistanceStep(distRangeByMeter);
        // ChartView's names for the values above.
        xScale = zoom;
        plotWidth = effectiveWidth;
        plotHeight = effectiveHeight;
        totalWidth = width;
        elapsedTime = timeSpanMin;
        distanceAxisStep = distanceStepY;
        speedAxisStep = speedStep;
        altitudeAxisStep = altitudeStep;
        pressureAxisStep = pressureStep;
        batteryAxisStep = altTickCount;
    }

    /**
     * @return true if both slots point at a track index.
     */
    public final boolean isRangeSelected() {
        return slots[0].lastIndex != null && slots[1].lastIndex != null;
    }

    /**
     * x and y are parallel arrays (x at least as long as y). time picks time or distance for X,
     * and mode 0 to 4 picks the Y series. start and start+w bound the visible pixel columns. A
     * non-null p collects a closed area instead of drawing lines.
     */
    public final void drawChart(Canvas canvas, int[] x, int[] y, Path p, boolean time, int mode, int start, int w) {
        if (null == x || null == y) return;

        for (LogStatus slot : slots) {
            slot.tags = null;
            slot.label = null;
        }

        Integer pathStartX = null;
        // One pixel above the plot bottom, so filled areas close along the baseline.
        int pathBottom = effectiveHeight + unitBorder + topBorder - 1;
        int xp;
        int yp;
        int lastXp;
        int lastYp;
        // previous raw values
        int lastX = 0;
        int lastY = 0;

        int finishX = start + w;

        for (int i = 0; i < y.length; i++) {
            int distX = x[i];
            int distY = y[i];
            if (time) {
                xp = timeToX(distX);
                lastXp = timeToX(lastX);
            } else {
                xp = distanceToX(distX);
                lastXp = distanceToX(lastX);
            }
            // Pressure is drawn shifted 3*scale pixels to the right.
            if (mode == 3) {
                xp += (int) (scale * 3.0f);
                lastXp += (int) (scale * 3.0f);
            }
            if (mode == 0) {
                yp = distanceToY(distY);
                lastYp = distanceToY(lastY);
            } else if (mode == 1) {
                yp = speedToY(distY);
                lastYp = speedToY(lastY);
            } else if (mode == 2) {
                yp = altitudeToY(distY);
                lastYp = altitudeToY(lastY);
            } else if (mode == 3) {
                yp = pressureToY(distY);
                lastYp = pressureToY(lastY);
            } else if (mode == 4) {
                yp = batteryToY(distY);
                lastYp = batteryToY(lastY);
            } else {
                throw new IllegalArgumentException("axisYmode");
            }
            // Points left of the window are not drawn, but the loop still updates slots and the
            // previous values.
            if (xp >= start) {
                // The first visible point opens the area at the previous point's X on the baseline
                // and rises to the previous Y, so the fill starts from the bottom.
                if (null != p && null == pathStartX) {
                    pathStartX = lastXp;
                    p.moveTo(lastXp, pathBottom);
                    p.lineTo(lastXp, lastYp);
                }
                // The first point has no real predecessor; only a pressure path adds it.
                if (i == 0) {
                    if (mode == 3 && null != p) {
                        p.lineTo(xp, yp);
                    }
                } else if (null == p) {
                    canvas.drawLine(lastXp, lastYp, xp, yp, pathPaint);
                } else {
                    p.lineTo(xp, yp);
                }
            }
            int labelY = combinedLabels ? (int) (unitBorder + topBorder + yOffset) : yp;
            for (LogStatus slot : slots) {
                // A slot snaps either to a pixel request (enabled, pointIndex as a pixel X, first
                // point at or right of it) or to a stored index. After snapping it is disabled and
                // keeps the index, so later zooming or scrolling follows the same point.
                if (!slot.enabled && slot.lastIndex != null && slot.lastIndex == i
                        || slot.enabled && !(slot.pointIndex == null || xp < slot.pointIndex)) {
                    slot.label = formatAxisLabel(context, mode, distY, true);
                    // ascents supplies the second distance line only in distance mode; time tags
                    // ignore it.
                    int v2 = time ? 0 : ascents[i];
                    slot.tags = formatLabels(context, time, distX, v2, true);
                    slot.width = xp;
                    slot.height = labelY;
                    slot.enabled = false;
                    slot.lastIndex = i;
                    slot.pointIndex = xp;
                }
            }
            // The last point, or the first point past the window, drops the area back to the
            // baseline. Past the window the loop also stops.
            if (null != p && i == y.length - 1) {
                p.lineTo(xp, pathBottom);
            } else if (xp > finishX) {
                if (null != p) p.lineTo(xp, pathBottom);
                break;
            }
            lastX = distX;
            lastY = distY;
        }
        if (null != pathStartX && null != p) {
            p.moveTo(pathStartX, pathBottom);
        }

        labels = null;

        if (isRangeSelected()) {
            int first = Math.min(slots[0].lastIndex, slots[1].lastIndex);
            int last = Math.max(slots[0].lastIndex, slots[1].lastIndex);
            // For example, slots at indexes 40 and 10 in mode 2 give the key "10 40 2".
            String key = first + " " + last + " " + mode;
            if (key.equals(this.lastLabelKey)) {
                labels = this.cachedLabels;
            } else {
                /*
                 * Statistics of the selected range
                 */
                List<String> list = new ArrayList<String>(6);
                int interval = times[last] - times[first];
                int delta = distances[last] - distances[first];
                int diff1 = ascents[last] - ascents[first];
                // Averages speeds from first to last. An index of 0 adds nothing to the sum but is
                // still counted, and count is at least 1 because first <= last.
                if (mode == 1) {
                    float speedSum = 0f;
                    int count = 0;
                    for (int i = first; i <= last; i++) {
                        if (i > 0) {
                            speedSum += speeds[i];
                        }
                        ++count;
                    }
                    String text = context.getString(R.string.cu_speedave, GpxUtil.formatOneDecimal(speedSum / count / 1000f));
                    list.add(text + context.getString(R.string.cv_axis_desc_kmhour));
                } else if (mode == 2) {
                    int heightDiff = altitudes[last] - altitudes[first];
                    // The ring buffer holds the last windowSize altitudes. Climb and descent
                    // totals add the changes between consecutive averages.
                    int windowSize = smooth ? 1 : 3;
                    if (windowSize < 1) {
                        throw new IllegalArgumentException("The buffer size must be positive.");
                    }
                    // moving average over the last windowSize altitudes
                    int[] buffer = new int[windowSize];
                    int newData = 0;
                    int lastAverage = 0;
                    int upstep = 0;
                    int downstep = 0;
                    boolean full = false;
                    for (int i = first; i <= last; i++) {
                        int average;
                        int value = altitudes[i];
                        // Wraps the write position so the oldest value is replaced.
                        if (newData == buffer.length) {
                            newData = 0;
                        }

                        buffer[newData++] = value;
                        if (newData == buffer.length) {
                            full = true;
                        }

                        {
                            // Until the buffer fills, only the values written so far are averaged.
                            // For example, altitudes 100, 103, 106 give averages 100, 101, 103, a
                            // climb of 3.
                            int size = full ? buffer.length : newData;
                            if (size == 0) {
                                average = 0;
                            } else {
                                double sum = 0;
                                for (int n = 0; n < size; n++) {
                                    sum += buffer[n];
                                }
                                average = (int) (sum / size);
                            }
                        }

                        // The first point only sets lastAverage. Drops add to downstep as positive
                        // values.
                        if (i > first) {
                            if (average - lastAverage > 0) {
                                upstep += average - lastAverage;
                            } else {
                                downstep -= average - lastAverage;
                            }
                        }
                        lastAverage = average;
                    }

                    list.add(context.getString(R.string.cu_altdiff, String.valueOf(heightDiff)));
                    list.add(context.getString(R.string.cu_alttotal, String.valueOf(upstep), String.valueOf(downstep)));
                    double altDiff = heightDiff;
                    double distDiff = delta;
                    // Grade is 100*rise/run, and the angle uses atan2. For example, 50 m over 1000
                    // m gives 5.0 and about 2.9 degrees. The line is omitted for zero distance.
                    double slopeDegrees = Math.toDegrees(Math.atan2(altDiff, distDiff));
                    if (distDiff != 0) {
                        String aveDesc = context.getString(R.string.cu_aveslope, GpxUtil.formatOneDecimal((float) (100.0 * altDiff / distDiff)))
                                + " " + GpxUtil.formatOneDecimal((float) slopeDegrees) + "°";
                        list.add(aveDesc);
                    }
                } else if (mode == 3) {
                    // Change from first to last, shown divided by 100 with two decimals.
                    list.add(context.getString(R.string.cu_press, String.format("%.2f", (pressures[last] - pressures[first]) / 100f)));
                } else if (mode == 4) {
                    // Battery drop per hour. For example, going from 80 to 70 over 7200 s gives
                    // 5.0.
                    list.add(context.getString(R.string.cu_battery, GpxUtil.formatOneDecimal((batteryLevels[first] - batteryLevels[last]) * 3600.0f / interval)));
                }
                lastLabelKey = key;

                list.add(context.getString(R.string.cu_timespan) + KukanAct.formatMinutes(context, interval));
                if (combinedLabels) {
                    list.add(StringUtil.newBuilder(distance2dLabel).append(formatDistance(context, delta, true))
                            .append(", ").append(distance3dLabel).toString() + formatDistance(context, diff1, true));
                } else {
                    list.add(StringUtil.newBuilder(distance2dLabel).append(formatDistance(context, delta, true)).toString());
                    list.add(new StringBuilder().append(distance3dLabel).append(formatDistance(context, diff1, true)).toString());
                }

                cachedLabels = list.toArray(new String[list.size()]);
                labels = this.cachedLabels;
            }
            // Takes the slot further right (slots[1] on a tie). Its tags were created during this
            // call, so stripping the prefixes happens once, and only the left tag keeps them.
            LogStatus slot = slots[0].width <= slots[1].width ? slots[1] : slots[0];
            if (null != slot.tags) {
                slot.tags[0] = slot.tags[0].replace(distance2dLabel, "");
                slot.tags[1] = slot.tags[1].replace(distance3dLabel, "");
            }
        }
    }

    /**
     * Uses the same mode numbering as drawChart and formatAxisLabel.
     */
    public final int[] getValues(int mode) {
        if (mode == 0) {
            return distances;
        } else if (mode == 1) {
            return speeds;
        } else if (mode == 2) {
            return altitudes;
        } else if (mode == 3) {
            return pressures;
        } else if (mode == 4) {
            return batteryLevels;
        } else {
            throw new IllegalArgumentException("axisYmode");
        }
    }

    /**
     * Meters in, grid step in meters out, on a 1-2-5 pattern. For example, 3000 gives 500, and
     * anything up to 1000 gives 100.
     */
    public static int computeDistanceStep(int r) {
        int step;
        if (r > 10000000) {
            step = 2000000;
        } else if (r > 5000000) {
            step = 1000000;
        } else if (r > 2000000) {
            step = 500000;
        } else if (r > 1000000) {
            step = 200000;
        } else if (r > 500000) {
            step = 100000;
        } else if (r > 200000) {
            step = 50000;
        } else if (r > 100000) {
            step = 20000;
        } else if (r > 50000) {
            step = 10000;
        } else if (r > 20000) {
            step = 5000;
        } else if (r > 10000) {
            step = 2000;
        } else if (r > 5000) {
            step = 1000;
        } else if (r > 2000) {
            step = 500;
        } else if (r > 1000) {
            step = 200;
        } else {
            step = 100;
        }
        return step;
    }

    /**
     * X position on the time-distance mode.
     *
     * @param sec Elapsed time in sec.
     */
    public final int timeToX(int sec) {
        // Long arithmetic keeps width*sec from overflowing. For example, width 600, 1800 s and a
        // span of 61 minutes give 295 plus leftBorder.
        return (int) ((long) effectiveWidth * sec / timeSpanMin / 60L + leftBorder);
    }

    public final int distanceToX(int d) {
        // Long arithmetic, as in timeToX; distRangeByMeter is at least 1 after layout().
        return (int) ((long) effectiveWidth * d / distRangeByMeter + leftBorder);
    }

    public final int altitudeToY(int z) {
        int altRange = maxAltitude - minAltitude;
        // Integer math, with minAltitude on the baseline and maxAltitude at the top edge. Values
        // below the scrolled minimum land under the baseline.
        return unitBorder + effectiveHeight + topBorder - (z - minAltitude) * effectiveHeight / altRange;
    }

    public final int batteryToY(int level) {
        // For example, with a 400-pixel plot, level 25 sits 100 pixels above the bottom.
        return unitBorder + effectiveHeight + topBorder - effectiveHeight * level / 100;
    }

    public final int pressureToY(int pressure) {
        // A zero reading and a flat range both place the point on the bottom line, one pixel below
        // pathBottom.
        if (pressure == 0 || maxPressure - minPressure == 0) {
            return effectiveHeight + unitBorder + topBorder;
        }
        int range = maxPressure - minPressure;
        return unitBorder + effectiveHeight + topBorder - (pressure - minPressure) * effectiveHeight / range;
    }

    public final int distanceToY(int d) {
        // Float math, so large distances times the height cannot overflow int.
        return unitBorder + effectiveHeight + topBorder - (int) ((float) effectiveHeight * d / distRangeByMeter);
    }

    public final int speedToY(int d) {
        // maxSpeed maps to the top edge and 0 to the bottom.
        return unitBorder + effectiveHeight + topBorder - (int) ((float) effectiveHeight * d / maxSpeed);
    }

    /**
     * dist is in meters. From 100 km up it shows one decimal with the unit, or whole km without
     * it; below that, two decimals with the unit, or one decimal without. For example, 12345 with
     * the unit gives 12.35 followed by the km unit.
     */
    public static String formatDistance(Context ctx, int dist, boolean symbol) {
        String value;
        int km = dist / 1000;
        if (km >= 100) {
            if (symbol) {
                value = GpxUtil.formatOneDecimal(dist / 1000f);
            } else {
                value = String.valueOf(km);
            }
        } else {
            if (symbol) {
                value = String.format("%.2f", dist / 1000f);
            } else {
                value = GpxUtil.formatOneDecimal(dist / 1000f);
            }
        }
        if (symbol) {
            value = StringUtil.newBuilder(value).append(ctx.getString(R.string.cv_axis_desc_km)).toString();
        }
        return value;
    }

    /**
     * Shares the mode numbering with drawChart. Speed is shown divided by 1000, and pressure
     * divided by 100: two decimals with the unit, or a truncated integer without it.
     */
    public static String formatAxisLabel(Context ctx, int mode, int value, boolean unit) {
        String r;
        if (mode == 0) {
            r = formatDistance(ctx, value, unit);
        } else if (mode == 1) {
            int km = value / 1000;
            if (km >= 100) {
                r = String.valueOf(km);
            } else {
                r = GpxUtil.formatOneDecimal(value / 1000f);
            }
            if (unit) {
                r = StringUtil.newBuilder(r).append(ctx.getString(R.string.cv_axis_desc_kmhour)).toString();
            }
        } else if (mode == 2) {
            r = String.valueOf(value);
            if (unit) {
                r = StringUtil.newBuilder(r).append(ctx.getString(R.string.cv_axis_desc_m)).toString();
            }
        } else if (mode == 3) {
            if (unit) {
                r = StringUtil.newBuilder(String.format("%.2f", value / 100f))
                        .append(ctx.getString(R.string.cv_axis_desc_press)).toString();
            } else {
                r = String.valueOf(value / 100);
            }
        } else if (mode == 4) {
            r = String.valueOf(value);
            if (unit) {
                r = StringUtil.newBuilder(r).append(ctx.getString(R.string.cv_axis_desc_battery)).toString();
            }
        } else {
            throw new IllegalArgumentException("axisYmode");
        }
        return r;
    }

    /**
     * @param time If true, a point on the time-distance mode.
     */
    public final String[] formatLabels(Context ctx, boolean time, int p, int d, boolean verbose) {
        String secondLine = "";
        String firstLine;
        if (time) {
            if (verbose) {
                long ms = startTime + p * 1000L;
                firstLine = KukanAct.formatMinutes(ctx, p);
                secondLine = df.format(new Date(ms));
            } else {
                firstLine = String.valueOf(p);
            }
        } else if (verbose) {
            firstLine = distance2dLabel + formatDistance(ctx, p, verbose);
            secondLine = distance3dLabel + formatDistance(ctx, d, verbose);
        } else {
            firstLine = formatDistance(ctx, p, verbose);
        }

        return new String[]{firstLine, secondLine};
    }

    /**
     * Steps grow with the altitude range. For example, a range of 360 gives 20.
     */
    public static int computeAltitudeStep(int min, int max) {
        int step;
        if (max - min > 8000) {
            step = 1000;
        } else if (max - min > 4000) {
            step = 500;
        } else if (max - min > 1000) {
            step = 200;
        } else if (max - min > 800) {
            step = 100;
        } else if (max - min > 400) {
            step = 50;
        } else if (max - min > 100) {
            step = 20;
        } else {
            step = 10;
        }
        return step;
    }

    /** Altitude grid step, as computeAltitudeStep. */
    public static int altitudeStep(int min, int max) {
        return computeAltitudeStep(min, max);
    }

    /** Pressure grid step, as computePressureStep. */
    public static int pressureStep(int min, int max) {
        return computePressureStep(min, max);
    }

    /**
     * Works in whole units of 100 (integer division) and returns the step times 100. For example,
     * a difference of 5000 becomes 50, which gives step 5, returned as 500.
     */
    public static int computePressureStep(int min, int max) {
        int base = 100;
        int diff = max - min;
        diff /= base;
        int step;
        if (diff > 800) {
            step = 100;
        } else if (diff > 400) {
            step = 50;
        } else if (diff > 100) {
            step = 20;
        } else if (diff > 80) {
            step = 10;
        } else if (diff > 40) {
            step = 5;
        } else {
            step = 2;
        }
        return base * step;
    }

    public final void logDebug(String s) {
        // Active only after layout() has copied debug into debugEnabled.
        if (debugEnabled) Log.d("**evverex ChartUtil", s);
    }

    /** ChartAct's debug output while loading the track (before layout copies debug). */
    public final void log(String s) {
        if (debug) Log.d("**evverex ChartUtil", s);
    }

}
