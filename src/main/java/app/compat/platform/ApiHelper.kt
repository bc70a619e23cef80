/*
 * Thin wrappers that forward to platform APIs and return their results unchanged: the progress,
 * swipe edge and touch point of a predictive-back BackEvent, and an accessibility node's
 * data-sensitivity flag, container title and window bounds. It also sets a TextView's line height
 * with an explicit unit and exposes the scroll-in-direction accessibility action.
 */
package app.compat.platform

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView

object ApiHelper {

    fun getBackProgress(backEvent: android.window.BackEvent): Float {
        return backEvent.progress
    }

    fun getBackSwipeEdge(backEvent: android.window.BackEvent): Int {
        return backEvent.swipeEdge
    }

    fun getBackTouchX(backEvent: android.window.BackEvent): Float {
        return backEvent.touchX
    }

    fun getBackTouchY(backEvent: android.window.BackEvent): Float {
        return backEvent.touchY
    }

    fun isDataSensitive(
        accessibilityNodeInfo: android.view.accessibility.AccessibilityNodeInfo
    ): Boolean {
        return accessibilityNodeInfo.isAccessibilityDataSensitive
    }

    fun getContainerTitle(accessibilityNodeInfo: android.view.accessibility.AccessibilityNodeInfo): CharSequence? {
        return accessibilityNodeInfo.containerTitle
    }

    /**
     * Returns nothing; the bounds are written into the caller's Rect, so pass a reusable instance.
     */
    fun getBoundsInWindow(
        accessibilityNodeInfo: android.view.accessibility.AccessibilityNodeInfo,
        rect: Rect
    ) {
        accessibilityNodeInfo.getBoundsInWindow(rect)
    }

    /**
     * The type argument is a TypedValue complex unit that says how lineHeight is read.
     */
    fun setTextLineHeight(textView: TextView, type: Int, lineHeight: Float) = textView.setLineHeight(type, lineHeight)

    fun getScrollInDirectionAction(): AccessibilityNodeInfo.AccessibilityAction = AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_IN_DIRECTION
}
