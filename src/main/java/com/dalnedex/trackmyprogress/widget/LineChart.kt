/*
 * Wraps an MPAndroidChart line chart to plot one or two parameters' entries over time, either as
 * an interactive chart or as a bare thumbnail. Entry dates in milliseconds become x values in
 * hours, and the companion's toDate turns them back for axis labels and the marker. initChart sets
 * up the axes, touch, legend and, for non-thumbnails, a CustomMarkerView; setData builds a styled
 * data set per parameter, putting the second one on the right axis. onTouchEvent sends touches
 * that land inside a visible marker to the marker so its thumbnails can be tapped, and passes all
 * other touches to the library chart.
 */
package com.dalnedex.trackmyprogress.widget

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.support.annotation.ColorInt
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.model.Entry
import com.dalnedex.trackmyprogress.model.Param
import com.dalnedex.trackmyprogress.util.Utils
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.EntryXComparator
import com.github.mikephil.charting.utils.ViewPortHandler
import org.jetbrains.anko.withAlpha
import java.util.Collections
import kotlin.math.roundToLong

class LineChart : com.github.mikephil.charting.charts.LineChart {

    /**
     * Setting this drops the current marker and reruns initChart, which creates a fresh marker
     * only when the value is false, then redraws.
     */
    var isThumbnail: Boolean = false
        set(value) {
            field = value
            marker = null
            initChart()
            invalidate()
        }

    /**
     * Forwarded to the current marker when it is a CustomMarkerView.
     */
    var picturesEnabled: Boolean = true
        set(value) {
            field = value
            if (marker != null && marker is CustomMarkerView) {
                val markerView = marker as CustomMarkerView
                markerView.picturesEnabled = value
            }
        }

    /**
     * Every constructor runs initChart while isThumbnail still has its default false, giving an
     * interactive chart.
     */
    constructor(context: Context) : super(context) {
        initChart()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initChart()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initChart()
    }

