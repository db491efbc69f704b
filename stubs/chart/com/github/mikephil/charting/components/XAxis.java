// Stand-in for MPAndroidChart (not served by the registries here): only what AppActivity and
// activity_app.xml use, drawn by BarChart.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** The x axis: its range and how its labels read. */
public class XAxis {
    public float textSize = 10f;
    public float minimum;
    public float maximum = 1f;
    public ValueFormatter formatter = new ValueFormatter() {
    };

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    public void setAxisMinimum(float min) {
        minimum = min;
    }

    public void setAxisMaximum(float max) {
        maximum = max;
    }
}
