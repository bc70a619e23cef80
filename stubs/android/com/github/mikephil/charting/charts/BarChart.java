// Stand-in for MPAndroidChart's BarChart (the library is not served here): the members the app
// calls, drawing one plain bar per entry with its axis label and value label; no zoom or animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends View {
    private BarData data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getData() { return data; }
    public void setData(BarData data) { this.data = data; invalidate(); }
    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    /**
     * Ignored: the stub draws every value label, where MPAndroidChart hides them once more entries
     * than this count are visible.
     */
    public void setMaxVisibleValueCount(int count) {}
    public void setPinchZoom(boolean enabled) {}
    public void setDrawBarShadow(boolean enabled) {}
    public void setDrawGridBackground(boolean enabled) {}
    public void setFitBars(boolean enabled) {}
    /**
     * Ignored here; MPAndroidChart animates the bars growing over this many milliseconds.
     */
    public void animateY(int durationMillis) {}
    public void notifyDataSetChanged() { invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.getDataSetCount() == 0) return;
        BarDataSet set = (BarDataSet) data.getDataSetByIndex(0);
        int count = set.getValues().size();
        float max = 1f;
        for (BarEntry e : set.getValues()) max = Math.max(max, e.getY());
        float text = set.getValueTextSize() * getResources().getDisplayMetrics().scaledDensity;
        float slot = getWidth() / (float) Math.max(count, 1);
        float bottom = getHeight() - text * 1.5f;
        float top = text * 1.5f;
        paint.setTextSize(text);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            BarEntry e = set.getValues().get(i);
            float barTop = bottom - (bottom - top) * e.getY() / max;
            paint.setColor(set.getColor());
            canvas.drawRect(i * slot + slot * 0.15f, barTop, (i + 1) * slot - slot * 0.15f, bottom, paint);
            paint.setColor(0xFF000000);
            if (set.isDrawValuesEnabled()) canvas.drawText(set.getValueFormatter().getFormattedValue(e.getY()), (i + 0.5f) * slot, barTop - text * 0.3f, paint);
            // X labels are always drawn under the bars whatever the axis position, where
            // MPAndroidChart's default of TOP puts them above.
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(e.getX()), (i + 0.5f) * slot, getHeight() - text * 0.3f, paint);
        }
    }
}
