// Stand-in for MPAndroidChart (not served): the axis formatter the app subclasses.
package com.github.mikephil.charting.formatter;

/**
 * No labels here: values print as numbers, not as the library's indexed labels.
 */
public class IndexAxisValueFormatter extends ValueFormatter {}
