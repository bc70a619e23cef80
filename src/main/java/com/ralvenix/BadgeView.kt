/*
 * Is a text view with setters for its badge text, background and text colour and alignment.
 * setBadgeType aligns by gravity: START for 0 and END for any other value.
 */
package com.ralvenix

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/** The session-type badge of the home's next-session card; type 0 sits on the start edge (RTL), 1 on the end. */
class BadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    fun setBadgeType(type: Int) {
        gravity = if (type == 0) Gravity.START else Gravity.END
    }

    fun setBadgeBackground(color: Int) = setBackgroundColor(color)

    fun setBadgeTextColor(color: Int) = setTextColor(color)

    fun setBadgeText(text: String) {
        this.text = text
    }
}
