/*
 * Shows one appointment, fetched by the id in the launching intent, and lets the user join,
 * reschedule or rate it depending on its status. loadAppointment starts a GET request,
 * AppointmentCallback parses the reply and passes it to showAppointment, and that method fills the
 * views and, for a pending appointment, starts a countdown. The countdown enables the join button
 * once five minutes or less remain. For a completed appointment, the rating dialog posts a score
 * through rateAppointment, and RatingCallback hides the rate button afterwards. The single timer
 * field is cancelled before each replacement and again in onDestroy.
 */
package com.ralvenix

import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import com.ralvenix.databinding.ActivityAppointmentDetailBinding
import com.ralvenix.databinding.ActivityGivenTrialBinding
import android.app.Activity
import android.content.Intent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.ralvenix.objects.AppointmentRes
import com.ralvenix.objects.Res
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import org.json.JSONObject

class AppointmentDetailActivity : BaseActivity<ActivityAppointmentDetailBinding>() {
    override val bindingInflater: (inflater: LayoutInflater) -> ActivityAppointmentDetailBinding =
        ActivityAppointmentDetailBinding::inflate

    /**
     * Read from the "appointmentId" extra, and 0 when the extra is absent; the detail, rating and
     * reschedule requests all use it.
     */
    private var appointmentId = 0
    /**
     * Stays null until the first successful load, so a tap before then finds no join link and
     * reschedules with teacherId 0.
     */
    private var appointment: AppointmentRes.Appointments.Data? = null
    /**
     * Holds at most one countdown; showAppointment cancels the old one before starting a new one.
     */
    private var timer: CountDownTimer? = null

    override fun onInit() {
        setupToolbar()
        setToolbarTitle(getString(R.string.appointment_detail_title))
        appointmentId = intent.getIntExtra("appointmentId", 0)
        // Stays disabled until the countdown reaches the five-minute window or finishes.
        binding.joinButton.isEnabled = false
        binding.joinButton.setOnClickListener {
            // Does nothing if any link in the chain down to joinUrl is null.
            appointment?.appointmentDetails?.zoomData?.joinUrl?.let { AppUtils.openUrl(this, it) }
        }
        binding.btnReschedule.setOnClickListener {
            val intent = Intent(this, BookAppointmentActivity::class.java)
            intent.putExtra("teacherId", appointment?.teacherId ?: 0)
            intent.putExtra("appointmentId", appointmentId)
            AppUtils.launchActivity(this, intent)
        }
        binding.btnRate.setOnClickListener { showRatingDialog() }
        loadAppointment()
    }

    /** Opened again on top (after a reschedule): the appointment is loaded anew. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        appointmentId = intent.getIntExtra("appointmentId", 0)
        loadAppointment()
    }

    private fun loadAppointment() {
        showProgress()
        // The progress indicator is hidden in AppointmentCallback.onComplete.
        ApiClient.get(this, ApiEndpoints.appointmentDetail(appointmentId)).enqueue(AppointmentCallback(this))
    }

    /** The appointment: teacher, local date and time, status; the countdown to joining while it is pending. */
    private fun showAppointment(data: AppointmentRes.Appointments.Data) {
        appointment = data
        // The date and the start time are joined with a space, so the combined text must match the
        // full pattern.
        val start = AppUtils.parseServerDate(data.date + " " + data.from, "yyyy-MM-dd HH:mm:ss")
        binding.tvTeacherName.text = data.teacher?.firstName.orEmpty()
        binding.tvDateTime.text = AppUtils.formatDate(start.time, "EEE, dd MMM yyyy HH:mm")
        binding.tvStatus.text = data.status
        val pending = data.status == "pending"
        binding.llButtons.visibility = if (pending) View.VISIBLE else View.GONE
        binding.joinButton.visibility = if (pending) View.VISIBLE else View.GONE
        binding.btnRate.visibility = if (data.status == "completed") View.VISIBLE else View.GONE
        // Without this cancel, a reload would leave two timers writing to the same buttons.
        timer?.cancel()
        // The countdown length is the time left until the start; for example, a start 20 minutes
        // away gives 1 200 000 ms, checked every 10 s, and a start already passed gives a negative
        // length.
        if (pending) timer = AppointmentDetailCountdownTimer(start.time - System.currentTimeMillis(), this).start()
    }

