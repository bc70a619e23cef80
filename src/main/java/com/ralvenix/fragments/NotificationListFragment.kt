/*
 * Loads one tab of notifications when its view is created, choosing the list by the integer type
 * from newInstance. Each item is shown as title, message and creation time in a plain ListView.
 */
package com.ralvenix.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.ralvenix.databinding.FragListBinding
import com.ralvenix.objects.NotificationRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.RequestBuilder

/** One tab of the notifications screen: type 0 the notifications, 1 the private messages. */
class NotificationListFragment : Fragment() {

    lateinit var binding: FragListBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val url = RequestBuilder.buildUrl(requireContext(), ApiEndpoints.notifications())
            .addQueryParameter("type", requireArguments().getInt(TYPE).toString())
        ApiClient.get(requireContext(), url.toString()).enqueue(object : ApiCallback(requireActivity()) {
            override fun onSuccess(response: String) {
                // Drops the answer when the view it was requested for is gone or replaced. The
                // fragment's view is null after onDestroyView and is a different object after the
                // view is recreated.
                if (view != this@NotificationListFragment.view) return
                val items = Gson().fromJson(response, NotificationRes::class.java).notifications
                binding.listView.adapter = ArrayAdapter(
                    view.context, android.R.layout.simple_list_item_1,
                    items.map { "${it.title}\n${it.message}\n${it.createdAt}" }
                )
                // The placeholder appears only when the list is empty.
                binding.tvPlaceHolder.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            }
        })
    }

    companion object {
        private const val TYPE = "type"

        /**
         * The type is kept in the arguments, so it survives the fragment being recreated.
         */
        fun newInstance(type: Int): NotificationListFragment =
            NotificationListFragment().apply { arguments = Bundle().apply { putInt(TYPE, type) } }
    }
}
