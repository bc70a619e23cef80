/*
 * Updates the pause dialog when a duration is picked: it sets the pause message and shows the
 * resume date as startDate plus position + 1 months.
 */
package com.ralvenix

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.ralvenix.utils.AppUtils
import java.util.Calendar
import java.util.Date

class DurationItemSelectedListener(
	private val pauseMessage: TextView,
	private val activity: MembershipActivity,
	private val startDate: Date,
	private val resumeDateText: TextView
) : AdapterView.OnItemSelectedListener {

	override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
		if (position == 0)
			pauseMessage.text = activity.getString(R.string.this_will_pause_membership_for_1_month)
		else
			pauseMessage.text = activity.getString(R.string.months)

		val calendar = Calendar.getInstance()
		calendar.timeInMillis = startDate.time
		// Position 0 means one month. Calendar clamps the day of the month, so 31 January with
		// position 0 resumes on 28 or 29 February.
		calendar.add(Calendar.MONTH, position + 1)
		resumeDateText.text = "${activity.getString(R.string.resume_date)} ${AppUtils.formatDate(calendar.timeInMillis, "dd MMM, yyyy")}"
	}

	override fun onNothingSelected(parent: AdapterView<*>?) {}
}
