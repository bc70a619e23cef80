// Stand-in for MPAndroidChart (not served): the bars of one series, their colour and value labels.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import java.util.List;

public class BarDataSet implements IBarDataSet {
    private List<BarEntry> values;
    private int color = 0xFF8CEAFF;
    private boolean drawValues = true;
    private float valueTextSize = 17f;
    private ValueFormatter valueFormatter = new ValueFormatter();

    /**
     * The label is dropped; MPAndroidChart keeps it for the legend.
     */
    public BarDataSet(List<BarEntry> values, String label) { this.values = values; }
    public List<BarEntry> getValues() { return values; }
    public void setValues(List<BarEntry> values) { this.values = values; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public float getValueTextSize() { return valueTextSize; }
    public void setValueTextSize(float size) { valueTextSize = size; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }
}
