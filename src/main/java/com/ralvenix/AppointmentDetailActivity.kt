package com.ralvenix

import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import com.ralvenix.databinding.ActivityAppointmentDetailBinding
import com.ralvenix.databinding.ActivityGivenTrialBinding
import com.ralvenix.utils.AppLogger
import dialogs.AlertDialogBuilder

/**
 * Holds the join-button timer and the rating dialog, both working on this activity's binding.
 */
class AppointmentDetailActivity : BaseActivity<ActivityAppointmentDetailBinding>() {
    override val getBindingInflater: (inflater: LayoutInflater) -> ActivityAppointmentDetailBinding =
        ActivityAppointmentDetailBinding::inflate

    override fun initData() {
    }

    /**
     * Ticks every 10000 ms. Each tick may enable joining, and nothing here disables it again.
     */
    class AppointmentDetailCountdownTimer(millisInFuture: Long,private val activity: AppointmentDetailActivity) :
        CountDownTimer(millisInFuture, 10000) {

        override fun onTick(millisUntilFinished: Long) {
            // This is the whole minutes left, modulo 60. For example, 330000 ms gives 5 and
            // 3900000 ms gives 65 % 60 = 5, so both enable joining.
            val seconds: Long = millisUntilFinished / 60000 % 60
            AppLogger.log("onTick",seconds.toString())
            // Once the value reaches 5 or less, the join button is enabled and the button row is
            // hidden.
            if(seconds <= 5){
                activity.binding.joinButton.isEnabled = true
                activity.binding.llButtons.visibility = View.GONE
            }
        }

        override fun onFinish() {

        }

    }

    private fun showRatingDialog(){
        var bindingAddTrial: ActivityGivenTrialBinding? = null
        val alertDialogBuilder = AlertDialogBuilder(this)

        val inflater: LayoutInflater = layoutInflater

        bindingAddTrial = ActivityGivenTrialBinding.inflate(inflater)

        alertDialogBuilder.setNegativeButton(getString(StringIds.title_cancel)){dialog, which ->
            dialog.dismiss()
        }

        alertDialogBuilder.setPositiveButton(getString(StringIds.title_next)){dialog, which->

        }

        alertDialogBuilder.setView(bindingAddTrial.root)
        alertDialogBuilder.setCancelable(false)
        val dialog = alertDialogBuilder.create()
        dialog.setTitle(R.string.single_star_rating_title)
        dialog.setTitle(R.string.single_star_rating_description)
        dialog.show();
        // The window size is set after show(), once the dialog's window has been laid out. The
        // values are pixels.
        dialog.window?.setLayout(1000,700)
        bindingAddTrial.value = 0f
        bindingAddTrial.ratingBar.onRatingBarChangeListener = AppointmentDetailRatingListener(dialog)
    }

    /**
     * Enables the positive button only while a non-zero rating is set. It reads the bar's own
     * rating rather than the rating parameter.
     */
    class AppointmentDetailRatingListener(private val dialog: AlertDialog) :
        RatingBar.OnRatingBarChangeListener {
        override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
            // getButton returns a button only after the dialog is shown. This listener is attached
            // after show(), so the lookup is valid.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = ratingBar!!.rating != 0f
        }
    }
}
