// Stand-in for material-calendarview's DotSpan (see MaterialCalendarView.kt): a dot under a day.
package com.prolificinteractive.materialcalendarview.spans

/**
 * Holds values only; the library's DotSpan draws its own dot.
 */
class DotSpan(val radius: Float, val color: Int)
