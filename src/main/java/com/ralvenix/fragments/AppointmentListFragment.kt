/*
 * Each tab is built by newInstance with its status in the type argument and loads pages of
 * appointments into an AppointmentAdapter. load(true) clears the adapter and starts again at page
 * 1; load(false) appends the next page. The scroll listener asks for more only when the list
 * cannot scroll further down, no request is running and the last page has not arrived. setFilter
 * stores the filter and reloads only once the view exists; before that, the first load in
 * onCreateView uses the stored filter.
 */
package com.ralvenix.fragments

import adapters.AppointmentAdapter
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralvenix.AppointmentDetailActivity
import com.ralvenix.AppointmentsActivity
import com.ralvenix.R
import com.ralvenix.databinding.FragmentAppointmentListBinding
import com.ralvenix.objects.AppointmentRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder

/** One tab of the appointments: those of one status ("all" for every one), on the filter's date if set, page by page. */
class AppointmentListFragment : Fragment() {

    /**
     * Stays a default FilterRes until setFilter replaces it.
     */
    private var current = AppointmentsActivity.FilterRes()
    val filter: AppointmentsActivity.FilterRes get() = current
    private lateinit var binding: FragmentAppointmentListBinding
    private lateinit var adapter: AppointmentAdapter
    /**
     * 0 means nothing is loaded yet. load adds one before building the URL, so the first request
     * asks for page 1.
     */
    private var page = 0
    /**
     * Set when a request starts and cleared in onComplete, so scrolling cannot start a second
     * request while one is running.
     */
    private var loading = false
    private var endReached = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAppointmentListBinding.inflate(inflater, container, false)
        binding.includePlaceholder.tvPlaceholder.text = getString(R.string.no_appointments)
        adapter = AppointmentAdapter(requireContext())
        adapter.setOnItemClickListener { position ->
            val intent = Intent(requireContext(), AppointmentDetailActivity::class.java)
            intent.putExtra("appointmentId", adapter.getItem(position).id)
            AppUtils.launchActivity(requireActivity(), intent)
        }
        binding.rvAppointments.adapter = adapter
        binding.rvAppointments.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!recyclerView.canScrollVertically(1) && !loading && !endReached) load(false)
            }
        })
        load(true)
        return binding.root
    }

    /** Shows the appointments for [filter], from the first page. */
    fun setFilter(filter: AppointmentsActivity.FilterRes) {
        current = filter
        // Before onCreateView has run, only the filter is stored, because load needs the binding
        // and the adapter.
        if (::binding.isInitialized) load(true)
    }

    private fun load(firstPage: Boolean) {
        loading = true
        // A first-page load resets the page count and the end flag and empties the list before the
        // request goes out.
        if (firstPage) {
            page = 0
            endReached = false
            adapter.clear()
        }
        page++
        val url = RequestBuilder.buildUrl(requireContext(), ApiEndpoints.appointments())
            .addQueryParameter("type", requireArguments().getString("type"))
            .addQueryParameter("date", filter.selectedDate)
            .addQueryParameter("page", page.toString())
        binding.progressView.visibility = View.VISIBLE
        ApiClient.get(requireContext(), url.toString()).enqueue(ListCallback())
    }

    /**
     * As an inner class, it updates this fragment's adapter and flags. It is built when load runs,
     * and requireActivity then requires the fragment to be attached.
     */
    inner class ListCallback : ApiCallback(requireActivity()) {
        override fun onSuccess(response: String) {
            val res = Gson().fromJson(response, AppointmentRes::class.java)
            adapter.addItems(res.appointments.data)
            // For example, currentPage 3 with lastPage 3 sets endReached, and scrolling then asks
            // for no more pages.
            endReached = res.appointments.currentPage >= res.appointments.lastPage
            // Checked after the page is added, so the placeholder shows only when the tab has no
            // appointments at all.
            binding.includePlaceholder.llPlaceHolder.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        }

        override fun onComplete() {
            loading = false
            binding.progressView.visibility = View.GONE
        }
    }

    companion object {
        /**
         * The type goes into the arguments, not a field, so the fragment keeps it when it is
         * recreated.
         */
        fun newInstance(type: String) = AppointmentListFragment().apply {
            arguments = Bundle().apply { putString("type", type) }
        }
    }
}
