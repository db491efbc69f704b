// Stand-in for MPAndroidChart (not served by the registries here): only what AppActivity and
// activity_app.xml use, drawn by BarChart.
package com.github.mikephil.charting.components;

/** The chart's description text; the stand-in draws none, so it only keeps the switch. */
public class Description {
    boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
