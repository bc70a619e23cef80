package app.runnables

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.B_2
import androidx.recyclerview.widget.a0_2

import java.util.ArrayList

class FrameAdapter : B_2() {
    val items = ArrayList<Any>()

    override fun c(holder: a0_2, position: Int) {
        val itemHolder = holder as SimpleViewHolder
        val container = itemHolder.a as FrameLayout
        val child = items[position] as View
        itemHolder.n(false)
        if (container.childCount > 0) {
            container.removeAllViews()
        }
        // A view can have only one parent, so it is detached from its old frame before being added
        // here.
        if (child.parent != null) {
            (child.parent as FrameLayout).removeView(child)
        }
        container.addView(child)
    }

    override fun d(parent: ViewGroup): a0_2 {
        val frame = FrameLayout(parent.context)
        // -1 is MATCH_PARENT in both directions.
        frame.layoutParams = ViewGroup.LayoutParams(-1, -1)
        // The frame saves no view state of its own.
        frame.isSaveEnabled = false
        return SimpleViewHolder(frame)
    }

    override fun a(): Int = items.size
}
