// Stand-in for MPAndroidChart (JitPack only, not served): named by the value formatter's signature;
// holds nothing here.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
