// Stand-in for MPAndroidChart (JitPack only, not served): a plain line chart view, not the
// library's renderer. It draws each data set as a line, highlights the entry nearest a tap and
// draws the marker there; no pan, zoom, animation, legend, description or y labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineChart extends View {
    protected MarkerView mMarker;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private LineData mData;
    private Highlight mHighlight;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mDrawMarkers = true;
    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.BLACK;

    private final float mDensity = getResources().getDisplayMetrics().density;
    private final float mTextSize = 12f * mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    // Plot area and value ranges, filled by computeBounds(); y ranges by AxisDependency ordinal.
    private final RectF mPlot = new RectF();
    private float mXMin;
    private float mXMax;
    private final float[] mYMin = new float[2];
    private final float[] mYMax = new float[2];

    public LineChart(Context context) { super(context); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LineData getData() { return mData; }

    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        invalidate();
    }

    public XAxis getXAxis() { return mXAxis; }

    public YAxis getAxisLeft() { return mAxisLeft; }

    public YAxis getAxisRight() { return mAxisRight; }

    public Description getDescription() { return mDescription; }

    public Legend getLegend() { return mLegend; }

    public MarkerView getMarker() { return mMarker; }

    public void setMarker(MarkerView marker) { mMarker = marker; }

    public boolean isDrawMarkersEnabled() { return mDrawMarkers; }

    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }

    public boolean isDragEnabled() { return mDragEnabled; }

    public void setDragEnabled(boolean enabled) { mDragEnabled = enabled; }

    // This stand-in neither scales nor zooms.
    public void setScaleEnabled(boolean enabled) { }

    public void setPinchZoom(boolean enabled) { }

    public void setNoDataText(String text) { mNoDataText = text; }

    public void setNoDataTextColor(int color) { mNoDataTextColor = color; }

    public boolean valuesToHighlight() { return mHighlight != null; }

    /** A tap highlights the entry nearest to it in pixels, across all sets. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || !computeBounds()) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            List<ILineDataSet> sets = mData.getDataSets();
            Entry nearest = null;
            int nearestSet = -1;
            float best = Float.MAX_VALUE;
            for (int s = 0; s < sets.size(); s++) {
                ILineDataSet set = sets.get(s);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float dx = pixelX(e.getX()) - event.getX();
                    float dy = pixelY(e.getY(), set.getAxisDependency()) - event.getY();
                    if (dx * dx + dy * dy < best) {
                        best = dx * dx + dy * dy;
                        nearest = e;
                        nearestSet = s;
                    }
                }
            }
            mHighlight = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
            if (mMarker != null) {
                mMarker.refreshContent(nearest, mHighlight);
            }
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(mTextSize);
        if (!computeBounds()) {
            mPaint.setColor(mNoDataTextColor);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        IAxisValueFormatter formatter = mXAxis.getValueFormatter();
        // Only the lowest and highest x values get a label here; the granularity is read by no
        // code in this stub, whereas MPAndroidChart places labels along the axis spaced by
        // granularity.
        if (mXAxis.isEnabled() && formatter != null) {
            boolean top = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
            float y = top ? 2 * mTextSize : getHeight() - mTextSize;
            mPaint.setColor(Color.GRAY);
            mPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(formatter.getFormattedValue(mXMin, mXAxis), mPlot.left, y, mPaint);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(formatter.getFormattedValue(mXMax, mXAxis), mPlot.right, y, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        for (ILineDataSet set : mData.getDataSets()) {
            mPath.reset();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = pixelX(e.getX());
                float py = pixelY(e.getY(), set.getAxisDependency());
                if (i == 0) {
                    mPath.moveTo(px, py);
                } else {
                    mPath.lineTo(px, py);
                }
            }
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
            canvas.drawPath(mPath, mPaint);
        }
        List<ILineDataSet> sets = mData.getDataSets();
        if (mHighlight != null && mMarker != null && mDrawMarkers
                && mHighlight.getDataSetIndex() < sets.size()) {
            YAxis.AxisDependency axis = sets.get(mHighlight.getDataSetIndex()).getAxisDependency();
            mMarker.draw(canvas, pixelX(mHighlight.getX()), pixelY(mHighlight.getY(), axis));
        }
    }

    /** Finds the x range of all sets, the y range per axis and the plot area; false if no entry. */
    private boolean computeBounds() {
        if (mData == null) {
            return false;
        }
        boolean any = false;
        boolean[] seen = new boolean[2];
        for (ILineDataSet set : mData.getDataSets()) {
            int a = set.getAxisDependency().ordinal();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                mXMin = any ? Math.min(mXMin, e.getX()) : e.getX();
                mXMax = any ? Math.max(mXMax, e.getX()) : e.getX();
                mYMin[a] = seen[a] ? Math.min(mYMin[a], e.getY()) : e.getY();
                mYMax[a] = seen[a] ? Math.max(mYMax[a], e.getY()) : e.getY();
                any = true;
                seen[a] = true;
            }
        }
        // A margin of one text height all round, plus a row for the x labels when shown.
        float labels = mXAxis.isEnabled() ? 1.5f * mTextSize : 0f;
        boolean top = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        mPlot.set(mTextSize, mTextSize + (top ? labels : 0f),
                getWidth() - mTextSize, getHeight() - mTextSize - (top ? 0f : labels));
        return any;
    }

    private float pixelX(float x) {
        if (mXMax == mXMin) {
            return mPlot.centerX();
        }
        return mPlot.left + (x - mXMin) / (mXMax - mXMin) * mPlot.width();
    }

    /**
     * Each axis maps its exact lowest to highest value onto the plot height, without the default
     * top and bottom space that MPAndroidChart's y axes add. For example, with values from 69 to
     * 70, 70 lands on mPlot.top and 69 on mPlot.bottom; if all the values are equal, they land on
     * the centre line.
     */
    private float pixelY(float y, YAxis.AxisDependency axis) {
        int a = axis.ordinal();
        if (mYMax[a] == mYMin[a]) {
            return mPlot.centerY();
        }
        return mPlot.bottom - (y - mYMin[a]) / (mYMax[a] - mYMin[a]) * mPlot.height();
    }
}
