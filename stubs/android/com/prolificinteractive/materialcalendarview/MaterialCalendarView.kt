// Stand-in for material-calendarview (com.prolificinteractive:material-calendarview), which no
// registry here serves: the month calendar's state (range, selection, decorators) with the members
// the app calls, under their real names. It draws a plain grid of the shown month: days outside the
// range are disabled, the selected day is highlighted, a decorated day carries its dot, and a tap on
// a day selects it and tells the listener.
package com.prolificinteractive.materialcalendarview

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import java.text.DateFormatSymbols
import java.util.Calendar

class MaterialCalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var minimumDate: CalendarDay? = null
    private var maximumDate: CalendarDay? = null
    private var showWeekDays = true
    private var selectedDate: CalendarDay? = null
    private val decorators = ArrayList<DayViewDecorator>()
    private var listener: OnDateSelectedListener? = null

    fun state() = State()

    inner class State {
        fun edit() = StateBuilder()
    }

    inner class StateBuilder {
        private var min = minimumDate
        private var max = maximumDate
        private var weekDays = showWeekDays

        fun setMinimumDate(day: CalendarDay?) = apply { min = day }
        fun setMaximumDate(day: CalendarDay?) = apply { max = day }
        /** Months are the one mode the app sets, and the one drawn. */
        fun setCalendarDisplayMode(mode: CalendarMode) = this
        fun setShowWeekDays(show: Boolean) = apply { weekDays = show }

        fun commit() {
            minimumDate = min
            maximumDate = max
            showWeekDays = weekDays
            shown = selectedDate ?: min ?: today()
            render()
        }
    }

    fun setOnDateChangedListener(listener: OnDateSelectedListener?) {
        this.listener = listener
    }

    /** Selects [day] without telling the listener, as the library does. */
    fun setSelectedDate(day: CalendarDay?) {
        selectedDate = day
        if (day != null) shown = day
        render()
    }

    fun setDateSelected(day: CalendarDay?, selected: Boolean) {
        if (selected) selectedDate = day else if (selectedDate == day) selectedDate = null
        render()
    }

    fun addDecorator(decorator: DayViewDecorator) {
        decorators += decorator
        render()
    }

    fun removeDecorators() {
        decorators.clear()
        render()
    }

    /** A day of the month on screen. */
    private var shown: CalendarDay = today()

    private fun today() = Calendar.getInstance().let {
        CalendarDay(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH))
    }

    private fun inRange(day: CalendarDay) = (minimumDate?.let { key(day) >= key(it) } ?: true) &&
        (maximumDate?.let { key(day) <= key(it) } ?: true)

    private fun key(day: CalendarDay) = day.year * 10_000 + day.month * 100 + day.day

    private fun render() {
        removeAllViews()
        val grid = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val header = LinearLayout(context)
        header.addView(cell("‹") { moveMonth(-1) })
        header.addView(cell(DateFormatSymbols().months[shown.month - 1] + " " + shown.year) {}, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 5f))
        header.addView(cell("›") { moveMonth(1) })
        grid.addView(header)
        val cal = Calendar.getInstance().apply { clear(); set(shown.year, shown.month - 1, 1) }
        val length = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        val first = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
        if (showWeekDays) {
            val names = LinearLayout(context)
            DateFormatSymbols().shortWeekdays.drop(1).forEach { names.addView(cell(it) {}) }
            grid.addView(names)
        }
        for (week in 0 until (first + length + 6) / 7) {
            val row = LinearLayout(context)
            for (column in 0 until 7) {
                val number = week * 7 + column - first + 1
                if (number !in 1..length) {
                    row.addView(cell("") {})
                    continue
                }
                val day = CalendarDay(shown.year, shown.month, number)
                val facade = DayViewFacade()
                decorators.filter { it.shouldDecorate(day) }.forEach { it.decorate(facade) }
                // The dot's radius is ignored: a bullet in the span's colour stands in for it,
                // where the library's DotSpan draws a circle of that radius under the day.
                val dot = facade.spans.filterIsInstance<DotSpan>().firstOrNull()
                val text = SpannableString(if (dot == null) "$number" else "$number\n•")
                if (dot != null) text.setSpan(ForegroundColorSpan(dot.color), text.length - 1, text.length, 0)
                row.addView(cell(text) { select(day) }.apply {
                    isEnabled = inRange(day)
                    alpha = if (isEnabled) 1f else 0.35f
                    if (day == selectedDate) setBackgroundColor(Color.parseColor("#FF1E5AA8"))
                    if (day == selectedDate) setTextColor(Color.WHITE)
                })
            }
            grid.addView(row)
        }
        addView(grid)
    }

    private fun cell(text: CharSequence, onClick: () -> Unit) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        setPadding(0, 12, 0, 12)
        layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        setOnClickListener { onClick() }
    }

    private fun moveMonth(by: Int) {
        val cal = Calendar.getInstance().apply { clear(); set(shown.year, shown.month - 1 + by, 1) }
        shown = CalendarDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, 1)
        render()
    }

    private fun select(day: CalendarDay) {
        selectedDate = day
        render()
        listener?.onDateSelected(this, day, true)
    }

    init {
        render()
    }
}

fun interface OnDateSelectedListener {
    fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean)
}

enum class CalendarMode { MONTHS }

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
