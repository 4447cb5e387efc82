/*
 * Draws one chart onto a custom View, reading its data, paints and layout figures from the shared
 * static ChartAct.chartData. onDraw reruns layout when the zoomed width, the screen height or the
 * rounded vertical offset changes. It then draws the series and the X axis on a canvas shifted
 * left by scrollX, and draws the Y axis unshifted so it stays pinned at the left. scrollChart,
 * setZoom and zoomBy keep scrollX inside the zoomed width and copy it into chartData.offsetX.
 * hitTestGuide highlights one of two guide slots for the next draw, and exportCsv writes the
 * series as comma-separated lines.
 */
package com.selrovio.evverex_impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selrovio.evverex.R;

import app.evverex.ui.ChartUtil;
import app.evverex.ui.NoSpaceException;
import app.evverex.ui.FileUtil;
import app.evverex.ui.LogStatus;

import java.io.File;

/**
 * チャート画面のグラフを表すView
 */
public class ChartView extends View
{
	/**
	 * Measured in pixels. scrollChart keeps it between 0 and screenWidth * (zoom - 1), for example
	 * 0..1500 for a 1000 px screen at zoom 2.5.
	 */
	public float				scrollX			= 0;		// X方向スクロール位置(ズーム時)
	public float				offsetY			= 0;		// 縦スクロール位置(ズーム時)
	/**
	 * setZoom multiplies every requested factor by this, so a factor is relative to the zoom
	 * stored here.
	 */
	public float               baseZoom		= 1.0f;		// ズーム移行動作時の制御に使う
	public float               zoom			= 1.0f;		// ズーム量(1=100%)
	public int					selectedGuide	= -1;		// 選択中のガイド番号(-1:なし)
	
	public TextView			linkView;
	public boolean				timeMode;
	/**
	 * onDraw turns 0 into 1 when timeMode is false. Any value outside 0..4 makes drawYAxis throw.
	 */
	public int					chartType;		// 0:距離 1:速度 2:標高 3:気圧 4:バッテリー
	
