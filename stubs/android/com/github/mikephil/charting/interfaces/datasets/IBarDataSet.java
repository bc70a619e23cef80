// Stand-in for MPAndroidChart (not served): the type of a bar chart's data set.
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {}
