/*
 * Supplies the view plumbing shared by the fragments. BaseBindingFragment inflates a subclass's
 * binding in onCreateView and hands control to onSetup from onViewCreated, so subclasses should
 * touch binding only from onSetup onward. BindingListAdapter keeps its own copy of the items and
 * leaves row inflation and filling to two lambdas. loadHtmlContent wraps WebView's HTML loading.
 */
package com.ralvenix.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/**
 * A fragment that shows one view binding: [bindingInflater] makes it, [binding] holds it, and
 * [onSetup] runs once the view is in place.
 */
abstract class BaseBindingFragment<VB : ViewBinding> : Fragment() {

    abstract val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> VB

    lateinit var binding: VB
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = bindingInflater(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onSetup()
    }

    /** The fragment's own set-up, run once its binding is in place. */
    open fun onSetup() {}
}

/** A list whose rows are view bindings: [inflate] makes a row and [bind] fills it with its item. */
class BindingListAdapter<T, IB : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> IB,
    private val bind: (IB, T) -> Unit
) : RecyclerView.Adapter<BindingListAdapter.ViewHolder<IB>>() {
    private val items = ArrayList<T>()

    class ViewHolder<IB : ViewBinding>(val item: IB) : RecyclerView.ViewHolder(item.root)

    /** Shows [list] in place of the items shown. */
    fun setItems(list: List<T>) {
        // Copies the given list instead of keeping it, so later changes to the caller's list show
        // only after another setItems.
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder<IB>, position: Int) = bind(holder.item, items[position])

    override fun getItemCount() = items.size
}

/** Shows this HTML (a page's content, no base URL) in the web view. */
fun WebView.loadHtmlContent(html: String) {
    // The base and history URLs are null, and the string is read as UTF-8 HTML.
    loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
}