	public boolean pendingRedraw;
	public int lastWidth = 0;
	public int lastHeight = 0;

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (MainAct.debug) Log.d("**evverex ChartView", "new ChartView");
	}

	/**
	 * Draws the data line first. Then, for every slot with tags, it draws a vertical guide with
	 * text. When chartData.labels is set it adds a bracketed legend between the two guides, and
	 * for pressure with drawGrid it adds a second series from seaLevelPressures.
	 */
	public final void drawSeries(Canvas canvas) {
		final ChartUtil chartData = ChartAct.chartData;

		final boolean timeMode = this.timeMode;
		final int yMode = this.chartType;
		// The X and Y arrays are read together by index, so they are expected to line up entry for
		// entry.
		final int[] xAxisValues = timeMode ? chartData.times : chartData.distances;
		final int[] yAxisValues = chartData.getValues(yMode);
		final int chartLeft = (int) (chartData.leftBorder + chartData.offsetX);
		// onDraw sets markerIndex to the unzoomed screen width, so this is the visible width, not
		// the full chart width.
		final int chartWidth = chartData.markerIndex;

		// 速度(1)・気圧(3)のときはパスも描画する
		final Path path = (yMode == 1
				|| yMode == 3) ? new Path() : null;
		chartData.drawChart(canvas, xAxisValues, yAxisValues, path, timeMode, yMode,
				chartLeft, chartWidth);

		// The path is handed to drawChart first and stroked here afterwards with strokePaint. For
		// the other modes it stays null.
		if (path != null) {
			canvas.drawPath(path, chartData.strokePaint);
		}

		final LogStatus[] slots = chartData.slots;
		final int labelOffsetDip = 2;
		for (LogStatus slot : slots) {
			if (slot.tags == null) {
				continue;
			}
			// Only when labels are not combined, which onDraw sets for portrait screens. A label
			// in the lower half of the plot is lifted by topBorder + unitBorder + plotHeight/3,
			// and the stored height is kept.
			float labelHeight = slot.height;
			if (!chartData.combinedLabels
					&& (slot.height > chartData.topBorder + chartData.unitBorder + chartData.plotHeight / 2)) {
				// Example: topBorder 20, unitBorder 10 and plotHeight 300 give a threshold of 180.
				// A label at 250 is lifted by 130, to 120.
				labelHeight -= chartData.topBorder + chartData.unitBorder + chartData.plotHeight / 3;
			}

			// For guides, totalCount holds the line colour. hitTestGuide overwrites it with
			// highlightColor for the touched guide.
			chartData.guidePaint.setColor(slot.totalCount);
			canvas.drawLine(slot.width, chartData.topBorder + chartData.unitBorder,
					slot.width, chartData.topBorder + chartData.unitBorder + chartData.plotHeight,
					chartData.guidePaint);

			final float labelOffsetSign;
			// slot.width is in scrolled canvas coordinates, so subtracting offsetX gives its
			// position on screen, and a guide in the right half gets its text on the left.
			// Example: chartWidth 1000, offsetX 200 and width 800 give 600 > 500, so the text is
			// right-aligned and moved -2 dp.
			if (slot.width - chartData.offsetX > chartWidth / 2) {
				chartData.paint.setTextAlign(Paint.Align.RIGHT);
				labelOffsetSign = -labelOffsetDip;
			} else {
				chartData.paint.setTextAlign(Paint.Align.LEFT);
				labelOffsetSign = labelOffsetDip;
			}

			final float labelLeft = slot.width + chartData.density * labelOffsetSign;
			final float labelTop = labelHeight + chartData.spacing;
			canvas.drawText(slot.label, labelLeft, labelTop, chartData.paint);
			// tags needs at least two entries. The second line is drawn only when tags[1] is
			// non-empty.
			canvas.drawText(slot.tags[0], labelLeft, labelTop + chartData.yOffset,
					chartData.paint);
			if (!TextUtils.isEmpty(slot.tags[1])) {
				canvas.drawText(slot.tags[1], labelLeft, labelTop + chartData.yOffset * 2,
						chartData.paint);
			}
		}

		if (chartData.labels != null) {
			// Leaves room for every label plus two more lines, so the legend block ends at the
			// bottom of the plot.
			final int lineCount = chartData.labels.length + 2;
			final int legendTop = (int) (chartData.topBorder + chartData.unitBorder
					+ chartData.plotHeight - lineCount * chartData.yOffset);
			final int inset = (int) (chartData.yOffset * 0.5f);

			// slots needs at least two entries, and a guide with no tags counts as the plot's
			// right edge. Example: slot 0 at 300, slot 1 untagged, leftBorder 50 and plotWidth 900
			// give leftX 300 and rightX 950.
			final int leftX = Math.min(
					slots[0].tags == null ? chartData.leftBorder + chartData.plotWidth : slots[0].width,
					slots[1].tags == null ? chartData.leftBorder + chartData.plotWidth : slots[1].width);
			final int rightX = Math.max(
					slots[0].tags == null ? chartData.leftBorder + chartData.plotWidth : slots[0].width,
					slots[1].tags == null ? chartData.leftBorder + chartData.plotWidth : slots[1].width);

			// hitTestGuide sets dirty, so the bracket turns highlightColor once a guide is
			// touched.
			chartData.linePaint.setColor(
					chartData.dirty ? ChartUtil.highlightColor : chartData.lineColor);
			// The three lines form a bracket: a short slanted end at each side, joined by a
			// horizontal line at legendTop.
			canvas.drawLine(leftX + inset, legendTop - inset, leftX, legendTop,
					chartData.linePaint);
			canvas.drawLine(leftX, legendTop, rightX, legendTop, chartData.linePaint);
			canvas.drawLine(rightX, legendTop, rightX - inset, legendTop - inset,
					chartData.linePaint);

			chartData.paint.setTextAlign(Paint.Align.LEFT);
			for (int index = 0; index < chartData.labels.length; index++) {
				canvas.drawText(chartData.labels[index], leftX + inset,
						legendTop + inset + chartData.yOffset * (index + 1),
						chartData.paint);
			}
			// The span hint under the labels is shown only while no guide has been touched.
			if (!chartData.dirty) {
				canvas.drawText(chartData.context.getString(R.string.cu_spanguide),
						leftX + inset,
						legendTop + inset + chartData.yOffset * (chartData.labels.length + 1),
						chartData.labelPaint);
			}
		}

		// Drawn with a null path, so this second series shows only what drawChart itself draws.
		if (yMode == 3 && chartData.drawGrid) {
			chartData.drawChart(canvas, xAxisValues, chartData.seaLevelPressures, null,
					timeMode, yMode, chartLeft, chartWidth);
		}
	}

	/**
	 * Draws the X axis line and its unit text. It then steps index from 0 by timeStep or
	 * distanceStep, drawing a tick or grid line and an optional label at each step, until it
	 * passes the plot's right edge.
	 */
	public final void drawXAxis(Canvas canvas) {
		final ChartUtil chartData = ChartAct.chartData;
		final Context context = getContext();
		final boolean timeMode = this.timeMode;
		final int yMode = this.chartType;

		canvas.drawLine(chartData.leftBorder, chartData.unitBorder + chartData.topBorder + chartData.plotHeight,
				chartData.totalWidth - chartData.rightBorder, chartData.unitBorder + chartData.topBorder + chartData.plotHeight,
				chartData.axisPaint);

		if (chartData.showXAxisLabels) {
			final String axisDesc = timeMode ? context.getString(R.string.cv_axis_desc_min)
					: context.getString(R.string.cv_axis_desc_km);
			canvas.drawText(axisDesc, chartData.totalWidth - chartData.rightBorder + 5,
					chartData.unitBorder + chartData.topBorder + chartData.plotHeight + chartData.topBorder * 1.2f,
					chartData.axisTextPaint);
		}

		final int labelStep = timeMode ? chartData.timeStep : chartData.distanceStep;
		// Caps the tick count at xScale * 25, for example 50 at xScale 2. This also ends the loop
		// when the step is 0, since index would never move.
		int remainingLabels = (int) (chartData.xScale * 25);
		for (int index = 0;;) {
			// Time mode passes index * 60 to timeToX, while distance mode passes index unchanged.
			final int labelX = timeMode ? chartData.timeToX(index * 60) : chartData.distanceToX(index);
			if (labelX > chartData.leftBorder + chartData.plotWidth || remainingLabels <= 0) {
				break;
			}
			final int labelY = chartData.unitBorder + chartData.topBorder + chartData.plotHeight;
			final int adjustedX = yMode == 3
					? labelX + (int) (chartData.density * 3.0f) : labelX;

			// When xScale is not 1, ticks at multiples of 60 (time) or 5000 (distance) get a
			// full-height line of width 3 and other ticks a normal full-height line. At xScale 1
			// every tick is only 5 dp tall.
			final boolean drawRightBorder = (timeMode && index % 60 == 0)
					|| (!timeMode && index % 5000 == 0);
			if (chartData.xScale == 1) {
				canvas.drawLine(adjustedX, labelY - chartData.density * 5,
						adjustedX, labelY, chartData.axisPaint);
			} else if (drawRightBorder) {
				chartData.axisPaint.setStrokeWidth(3.0f);
				canvas.drawLine(adjustedX, chartData.unitBorder + chartData.topBorder,
						adjustedX, labelY, chartData.axisPaint);
				// Restores 1.2f because axisPaint is shared with the axis lines drawn later,
				// including those in drawYAxis.
				chartData.axisPaint.setStrokeWidth(1.2f);
			} else {
				canvas.drawLine(adjustedX, chartData.unitBorder + chartData.topBorder,
						adjustedX, labelY, chartData.axisPaint);
			}

			if (chartData.showXAxisLabels) {
				final String[] labels = chartData.formatLabels(
						chartData.context, timeMode, index, 0, false);
				canvas.drawText(labels[0], adjustedX - 5,
						labelY + chartData.topBorder, chartData.axisTextPaint);
			}

			index += labelStep;
			remainingLabels--;
		}
	}

	/**
	 * Draws the Y axis line, masks the left margin, and writes the unit text and title for the
	 * mode. It then steps the value upward by the mode's axis step, drawing a grid line and a
	 * label for each, until a value maps above the top of the plot.
	 */
	public final void drawYAxis(Canvas canvas) {
		final ChartUtil chartData = ChartAct.chartData;
		final Context context = getContext();
		final int yMode = this.chartType;

		canvas.drawLine(chartData.leftBorder, chartData.unitBorder + chartData.topBorder,
				chartData.leftBorder, chartData.unitBorder + chartData.topBorder + chartData.plotHeight,
				chartData.axisPaint);

		// onDraw calls this last, on the unshifted canvas. The fill therefore hides any scrolled
		// series or X axis content that slid into the left margin, and the labels go on top of it.
		canvas.drawRect(0, 0, chartData.leftBorder - 1,
				chartData.unitBorder + chartData.topBorder + chartData.plotHeight + 1, chartData.fillPaint);

		String axisDesc = "";
		String axisTitle = "";
		if (chartData.showYAxisLabels) {
			if (yMode == 0) {
				axisDesc = context.getString(R.string.cv_axis_desc_km);
				axisTitle = context.getString(R.string.cv_title_distance);
			} else if (yMode == 1) {
				axisDesc = context.getString(R.string.cv_axis_desc_kmhour);
				axisTitle = context.getString(R.string.cv_title_speed);
			} else if (yMode == 2) {
				axisDesc = context.getString(R.string.cv_axis_desc_m);
				axisTitle = context.getString(
						chartData.smooth ? R.string.cv_title_altitude_gsi
								: R.string.cv_title_altitude);
			} else if (yMode == 3) {
				axisDesc = context.getString(R.string.cv_axis_desc_press);
				axisTitle = context.getString(
						chartData.drawGrid ? R.string.cv_title_press
								: R.string.cv_title_press2);
			} else if (yMode == 4) {
				axisDesc = context.getString(R.string.cv_axis_desc_battery);
				// The title shows the battery drop times 60 divided by elapsedTime: levels 90 to
				// 60 over 180 give 30 * 60 / 180 = 10. The division is done in float, so an
				// elapsedTime of 0 gives infinity or NaN rather than an exception.
				axisTitle = context.getString(R.string.cv_title_battery,
						(float) (chartData.batteryLevels[0]
								- chartData.batteryLevels[chartData.batteryLevels.length - 1]
						) * 60f / chartData.elapsedTime);
			} else {
				throw new IllegalArgumentException("axisYmode");
			}

			canvas.drawText(axisDesc, chartData.leftBorder - chartData.topBorder * 0.2f,
					chartData.unitBorder + chartData.topBorder * 0.8f, chartData.axisTextPaint);
		}
		if (chartData.showTitle) {
			canvas.drawText(axisTitle, chartData.leftBorder + chartData.topBorder * 4,
					chartData.unitBorder + chartData.topBorder * 0.8f, chartData.axisTextPaint);
		}

		final float rightX = chartData.totalWidth - chartData.rightBorder;
		final int axisStep;
		if (yMode == 0) {
			axisStep = chartData.distanceAxisStep;
		} else if (yMode == 1) {
			axisStep = chartData.speedAxisStep;
		} else if (yMode == 2) {
			axisStep = chartData.altitudeAxisStep;
		} else if (yMode == 3) {
			axisStep = chartData.pressureAxisStep;
		} else if (yMode == 4) {
			axisStep = chartData.batteryAxisStep;
		} else {
			throw new IllegalArgumentException("axisYmode");
		}

		// Altitude starts at altitudeBase, which onDraw derives from offsetY, and pressure starts
		// at minPressure. The other modes start at 0.
		final int axisValue = yMode == 2 ? chartData.altitudeBase
				: yMode == 3 ? chartData.minPressure : 0;
		int currentValue = axisValue;
		// Stops after 25 labels, or as soon as a value maps above the plot's top edge.
		int remainingLabels = 25;
		while (true) {
			final int labelY;
			if (yMode == 0) {
				labelY = chartData.distanceToY(currentValue);
			} else if (yMode == 1) {
				labelY = chartData.speedToY(currentValue);
			} else if (yMode == 2) {
				labelY = chartData.altitudeToY(currentValue);
			} else if (yMode == 3) {
				labelY = chartData.pressureToY(currentValue);
			} else if (yMode == 4) {
				labelY = chartData.batteryToY(currentValue);
			} else {
				throw new IllegalArgumentException("axisYmode");
			}
			if (labelY < chartData.unitBorder + chartData.topBorder || remainingLabels <= 0) {
				break;
			}

			// The starting value gets a label but no grid line. Only later steps draw a line
			// across to the right border.
			if (currentValue != axisValue) {
				canvas.drawLine(chartData.leftBorder, labelY, rightX, labelY, chartData.gridPaint);
			}
			if (chartData.showYAxisLabels) {
				axisDesc = ChartUtil.formatAxisLabel(
						chartData.context, yMode, currentValue, false);
				// Labels sit at x = 5, inside the left margin that the fill above has cleared.
				canvas.drawText(axisDesc, 5, labelY + chartData.topBorder * 0.2f, chartData.axisTextPaint);
			}

			currentValue += axisStep;
			remainingLabels--;
		}
	}

	/**
	 * Writes one "x,y" line ending in CR LF for each X value, using the same arrays as the chart.
	 * The Y array must be at least as long as the X array.
	 */
	public final void exportCsv(final File file, boolean forEde) throws NoSpaceException
	{
		final ChartUtil chartData = ChartAct.chartData;
		final boolean timeMode = this.timeMode;
		final int yMode = this.chartType;

		int[] XAxisValArray = timeMode ? chartData.times : chartData.distances;
		if (!timeMode && forEde)
		{
			// 距離モードで forEde 指定時は別の配列を出力する
			XAxisValArray = chartData.ascents;
		}

		final int[] yAxisVals = chartData.getValues(yMode);

		// Every write below appends, so an existing file is removed first so that its old lines
		// are not kept.
		if (file.exists())
			file.delete();

		StringBuilder sb = new StringBuilder();
		final int xAxisLen = XAxisValArray.length;
		for (int i=0; i<xAxisLen; i++)
		{
			String yvalstr = String.valueOf(yAxisVals[i]);
			if (yMode == 3)
				yvalstr = String.valueOf((float)yAxisVals[i] / 100f);
			sb.append (XAxisValArray[i])  .append (',')
					.append (yvalstr).append("\r\n");
			// The row at index 500 is added before the first write, so the first chunk holds 501
			// lines and each later chunk 500.
			if (i > 0 && i%500==0)
			{
				// 500行ごとに途中書き出しする
				FileUtil.writeText(file, sb.toString(), true);
				sb = new StringBuilder();
			}
		}
		// Writes the remainder, which is an empty string when the last row fell on a flush.
		FileUtil.writeText(file, sb.toString(), true);
	}

	/**
	 * With a range selected, it picks the guide within 20 dp of the touch, checking guide 0 first;
	 * otherwise it always picks guide 0. A hit recolours that slot and sets dirty, and drawSeries
	 * reads both on the next draw.
	 */
	public final boolean hitTestGuide(int x)
	{
		final ChartUtil chartData = ChartAct.chartData;
		final LogStatus[] slots = chartData.slots;
		if (chartData.isRangeSelected())
		{
			selectedGuide = -1;
			// scrollX shifts the touch x into chart coordinates. Example: density 2 gives a 40 px
			// window, and scrollX 100 with x 250 gives 350, so a guide at 370 (20 away) is hit.
			if (Math.abs(slots[0].pointIndex - (scrollX+x)) < ChartAct.density * 20)
			{
				selectedGuide = 0;
			}
			else if (slots[1].pointIndex != null
					&& Math.abs(slots[1].pointIndex - (x+scrollX)) < ChartAct.density * 20)
			{
				selectedGuide = 1;
			}
		}
		else
		{
			// Without a range, any touch selects guide 0 and the method returns true.
			selectedGuide = 0;
		}

		// A miss leaves selectedGuide at -1.
		if (selectedGuide >= 0)
		{
			slots[selectedGuide].totalCount = ChartUtil.highlightColor;
			chartData.dirty = true;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 表示位置をスクロールする
	 * @return 画面スクロールした場合は true
	 */
	public final boolean scrollChart(int dx, int dy)
	{
		// まずX軸方向のスクロール位置をチェックして、位置を確定する
		boolean scrollX = false;
		// The local boolean scrollX shadows the field, which is why the position is written as
		// this.scrollX.
		this.scrollX += dx;
		if (this.scrollX < 0)
		{
			// 左端に来た場合
			this.scrollX = 0;
		}
		else if (this.scrollX > (int)(ChartAct.screenWidth * (zoom-1)))
		{
			// 右端に来た場合
			this.scrollX = (int)(ChartAct.screenWidth * (zoom-1));
		}
		final ChartUtil chartData = ChartAct.chartData;
		// True only when the clamped position differs from offsetX, so pushing against either edge
		// returns false.
		scrollX = chartData.offsetX != this.scrollX;
		chartData.offsetX = this.scrollX;

		// 続けて、Y軸方向のスクロール。標高(2)のときのみ
		if (chartType == 2)
		{
			// Vertical scrolling applies only to altitude. offsetY is clamped to 0..maxAltitude -
			// 100, or to 0 when maxAltitude is under 100. It never affects the return value;
			// onDraw turns it into altitudeBase.
			offsetY += dy;
			if (offsetY < 0)
				offsetY = 0;
			else if (offsetY > chartData.maxAltitude - 100)
				offsetY = Math.max(0, chartData.maxAltitude - 100);
		}

		return scrollX;
    }

	public final void setZoom(float newZoom, boolean adjustBase, boolean lockViewport)
	{
		// Example: baseZoom 2 and a factor of 1.5 give 3, and the clamp below then keeps the
		// result within 1..20.
		newZoom *= baseZoom;

		// ズーム倍率の範囲チェック
		if (newZoom < 1.0f) newZoom = 1.0f;
		else if (newZoom > 20.0f) newZoom = 20.0f;

		int dx = 0;
		if (newZoom == 1.0f)
		{
			// ズーム1倍のときはスクロール位置を先頭に戻す
			scrollX = 0;
			ChartAct.chartData.offsetX = 0;
		}
		else if (!lockViewport)
		{
			// Example: zoom 2, scrollX 500 and a new zoom of 3 give posForZoom 250 and dx 250, so
			// scrollX becomes 750.
			final float posForZoom = scrollX / (newZoom - 1); // スクロール位置の比率
			dx = (int)(posForZoom * (newZoom - zoom));
		}

		// zoom has to be updated before scrollChart runs, because its right-edge clamp uses the
		// new zoom.
		zoom = newZoom;
		if (dx != 0) {
			scrollChart(dx, 0);
		}

		if (adjustBase)
		{
			// The next setZoom call then measures its factor from this zoom.
			baseZoom = zoom;
		}
    }

	public final void zoomBy(float scale)
	{
		final float savedScrollX = this.scrollX;
		// Half the unzoomed screen width: the screen point that is kept fixed while zooming.
		final int markerOffset = ChartAct.chartData.markerIndex / 2;
		// Passing lockViewport as true stops setZoom from scrolling; the next line scrolls
		// instead.
		setZoom(scale, true, true);
		// Example: scrollX 0, markerIndex 1000 and scale 2 give 2*500 - 500 - 0 = 500, so the
		// chart point that was at screen x 500 is back at 500.
		scrollChart((int) (scale * (savedScrollX + markerOffset) - markerOffset - savedScrollX), 0);
		invalidate();
	}

	@Override
    public final synchronized void onDraw(Canvas canvas) {
		if (!timeMode && chartType == 0) {
			chartType = 1;
		}
		int screenWidth = (int) (ChartAct.screenWidth * zoom);
		final int screenHeight = ChartAct.screenHeight;
		// Rounds offsetY down to a multiple of 20, for example 57 to 40, so a vertical scroll of
		// less than 20 px does not trigger a new layout.
		final int newHeight = (int) offsetY / 20 * 20;

		if (lastWidth != screenWidth || lastHeight != screenHeight ||
				newHeight != ChartAct.chartData.altitudeBase) {
			if (MainAct.debug)
				Log.d("**evverex ChartView", "onDraw: resize process start");

			lastWidth = screenWidth;
			lastHeight = screenHeight;
			// These three chartData fields are assigned before layout runs.
			ChartAct.chartData.markerIndex = ChartAct.screenWidth;
			ChartAct.chartData.combinedLabels = ChartAct.screenWidth > ChartAct.screenHeight;
			ChartAct.chartData.altitudeBase = newHeight;

			final ChartUtil chartData = ChartAct.chartData;
			chartData.layout(zoom, screenWidth, screenHeight);
			if (MainAct.debug)
				Log.d("**evverex ChartView", "onDraw: resize process finish");
		}

		canvas.drawColor(ChartAct.chartData.backgroundColor);
		// The series and the X axis are drawn shifted by -scrollX. The shift is undone before the
		// Y axis, so the axis stays in place.
		canvas.translate(-this.scrollX, 0);
		drawSeries(canvas);
		drawXAxis(canvas);
		canvas.translate(scrollX, 0);
		drawYAxis(canvas);
	}
}
