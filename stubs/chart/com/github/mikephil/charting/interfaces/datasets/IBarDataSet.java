// Stand-in for MPAndroidChart (not served by the registries here): only what AppActivity and
// activity_app.xml use, drawn by BarChart.
package com.github.mikephil.charting.interfaces.datasets;

/** One set of bars; BarDataSet is the only kind. */
public interface IBarDataSet {
}
