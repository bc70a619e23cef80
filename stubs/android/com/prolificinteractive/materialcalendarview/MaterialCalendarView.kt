// Stand-in for material-calendarview (com.prolificinteractive:material-calendarview), which no
// registry here serves: the month calendar's state (range, mode, selection, decorators) with the
// members the app calls, under their real names. It draws no month grid.
package com.prolificinteractive.materialcalendarview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MaterialCalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var minimumDate: CalendarDay? = null
        private set
    var maximumDate: CalendarDay? = null
        private set
    var calendarMode: CalendarMode = CalendarMode.MONTHS
        private set
    private var showWeekDays = true
    var selectedDate: CalendarDay? = null
        private set
    private val decorators = ArrayList<DayViewDecorator>()
    private var listener: OnDateSelectedListener? = null

    fun state() = State()

    inner class State {
        fun edit() = StateBuilder()
    }

    inner class StateBuilder {
        private var min = minimumDate
        private var max = maximumDate
        private var mode = calendarMode
        private var weekDays = showWeekDays

        fun setMinimumDate(day: CalendarDay?) = apply { min = day }
        fun setMaximumDate(day: CalendarDay?) = apply { max = day }
        fun setCalendarDisplayMode(mode: CalendarMode) = apply { this.mode = mode }
        fun setShowWeekDays(show: Boolean) = apply { weekDays = show }

        fun commit() {
            minimumDate = min
            maximumDate = max
            calendarMode = mode
            showWeekDays = weekDays
        }
    }

    fun setOnDateChangedListener(listener: OnDateSelectedListener?) {
        this.listener = listener
    }

    /** Selects [day] without telling the listener, as the library does. */
    fun setSelectedDate(day: CalendarDay?) {
        selectedDate = day
    }

    fun setDateSelected(day: CalendarDay?, selected: Boolean) {
        if (selected) selectedDate = day else if (selectedDate == day) selectedDate = null
    }

    fun addDecorator(decorator: DayViewDecorator) {
        decorators += decorator
    }

    fun removeDecorators() {
        decorators.clear()
    }
}

fun interface OnDateSelectedListener {
    fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean)
}

enum class CalendarMode { MONTHS, WEEKS }

/** A day; [month] is 1 to 12. */
data class CalendarDay(val year: Int, val month: Int, val day: Int) {
    companion object {
        @JvmStatic
        fun from(year: Int, month: Int, day: Int) = CalendarDay(year, month, day)
    }
}

interface DayViewDecorator {
    fun shouldDecorate(day: CalendarDay): Boolean
    fun decorate(view: DayViewFacade)
}

/** What a decorator adds to the days it decorates. */
class DayViewFacade {
    val spans = ArrayList<Any>()

    fun addSpan(span: Any) {
        spans += span
    }
}
