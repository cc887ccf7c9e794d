// Stand-in for MPAndroidChart (JitPack only, not served): what the axes share (label spacing and
// formatter).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase extends ComponentBase {
    private float mGranularity = 1f;
    private IAxisValueFormatter mValueFormatter;

    public float getGranularity() { return mGranularity; }

    public void setGranularity(float granularity) { mGranularity = granularity; }

    public IAxisValueFormatter getValueFormatter() { return mValueFormatter; }

    public void setValueFormatter(IAxisValueFormatter formatter) { mValueFormatter = formatter; }
}