    private fun initChart() {
        // A thumbnail ignores touch, drag and zoom, and hides the axes and legend below.
        setTouchEnabled(!isThumbnail)
        isDragEnabled = !isThumbnail
        setScaleEnabled(!isThumbnail)
        setPinchZoom(!isThumbnail)

        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.isEnabled = !isThumbnail

        description.isEnabled = false

        axisRight.isEnabled = !isThumbnail
        axisLeft.isEnabled = !isThumbnail

        // The marker's chartView is set so the library can keep the marker inside the chart
        // bounds.
        if (!isThumbnail) {
            // create a custom MarkerView (extend MarkerView) and specify the layout
            // to use for it
            val mv = CustomMarkerView(this.context, R.layout.chart_marker_layout)

            // set the marker to the chart
            mv.chartView = this
            marker = mv
        }

        legend.isEnabled = !isThumbnail

        // Axis labels are spaced at least 24 x units, a day, apart. The x values are entry dates in
        // hours, which a Float holds exactly; in milliseconds it would round them by up to a minute,
        // into the day before.
        xAxis.granularity = 24f
        // Labels turn hour values back into dates; 24f becomes 86,400,000 ms, one day after the
        // epoch.
        xAxis.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                return Utils.formatDate(context, toDate(value))
            }
        }

        setNoDataTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        setNoDataText(context.getString(R.string.no_data_added))

    }

    /**
     * Replaces the chart contents with param's entries in color, and optionally param2's in
     * color2, or in color when color2 is null.
     */
    fun setData(param: Param, @ColorInt color: Int, param2: Param? = null, @ColorInt color2: Int? = null) {

        val entries = param.entries

        // Old values are cleared first, so when param has no usable entries the chart stays empty.
        if (data != null) {
            data.clearValues()
        }

        val values = getChartEntryValues(entries)

        // Without usable points for the first parameter nothing is set, even if param2 has points.
        if (values.isNotEmpty()) {

            val sets = ArrayList<ILineDataSet>()

            sets.add(getSet(values, param, color, false))

            if (param2 != null) {
                val entries2 = param2.entries
                sets.add(getSet(getChartEntryValues(entries2), param2, color2 ?: color, true))
            }
            val data = LineData(sets)
            data.setValueFormatter(object : IValueFormatter {
                override fun getFormattedValue(value: Float, entry: com.github.mikephil.charting.data.Entry?, dataSetIndex: Int, viewPortHandler: ViewPortHandler?): String {
                    return Utils.formatFloat(value)
                }

            })
            // This call takes the library's LineData overload, not this method.
            setData(data)

            if (marker != null && marker is CustomMarkerView) {
                val mv = marker as CustomMarkerView
                // param must have a unit here or the !! throws.
                mv.unit = param.unit!!.name
                mv.isClickable = true
            }

        }
    }

    private fun getSet(
            values: List<com.github.mikephil.charting.data.Entry>,
            param: Param,
            @ColorInt color: Int,
            addToEnd: Boolean
    ): LineDataSet {

        // the chart needs the entries ordered by x
        Collections.sort(values, EntryXComparator())

        // The sort above reorders the caller's list in place before the set is built on it.
        val set1 = LineDataSet(values, param.name)

        set1.setDrawIcons(false)

        set1.color = color
        set1.setCircleColor(color)

        set1.lineWidth = 2f

        set1.circleRadius = 4f

        set1.setDrawCircleHole(false)

        set1.valueTextSize = 9f

        set1.setDrawFilled(true)

        set1.formLineWidth = 1f
        set1.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
        set1.formSize = 15f

        // The second parameter is scaled on the right axis so values of different size can share
        // the chart.
        if (addToEnd) {
            set1.axisDependency = YAxis.AxisDependency.RIGHT
        }

        // A fading gradient fill is used from API 18; older devices get a transparent fill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            set1.fillDrawable = getGradientDrawable(color)
        } else {
            set1.fillColor = Color.TRANSPARENT
        }

        return set1
    }


    /**
     * The marker is on screen only when one is set, marker drawing is enabled and a value is
     * highlighted.
     */
    private fun isShowingMarker() = mMarker != null && isDrawMarkersEnabled && valuesToHighlight()

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {

        if (isShowingMarker()) {
            if (marker is CustomMarkerView) {
                val markerView = marker as CustomMarkerView
                // The marker's on-screen bounds, built from the position recorded in
                // CustomMarkerView.draw and its size.
                val imageRect = Rect(
                        markerView.drawingPosX.toInt(),
                        markerView.drawingPosY.toInt(),
                        markerView.drawingPosX.toInt() + markerView.width,
                        markerView.drawingPosY.toInt() + markerView.height)
                // Every touch inside the marker is consumed, so it does not pan the chart or
                // change the highlight.
                if (imageRect.contains(event.x.toInt(), event.y.toInt())) {
                    markerView.onMarkedClicked(event)
                    return true
                } else {
                    // we don't consume the event, forward it to the super method
                    return super.onTouchEvent(event)
                }
            } else {
                // we don't consume the event, forward it to the super method
                return super.onTouchEvent(event)
            }
        } else {
            // we don't consume the event, forward it to the super method
            return super.onTouchEvent(event)
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun getGradientDrawable(@ColorInt color: Int): GradientDrawable {

        // From top to bottom the fill fades from alpha 150 of the line colour to fully
        // transparent.
        return GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(color.withAlpha(150), color.withAlpha(0)))
    }

    /**
     * Entries without a value or date are dropped; a date of 86,400,000 ms becomes x 24.0, and the
     * image list rides along as the point's data for the marker.
     */
    private fun getChartEntryValues(entries: List<Entry>): List<com.github.mikephil.charting.data.Entry> =
            entries.filter { it.value != null && it.date != null }.map {
                com.github.mikephil.charting.data.Entry((it.date!! / HOUR_MILLIS).toFloat(), it.value!!.toFloat(), it.images)
            }

    companion object {
        /**
         * Milliseconds in one hour, used to scale dates to and from x values.
         */
        private const val HOUR_MILLIS = 3_600_000.0

        /** The date in milliseconds of a chart x value. */
        fun toDate(x: Float) = (x * HOUR_MILLIS).roundToLong()
    }
}
