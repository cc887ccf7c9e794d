// Stand-in for MPAndroidChart (JitPack only, not served): the chart legend; this stand-in does not
// draw it.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
