/*
 * Routes retain and remove taps on a slot row back to its adapter, marking that position with the
 * matching status string.
 */
package com.ralvenix

import adapters.RemoveSlotsAdapter
import com.ralvenix.utils.AppLogger

class RemoveSlotsListener(
	private val adapter: RemoveSlotsAdapter
) : RemoveSlotsAdapter.Listener {

	override fun onRetainClicked(position: Int) {
		AppLogger.log("onItemRetainClicked", "called")
		adapter.updateSlot(position, "retain")
	}

	override fun onRemoveClicked(position: Int) {
		AppLogger.log("onItemRemoveClicked", "called")
		adapter.updateSlot(position, "remove")
	}
}
