// Stand-in for MPAndroidChart (JitPack only, not served): holds the chart's line data sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's LineData, it computes no value minimum or maximum.
 */
public class LineData {
    private final List<ILineDataSet> mDataSets;

    public LineData(List<ILineDataSet> dataSets) { mDataSets = new ArrayList<>(dataSets); }

    public List<ILineDataSet> getDataSets() { return mDataSets; }

    public void setValueFormatter(IValueFormatter formatter) {
        for (ILineDataSet set : mDataSets) {
            set.setValueFormatter(formatter);
        }
    }

    public void clearValues() { mDataSets.clear(); }
}
