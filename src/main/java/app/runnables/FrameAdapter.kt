/*
 * Shows a list of ready-made views in a RecyclerView. Each position gets a full-size FrameLayout,
 * and on bind the item's view is moved into that frame.
 */
package app.runnables

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

class FrameAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val items = ArrayList<Any>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as SimpleViewHolder
        val container = itemHolder.itemView as FrameLayout
        val child = items[position] as View
        // The holder is marked non-recyclable because its frame contains the specific view for
        // this position.
        itemHolder.setIsRecyclable(false)
        if (container.childCount > 0) {
            // Clearing the frame first ensures it shows only the view for this position.
            container.removeAllViews()
        }
        // A view can have only one parent, so it is detached from its old frame first. The cast
        // assumes that parent is a FrameLayout.
        if (child.parent != null) {
            (child.parent as FrameLayout).removeView(child)
        }
        container.addView(child)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val frame = FrameLayout(parent.context)
        frame.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Turning off saving keeps the frame out of saved instance state.
        frame.isSaveEnabled = false
        return SimpleViewHolder(frame)
    }

    override fun getItemCount(): Int = items.size
}
