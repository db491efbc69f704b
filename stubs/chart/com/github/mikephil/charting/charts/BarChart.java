// Stand-in for MPAndroidChart (not served by the registries here): only what AppActivity and
// activity_app.xml use, drawn by BarChart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Draws the sets of its BarData as grouped bars: group i starts at fromX + i * group width, and
 * each bar carries its set's value label; the x axis gets a label every 5 units. It has no zoom,
 * shadow or grid, so those switches change nothing.
 */
public class BarChart extends View {
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private float fromX;
    private float groupSpace;
    private float barSpace;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public BarData getBarData() {
        return data;
    }

    /**
     * Here groupBars only stores the three values for onDraw, which places bars by entry index and
     * ignores each entry's x. MPAndroidChart's groupBars throws when no data is set and moves the
     * entries' x values to their groups.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        this.fromX = fromX;
        this.groupSpace = groupSpace;
        this.barSpace = barSpace;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        float density = getResources().getDisplayMetrics().density;
        float labelSize = xAxis.textSize * density;
        float bottom = getHeight() - 2 * labelSize;
        float unit = getWidth() / (xAxis.maximum - xAxis.minimum);
        List<IBarDataSet> sets = data.getDataSets();
        float max = 0;
        for (IBarDataSet s : sets) {
            BarDataSet set = (BarDataSet) s;
            for (int i = 0; i < set.getEntryCount(); i++) max = Math.max(max, set.getEntryForIndex(i).getY());
        }
        float groupWidth = sets.size() * (data.barWidth + barSpace) + groupSpace;
        for (int j = 0; j < sets.size(); j++) {
            BarDataSet set = (BarDataSet) sets.get(j);
            float valueSize = set.valueTextSize * density;
            for (int i = 0; i < set.getEntryCount(); i++) {
                float value = set.getEntryForIndex(i).getY();
                float left = fromX + i * groupWidth + groupSpace / 2 + j * (data.barWidth + barSpace) + barSpace / 2;
                float x0 = (left - xAxis.minimum) * unit;
                float x1 = x0 + data.barWidth * unit;
                float top = max > 0 ? bottom - (bottom - valueSize) * value / max : bottom;
                paint.setColor(set.color);
                canvas.drawRect(x0, top, x1, bottom, paint);
                paint.setColor(set.valueTextColor);
                paint.setTextSize(valueSize);
                canvas.drawText(set.getValueFormatter().getFormattedValue(value), (x0 + x1) / 2, top - 2, paint);
            }
        }
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(labelSize);
        for (float x = xAxis.minimum; x <= xAxis.maximum; x += 5) {
            canvas.drawText(xAxis.formatter.getFormattedValue(x), (x - xAxis.minimum) * unit, getHeight() - labelSize / 2, paint);
        }
    }
}
