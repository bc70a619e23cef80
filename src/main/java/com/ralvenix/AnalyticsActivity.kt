/*
 * Fetches the user's analytics and shows last month's communication score together with a bar
 * chart of per-month scores. onInit sets up the toolbar, reads an optional appointment JSON extra,
 * hides the content and starts the request. On success the response is parsed, the content is
 * revealed, and applyAnalytics fills the score views and the chart. Each bar's x value is its
 * index in the months list, and the x-axis formatter set in configureChart uses that index to look
 * the month back up. On error, a dialog that cannot be dismissed any other way closes the screen
 * when OK is pressed.
 */
package com.ralvenix

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.google.gson.Gson
import com.ralvenix.databinding.ActivityAnalyticsBinding
import com.ralvenix.objects.AnalyticsRes
import com.ralvenix.objects.AppointmentDetailRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import java.util.ArrayList

class AnalyticsActivity : BaseActivity<ActivityAnalyticsBinding>() {

    //Global Variables
    lateinit var appointmentDetail: AppointmentDetailRes
    override val bindingInflater: (LayoutInflater) -> ActivityAnalyticsBinding =
        ActivityAnalyticsBinding::inflate

    override fun onInit() {
        setupToolbar(11)
        readAppointmentExtra()
        setupLayout()
    }

    //setup Layout
    private fun setupLayout() {
        // Content stays hidden until a non-empty response is parsed.
        binding.llFullScreen.visibility = View.GONE
        setToolbarTitle(getString(R.string.analytics))
        loadAnalytics()
    }

