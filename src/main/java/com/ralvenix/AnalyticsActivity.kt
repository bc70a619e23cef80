package com.ralvenix

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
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
import com.ralvenix.utils.ActivityUtils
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
        selectMenuItem(11)
        // With no "data" extra, or JSON that fails to parse, appointmentDetail stays unassigned
        // and reading it throws.
        readAppointmentExtra()
        setupLayout()
    }

    //setup Layout
    private fun setupLayout() {
        // The content stays hidden until a non-empty response is shown by onSuccess.
        binding.llFullScreen.visibility = View.GONE
        setToolbarTitle(getString(StringIds.analytics))
        loadAnalytics()
    }

    private fun readAppointmentExtra() {
        try {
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
            showLoading()
            val request = RequestBuilder.buildUrl(activity, ApiEndpoints.analytics())
            ApiClient.request(activity, request.toString()).enqueue(
                AnalyticsResponseCallback(activity)
            )
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    //Service Response callback
    inner class AnalyticsResponseCallback(context: Activity) :
        ApiCallback(context, false) {

        override fun onFinish() {
            retry()
        }

        override fun onSuccess(response: String) {
            try {
                // An empty body is ignored and leaves the layout hidden with no error dialog.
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
            showErrorDialog(AppUtils.getErrorMessage(response))
        }
    }

    fun showErrorDialog(message: String) {
        val builder = P5.b_2(activity)
        builder.t(message)
        builder.q(false)
        builder.A(getString(StringIds.ok)) { dialog, which ->
            dialog.dismiss()
            ActivityUtils.onErrorDismissed(this)
        }
        val dialog = builder.create()
        // The dialog closes only through OK, so ActivityUtils.onErrorDismissed always runs on
        // close.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun applyAnalytics(res: AnalyticsRes) {
        // Setup chart and axis
        configureChart(res)

        // Apply progress
        val score = res.getLastMonth().getTotalScore().toInt()

        with(binding) {
            tvScore.k(1500L).j(0, score)
            // A null level description shows as empty text.
            tvLevelDes.text = AppUtils.getLevelDescription(activity, score) ?: ""
            tvLevel.text =
                getString(StringIds.your_communication).format(AppUtils.getLevel(score).toString())
            tvDescription.text = res.getLastMonth().getLevelDescription() ?: ""
            progressIndicator.setProgress(0)
            // Integer division: a score of 755 sets progress to 75.
            progressIndicator.o(score / 10, true)
        }

        val barEntryList = ArrayList<BarEntry>()

        // One bar per month
        res.getMonths().forEachIndexed { index, data ->
            val score = data.getTotalScore().toInt().toFloat()
            // The x value is the month's index in getMonths(); the axis formatter uses it to look
            // the month back up.
            barEntryList.add(BarEntry((index).toFloat(), score))
        }

        // Setup or update chart data
        with(binding) {
            // A second load reuses the existing data set and replaces only its values, so the
            // color and formatter set below stay.
            if (barChart.data != null && barChart.data.dataSetCount > 0) {
                // Index 0 is the only data set the else branch ever creates.
                val set = barChart.data?.getDataSetByIndex(0) as BarDataSet
                set.values = barEntryList
                barChart.data?.notifyDataChanged()
                barChart.notifyDataSetChanged()
            } else {
                val dataSet = BarDataSet(barEntryList, "Data Set").apply {
                    color = ContextCompat.getColor(activity, ColorIds.chart_bar)
                    setDrawValues(true)
                    valueTextSize = 10f
                    valueFormatter = object : ValueFormatter() {
                        override fun getFormattedValue(value: Float): String {
                            // Bar labels show the level for the score instead of the raw number.
                            return getString(StringIds.your_communication).format(
                                AppUtils.getLevel(value.toInt()).toString()
                            )
                        }
                    }
                }
                val dataSets = arrayListOf<IBarDataSet>(dataSet)
                val barData = BarData(dataSets)
                barChart.data = barData
                barChart.setFitBars(true)
            }
            barChart.invalidate()
        }
    }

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
                    override fun getFormattedValue(value: Float): String {
                        // Month "0" is labelled as next month; value must be a valid index into
                        // getMonths().
                        return if (data.getMonths()[value.toInt()].getMonth() == "0") {
                            getString(StringIds.next_month)
                        } else {
                            val month = data.getMonths().get(value.toInt())

                            getString(StringIds.month_label).format((month.getMonth()))
                        }
                    }
                }
                // A granularity of 1 keeps labels on whole indices, one per month bar.
                granularity = 1f
                isGranularityEnabled = true
            }

            // Y-Axis configuration
            axisLeft.apply {
                setDrawGridLines(false)
            }

            axisRight.apply {
                setDrawAxisLine(false)
                setDrawLabels(false)
            }

            axisLeft.apply {
                // Left-axis steps are at least 1 score unit apart.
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
