// Stand-in for MPAndroidChart (JitPack only, not served): a y axis; a data set depends on the left
// or the right one.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }
}
