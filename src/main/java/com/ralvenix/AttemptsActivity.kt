/*
 * Lists the recorded answers to one material's reading comprehension. The material arrives as a
 * Gson-serialized ArticleDetailRes in the "data" extra. onInit sets up the toolbar, reads the
 * extras, and then builds the list, hiding the footer's invite and support rows. It fetches
 * attempts by data.response.id and pairs the material's questions with the returned answers in
 * AttemptsAdapter. After each response it shows the "not attempted yet" placeholder whenever the
 * list is empty.
 */
package com.ralvenix

import adapters.AttemptsAdapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View

import com.google.gson.Gson
import com.ralvenix.databinding.ActivityListBinding
import com.ralvenix.objects.ArticleDetailRes
import com.ralvenix.objects.AttemptRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.RequestBuilder

class AttemptsActivity : BaseActivity<ActivityListBinding>() {
    override final val bindingInflater: (LayoutInflater) -> ActivityListBinding = ActivityListBinding::inflate
    private var materialType = ""
    /**
     * If the "data" extra is absent, this stays uninitialized, and the access in loadAttempts
     * throws into its catch.
     */
    lateinit var data: ArticleDetailRes
    lateinit var mAdapter: AttemptsAdapter

    override fun onInit() {
        setupToolbar()
        readIntentExtras()
        setupViews()
    }

    private fun setupViews() {
        val title = getString(R.string.viewAttempts)
        setToolbarTitle(title)

        footerBinding().llInvite.visibility = View.GONE
        footerBinding().llSupport.visibility = View.GONE

        binding.layoutPlaceholder.tvNoData.text = getString(R.string.notAttemptedYet)
        mAdapter = AttemptsAdapter(currentActivity())
        binding.recyclerView.adapter = mAdapter

        loadAttempts()
    }

    private fun readIntentExtras() {
        try {
            if (intent.extras != null) {
                if (intent.extras!!.containsKey("data")) {
                    data = Gson().fromJson(
                            intent.getStringExtra("data"),
                            ArticleDetailRes::class.java
                    )
                }
                if (intent.extras!!.containsKey("material_type")) {
                    materialType = intent.getStringExtra("material_type")!!
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** API Calls */
    private fun loadAttempts() {
        try {
            showProgress()

            val paramBuilder = RequestBuilder.buildUrl(
                    currentActivity(),
                     ApiEndpoints.attempts(data.response.id)
            )
            val request =
                    ApiClient.get(currentActivity(), paramBuilder.toString())
            request.enqueue(AttemptsCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
            // If the request never got enqueued, no callback will call onComplete, so the spinner
            // is hidden here.
            hideProgress()
        }
    }

    inner class AttemptsCallback(context: Activity) : ApiCallback(context) {
        override fun onComplete() {
            hideProgress()
        }

        override fun onError(response: String, code: Int) {

        }

        override fun onSuccess(response: String) {
            try {
                if (response.length > 0) {
                    val res =
                            Gson().fromJson(response, AttemptRes::class.java)
                    // The questions come from the detail passed in, and only the answers come from
                    // this response.
                    mAdapter.setData(
                            data.response.readingComprehension,
                             res.answers
                    )
                }

                // Runs for an empty body too, so an empty adapter still shows the placeholder.
                updatePlaceholder()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** API Calls End */

    fun updatePlaceholder() {
        // Shown only while the adapter holds no rows, and hidden as soon as any exist.
        binding.layoutPlaceholder.llPlaceHolder.visibility =
                if (mAdapter.itemCount == 0) View.VISIBLE else View.GONE
    }
}
