// Stand-in for MPAndroidChart (JitPack only, not served): the enabled flag shared by the axes,
// description and legend.
package com.github.mikephil.charting.components;

public class ComponentBase {
    private boolean mEnabled = true;

    public boolean isEnabled() { return mEnabled; }

    public void setEnabled(boolean enabled) { mEnabled = enabled; }
}
