// Stand-in for MPAndroidChart (JitPack only, not served): one line's entries and the styling set on
// it.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Unlike the library's data set, it computes no minimum or maximum over its entries.
 */
public class LineDataSet implements ILineDataSet {
    private final List<Entry> mEntries;
    private int mColor = Color.BLACK;
    private float mLineWidth = 1f;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private IValueFormatter mValueFormatter;
    private float mCircleRadius;
    private float mValueTextSize;
    private float mFormLineWidth;
    private DashPathEffect mFormLineDashEffect;
    private float mFormSize;
    private Drawable mFillDrawable;
    private int mFillColor = Color.TRANSPARENT;

    // The label would name the set in a legend, which this stand-in does not draw.
    public LineDataSet(List<Entry> entries, String label) { mEntries = entries; }

    @Override
    public int getEntryCount() { return mEntries.size(); }

    @Override
    public Entry getEntryForIndex(int index) { return mEntries.get(index); }

    @Override
    public int getColor() { return mColor; }

    public void setColor(int color) { mColor = color; }

    /** In dp. */
    @Override
    public float getLineWidth() { return mLineWidth; }

    public void setLineWidth(float width) { mLineWidth = width; }

    @Override
    public YAxis.AxisDependency getAxisDependency() { return mAxisDependency; }

    public void setAxisDependency(YAxis.AxisDependency dependency) { mAxisDependency = dependency; }

    @Override
    public void setValueFormatter(IValueFormatter formatter) { mValueFormatter = formatter; }

    // The styling below is held for callers only: this stand-in draws plain lines, without
    // circles, values, fills, icons or a legend form.

    public void setCircleColor(int color) { }

    /**
     * setCircleColor and the three setters here have empty bodies, so nothing they are given is
     * kept or returned, whereas the library's data set stores each one.
     */
    public void setDrawCircleHole(boolean enabled) { }

    public void setDrawFilled(boolean enabled) { }

    public void setDrawIcons(boolean enabled) { }

    public float getCircleRadius() { return mCircleRadius; }

    public void setCircleRadius(float radius) { mCircleRadius = radius; }

    public float getValueTextSize() { return mValueTextSize; }

    public void setValueTextSize(float size) { mValueTextSize = size; }

    public float getFormLineWidth() { return mFormLineWidth; }

    public void setFormLineWidth(float width) { mFormLineWidth = width; }

    public DashPathEffect getFormLineDashEffect() { return mFormLineDashEffect; }

    public void setFormLineDashEffect(DashPathEffect effect) { mFormLineDashEffect = effect; }

    public float getFormSize() { return mFormSize; }

    public void setFormSize(float size) { mFormSize = size; }

    public Drawable getFillDrawable() { return mFillDrawable; }

    public void setFillDrawable(Drawable drawable) { mFillDrawable = drawable; }

    public int getFillColor() { return mFillColor; }

    public void setFillColor(int color) { mFillColor = color; }
}
