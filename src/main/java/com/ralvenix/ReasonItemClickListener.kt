/*
 * Saves a survey answer when a listed reason is picked, then closes the activity's shared dialog.
 */
package com.ralvenix

import android.view.View
import android.widget.AdapterView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.ralvenix.utils.AppLogger

class ReasonItemClickListener(
	private val displayReasons: Array<String>,
	private val introView: MaterialAutoCompleteTextView,
	private val slugs: Array<String>,
	private val activity: MembershipActivity
) : AdapterView.OnItemClickListener {

	override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
		var selectedSlug = ""
		var selectedResponse = ""

		// Matches the field's text, not position, against displayReasons and takes the slug at
		// that index; the arrays must align, and no match sends empty strings.
		for (i in displayReasons.indices) {
			if (introView.text.toString() == displayReasons[i]) {
				AppLogger.log("slug", slugs[i])
				selectedSlug = slugs[i]
				selectedResponse = displayReasons[i]
				break
			}
		}
		activity.dialog.dismiss()
		activity.saveSurveyAnswer(selectedSlug, selectedResponse)
	}
}
