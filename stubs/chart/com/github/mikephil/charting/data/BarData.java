// Stand-in for MPAndroidChart (not served by the registries here): only what AppActivity and
// activity_app.xml use, drawn by BarChart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** The sets that a chart draws side by side, and the width of one bar in x units. */
public class BarData {
    private final List<IBarDataSet> dataSets;
    public float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<IBarDataSet> getDataSets() {
        return dataSets;
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }
}
