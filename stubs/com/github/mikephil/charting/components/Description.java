// Stand-in for MPAndroidChart (JitPack only, not served): the chart description; this stand-in does
// not draw it.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