    private fun rateAppointment(rating: Float) {
        showProgress()
        // Only the whole part of the rating is sent, so 3.5 stars becomes 3.
        val body = RequestBuilder.build(this, JSONObject().put("rating", rating.toInt()))
        ApiClient.post(this, body, ApiEndpoints.appointmentRating(appointmentId)).enqueue(RatingCallback(this))
    }

    inner class AppointmentCallback(activity: Activity) : ApiCallback(activity) {
        override fun onSuccess(response: String) {
            // The response body is parsed directly as the appointment data object.
            showAppointment(Gson().fromJson(response, AppointmentRes.Appointments.Data::class.java))
        }

        override fun onComplete() {
            hideProgress()
        }
    }

    inner class RatingCallback(activity: Activity) : ApiCallback(activity) {
        override fun onSuccess(response: String) {
            AppUtils.showToast(this@AppointmentDetailActivity, Gson().fromJson(response, Res::class.java).message)
            // Hidden after a successful rating so the same appointment is not rated again from
            // this screen.
            binding.btnRate.visibility = View.GONE
        }

        override fun onComplete() {
            hideProgress()
        }
    }

    override fun onDestroy() {
        // Stops further ticks from touching the views of a destroyed activity.
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Ticks every 10 000 ms, so the join window opens at most about ten seconds after the
     * five-minute mark.
     */
    class AppointmentDetailCountdownTimer(millisInFuture: Long,private val activity: AppointmentDetailActivity) :
        CountDownTimer(millisInFuture, 10000) {

        override fun onTick(millisUntilFinished: Long) {
            // The whole minutes left: 330000 ms gives 5, which enables joining.
            val minutes: Long = millisUntilFinished / 60000
            AppLogger.log("onTick",minutes.toString())
            if(minutes <= 5){
                activity.binding.joinButton.isEnabled = true
                // Once joining is open, the row of other action buttons is removed.
                activity.binding.llButtons.visibility = View.GONE
            }
        }

        // The start has come (or passed, when the countdown began below zero): joining is open.
        override fun onFinish() {
            activity.binding.joinButton.isEnabled = true
            activity.binding.llButtons.visibility = View.GONE
        }

    }

    private fun showRatingDialog(){
        var bindingAddTrial: ActivityGivenTrialBinding? = null
        val alertDialogBuilder = MaterialAlertDialogBuilder(this)

        val inflater: LayoutInflater = layoutInflater

        bindingAddTrial = ActivityGivenTrialBinding.inflate(inflater)

        alertDialogBuilder.setNegativeButton(getString(R.string.title_cancel)){dialog, which ->
            dialog.dismiss()
        }

        // Sends the bar's current rating; the dialog closes on its own after a button press.
        alertDialogBuilder.setPositiveButton(getString(R.string.title_next)){dialog, which->
            rateAppointment(bindingAddTrial.ratingBar.rating)

        }

        alertDialogBuilder.setView(bindingAddTrial.root)
        alertDialogBuilder.setCancelable(false)
        val dialog = alertDialogBuilder.create()
        dialog.setTitle(R.string.single_star_rating_title)
        dialog.setMessage(getString(R.string.single_star_rating_description))
        dialog.show();
        // The window is resized only after show().
        dialog.window?.setLayout(1000,700)
        bindingAddTrial.ratingBar.rating = 0f
        // The positive button is fetched only after show(), and it stays disabled until a non-zero
        // rating is chosen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        bindingAddTrial.ratingBar.onRatingBarChangeListener = AppointmentDetailRatingListener(dialog)
    }

    class AppointmentDetailRatingListener(private val dialog: AlertDialog) :
        RatingBar.OnRatingBarChangeListener {
        override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
            // Enables the button for any rating above zero and disables it again if the bar
            // returns to zero.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = ratingBar!!.rating != 0f
        }
    }
}
