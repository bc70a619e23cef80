/*
 * Base for paged lists. Subclasses create and fill item rows, while this class holds the items,
 * adds one extra row while loading is on, and routes each position to either an item row or the
 * loading row.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.databinding.ItemLoadingBinding

/** A list that grows page by page, with a loading row last while a page loads. */
abstract class LoadingListAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    protected val items = ArrayList<T>()
    private var loading = false

    class LoadingHolder(binding: ItemLoadingBinding) : RecyclerView.ViewHolder(binding.root)

    /** The holder of an item's row. */
    protected abstract fun createItemHolder(inflater: LayoutInflater, parent: ViewGroup): VH

    /** Fills an item's row. */
    protected abstract fun bindItem(holder: VH, item: T)

    fun addItems(list: List<T>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun setLoading(show: Boolean) {
        loading = show
        notifyDataSetChanged()
    }

    /**
     * With 10 items and loading on, the count is 11 and position 10 is the loading row.
     */
    override fun getItemCount() = items.size + if (loading) 1 else 0

    /**
     * Type 0 is an item row and type 1 the loading row; the only position past the items is the
     * loading row.
     */
    override fun getItemViewType(position: Int) = if (position < items.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) createItemHolder(inflater, parent)
        else LoadingHolder(ItemLoadingBinding.inflate(inflater, parent, false))
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because type-0 rows come only from createItemHolder; the loading row
        // needs no binding.
        if (position < items.size) bindItem(holder as VH, items[position])
    }
}
