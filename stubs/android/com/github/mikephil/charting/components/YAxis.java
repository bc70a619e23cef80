// Stand-in for MPAndroidChart (not served): an axis's settings, kept but not drawn.
package com.github.mikephil.charting.components;

public class YAxis {
    private float granularity = 1f;
    private boolean granularityEnabled;
    /**
     * Ignored here; MPAndroidChart hides the grid lines when false.
     */
    public void setDrawGridLines(boolean enabled) {}
    public void setDrawAxisLine(boolean enabled) {}
    public void setDrawLabels(boolean enabled) {}
    public float getGranularity() { return granularity; }
    public void setGranularity(float granularity) { this.granularity = granularity; }
    public boolean isGranularityEnabled() { return granularityEnabled; }
    public void setGranularityEnabled(boolean enabled) { granularityEnabled = enabled; }
}
