// Stand-in for MPAndroidChart (JitPack only, not served): a layout drawn by the chart at the
// highlighted entry.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {
    private LineChart mChart;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this, true);
    }

    public LineChart getChartView() { return mChart; }

    public void setChartView(LineChart chart) { mChart = chart; }

    public MPPointF getOffset() { return new MPPointF(0f, 0f); }

    /** getOffset(), moved so that the marker drawn at (posX, posY) stays inside the chart view. */
    public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
        MPPointF offset = getOffset();
        float x = offset.x;
        float y = offset.y;
        if (mChart != null) {
            if (posX + x < 0) {
                x = -posX;
            } else if (posX + x + getWidth() > mChart.getWidth()) {
                x = mChart.getWidth() - posX - getWidth();
            }
            if (posY + y < 0) {
                y = -posY;
            } else if (posY + y + getHeight() > mChart.getHeight()) {
                y = mChart.getHeight() - posY - getHeight();
            }
        }
        return new MPPointF(x, y);
    }

    /** Measures and lays this view out at its wanted size; subclasses set their content first. */
    public void refreshContent(Entry e, Highlight highlight) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    public void draw(Canvas canvas, float posX, float posY) {
        MPPointF offset = getOffsetForDrawingAtPoint(posX, posY);
        int saved = canvas.save();
        canvas.translate(posX + offset.x, posY + offset.y);
        draw(canvas);
        canvas.restoreToCount(saved);
    }
}