    private fun readAppointmentExtra() {
        try {
            // If the extra is absent or fails to parse, appointmentDetail stays uninitialized; the
            // exception is only printed.
            if (intent.extras != null) {
                if (intent.extras!!.containsKey("data")) {
                    appointmentDetail = Gson().fromJson(
                        intent.getStringExtra("data"),
                        AppointmentDetailRes::class.java
                    )
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    //Load Analytics
    private fun loadAnalytics() {
        try {
            // The matching hideProgress is in the callback's onComplete.
            showProgress()
            val request = RequestBuilder.buildUrl(currentActivity(), ApiEndpoints.analytics())
            // The request runs asynchronously; the result arrives later through
            // AnalyticsResponseCallback.
            ApiClient.get(currentActivity(), request.toString()).enqueue(
                AnalyticsResponseCallback(currentActivity())
            )
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    //Service Response callback
    inner class AnalyticsResponseCallback(context: Activity) :
        ApiCallback(context, false) {

        override fun onComplete() {
            hideProgress()
        }

        override fun onSuccess(response: String) {
            try {
                // An empty body leaves the content hidden and changes nothing.
                if (response.length > 0) {

                    val res = Gson().fromJson(response, AnalyticsRes::class.java)
                    binding.llFullScreen.visibility = View.VISIBLE

                    applyAnalytics(res)
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }

        override fun onError(response: String, statusCode: Int) {
            // Any error shows the dialog, and its OK button closes this activity.
            showErrorDialog(AppUtils.getErrorMessage(currentActivity(), response))
        }
    }

    fun showErrorDialog(message: String) {
        val builder = MaterialAlertDialogBuilder(currentActivity())
        builder.setMessage(message)
        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.ok)) { dialog, which ->
            dialog.dismiss()
            // Inside the lambda, this still refers to the activity, so the whole screen is closed.
            AppUtils.closeActivity(this)
        }
        val dialog = builder.create()
        // The dialog closes only through OK, so the screen always closes with it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun applyAnalytics(res: AnalyticsRes) {
        // Setup chart and axis
        configureChart(res)

        // Apply progress
        val score = res.lastMonth.totalScore.toInt()

        with(binding) {
            // Counts the displayed number up from 0 to score over 1500 ms.
            tvScore.setAnimationDuration(1500L).countAnimation(0, score)
            tvLevelDes.text = AppUtils.getLevelDescription(currentActivity(), score) ?: ""
            tvLevel.text =
                getString(R.string.your_communication).format(AppUtils.getLevel(score).toString())
            tvDescription.text = res.lastMonth.levelDescription ?: ""
            // Resetting to 0 first makes the animated setProgressCompat start from empty. Integer
            // division: a score of 734 gives progress 73.
            progressIndicator.setProgress(0)
            progressIndicator.setProgressCompat(score / 10, true)
        }

        val barEntryList = ArrayList<BarEntry>()

        // One bar per month
        res.months.forEachIndexed { index, data ->
            val score = data.totalScore.toInt().toFloat()
            // The x value is the month's index in months; the axis formatter uses it to look
            // the month back up.
            barEntryList.add(BarEntry((index).toFloat(), score))
        }

        // Setup or update chart data
        with(binding) {
            // On a later load, the existing first data set gets the new entries, and both data and
            // chart are told to recompute. Otherwise a new data set is built once.
            if (barChart.data != null && barChart.data.dataSetCount > 0) {
                val set = barChart.data?.getDataSetByIndex(0) as BarDataSet
                set.values = barEntryList
                barChart.data?.notifyDataChanged()
                barChart.notifyDataSetChanged()
            } else {
                val dataSet = BarDataSet(barEntryList, "Data Set").apply {
                    color = ContextCompat.getColor(currentActivity(), R.color.chart_bar)
                    setDrawValues(true)
                    valueTextSize = 10f
                    valueFormatter = object : ValueFormatter() {
                        // Each bar's label shows the level text for its score rather than the
                        // number; value.toInt truncates, so 7.9 counts as 7.
                        override fun getFormattedValue(value: Float): String {
                            return getString(R.string.your_communication).format(
                                AppUtils.getLevel(value.toInt()).toString()
                            )
                        }
                    }
                }
                val dataSets = arrayListOf<IBarDataSet>(dataSet)
                val barData = BarData(dataSets)
                barChart.data = barData
                // Pads the x range so the first and last bars are drawn whole.
                barChart.setFitBars(true)
            }
            barChart.invalidate()
        }
    }

    /**
     * Runs on every applyAnalytics, so the axis formatter always captures the latest response's
     * months list.
     */
    fun configureChart(data: AnalyticsRes) {
        // Chart settings
        with(binding.barChart) {
            // Remove description label
            description.isEnabled = false
            // Disable pinch zoom, bar shadow and grid background
            setMaxVisibleValueCount(60)
            setPinchZoom(false)
            setDrawBarShadow(false)
            setDrawGridBackground(false)

            // X-Axis configuration
            xAxis.apply {
                position = XAxis.XAxisPosition.BOTTOM
                setDrawGridLines(false)

                // Set custom formatter for X-axis labels to show the month
                valueFormatter = object : IndexAxisValueFormatter() {
                    // The axis value is truncated to an index into months; a value outside that
                    // list would throw here.
                    override fun getFormattedValue(value: Float): String {
                        // Month "0" is labelled as next month; value must be a valid index into
                        // months.
                        return if (data.months[value.toInt()].month == "0") {
                            // A month entry whose value is "0" is labelled with the next-month
                            // string instead of a month label.
                            getString(R.string.next_month)
                        } else {
                            val month = data.months.get(value.toInt())

                            getString(R.string.month_label).format((month.month))
                        }
                    }
                }
                // Granularity 1 keeps axis labels on whole indices; a label at 0.5 would otherwise
                // truncate to 0 and repeat month 0.
                granularity = 1f
                isGranularityEnabled = true
            }

            // Y-Axis configuration
            axisLeft.apply {
                setDrawGridLines(false)
            }

            axisRight.apply {
                // The right axis line and labels are hidden, so only the left axis shows the
                // scale.
                setDrawAxisLine(false)
                setDrawLabels(false)
            }

            axisLeft.apply {
                // Whole-number steps on the left axis as well, since scores are plotted as whole
                // numbers.
                granularity = 1f
                isGranularityEnabled = true
            }

            // Animate the chart
            animateY(1500)

            // Hide legend
            legend.isEnabled = false
        }
    }

}
