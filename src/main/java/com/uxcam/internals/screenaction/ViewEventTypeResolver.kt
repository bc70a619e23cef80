/*
 * Classifies a view into a numeric event type and, for some kinds, a display name, both written
 * into a UXCamView. The view is tested against a fixed chain of widget classes, and the first
 * match wins. Containers are named by applyChildTextName, which searches their children for text.
 */
package com.uxcam.internals.screenaction

import android.graphics.Rect
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker

import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.models.UXCamView
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenaction.views.properties.GetViewNameAndEventType

class ViewEventTypeResolver : GetViewNameAndEventType {

    override fun setViewNameAndEventToUXCamView(view: View, uxCamView: UXCamView) {
        Util.isClass("com.google.android.material.floatingactionbutton.FloatingActionButton")
        Util.isClass("com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton")
        // A class whose name contains ActionMenuItemView counts as a button, so it gets type 1
        // before the TextView branch can claim it.
        val isButtonClass = (view is Button ||
                view is ImageButton || view.javaClass.name.contains("ActionMenuItemView"))
        // CompoundButton extends Button, so it is excluded here and gets type 3 in its own branch.
        // ImageButton and ActionMenuItemView get type 1 but keep their existing viewName.
        if (isButtonClass && view !is CompoundButton) {
            if (view is Button)
                uxCamView.viewName = view.text.toString()
            uxCamView.eventType = 1
            return
        } else if (view is EditText) {
            val hint = view.hint?.toString() ?: ""
            uxCamView.viewName = hint
            uxCamView.eventType = 2
            return
        } else if (view is CompoundButton) {
            val name = view.text.toString()
            uxCamView.viewName = name
            uxCamView.eventType = 3
            return
        } else if (view is SeekBar) {
            uxCamView.eventType = 4
            return
        } else if (view is ImageView) {
            uxCamView.eventType = 12
            return
        } else if (view is DatePicker) {
            uxCamView.eventType = 10
            return
        } else if (view is TimePicker) {
            uxCamView.eventType = 11
            return
        } else if (view is Menu || view is MenuItem) {
            uxCamView.eventType = 13
            return
        } else if (view is ViewGroup) {
            val leafViews = mutableListOf<UXCamView>()
            collectLeafViews(view, leafViews)
            applyChildTextName(view, uxCamView)
            // A scrollable container gets type 6 and any other container gets type 5; in both
            // cases applyChildTextName has already run.
            if (UXCamView(view, Rect()).isScrollable()) {
                uxCamView.eventType = 6
                return
            }
            uxCamView.eventType = 5
            return
        } else if (view is TextView) {
            val text = view.text.toString()
            uxCamView.viewName = text
            uxCamView.eventType = 7
            return
        } else {
            uxCamView.eventType = -1
        }
    }

    companion object {
        private const val startDepth = 0


        // Names the view after the first text child found within three levels, stopping at an occluded child.
        internal fun applyChildTextName(
            view: ViewGroup,
            uxCamView: UXCamView,
            rootNodeDepth: Int = startDepth
        ) {
            val childCount = view.childCount
            // Depth 0 is the view passed in, so children up to three levels down are searched, and
            // a call at depth 3 returns at once.
            if (rootNodeDepth == 3) return
            for (i in 0 until childCount) {
                val child = view.getChildAt(i)
                // Requires an occludedViewChecker in ScreenActionModule; a null checker or a null
                // child throws. An occluded child ends only this level's loop, so the parent call
                // goes on with its next sibling.
                var check =
                    ScreenActionModule.getInstance().occludedViewChecker?.check(child!!)!!
                if (check)
                    return
                // A name that is already set is never overwritten. Example: root, then
                // LinearLayout, then TextView "Pay" gives viewName "Pay" from the depth-1 call.
                if (child is TextView && uxCamView.viewName.isEmpty()) {
                    uxCamView.viewName = child.text.toString()
                    return
                }
                if (child is ViewGroup)
                    applyChildTextName(child, uxCamView, rootNodeDepth + 1)
            }
        }

        internal fun collectLeafViews(
            view: ViewGroup, leafViews: MutableList<UXCamView>
        ) {
            val childCount = view.childCount

            for (i in 0 until childCount) {
                val child = view.getChildAt(i)

                if (child is ViewGroup) {
                    // Recursion has no depth limit; every non-ViewGroup descendant is added in
                    // depth-first order, each wrapped with an empty Rect.
                    collectLeafViews(child, leafViews)
                } else {
                    leafViews.add(UXCamView(child, Rect()))
                }
            }
        }
    }
}
