/*
 * Shows a celebration screen: it picks artwork by app language, fires one confetti burst from near
 * the screen center and wires the close button. Setup also sends a PUT to the gift invitation
 * endpoint with invitedGiftSessionEvent set to "0". The response is received but not used, and no
 * progress indicator is shown for the request.
 */
package com.ralvenix

import com.ralvenix.databinding.ActivityCelebrationBinding
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.LayoutInflater
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.emitter.Emitter
import nl.dionsegijn.konfetti.core.models.Shape
import nl.dionsegijn.konfetti.core.models.Size
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class CelebrationActivity : BaseActivity<ActivityCelebrationBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivityCelebrationBinding =
        ActivityCelebrationBinding::inflate

    private fun setupViews() {
        // The portrait lock is skipped only on API level 26; every other version gets it.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Localized artwork for Hebrew and Polish, default image otherwise
        if (AppUtils.getLanguage(currentActivity()) == "iw") {
            binding.imgCelebration.setImageResource(R.drawable.celebration_hebrew)
        } else if (AppUtils.getLanguage(currentActivity()) == "pl") {
            binding.imgCelebration.setImageResource(R.drawable.celebration_polish)
        } else {
            binding.imgCelebration.setImageResource(R.drawable.celebration_default)
        }
        val colors = listOf(0xfce18a, 0xff726d, 0xf4306d, 0xb48def)
        // Emits up to 1000 particles over 300 ms and then stops, so the burst plays once.
        val emitter = Emitter(300L, TimeUnit.MILLISECONDS).max(1000)
        // Relative position: horizontally centered and 40% down from the top of the view.
        val position = Position.Relative(0.5, 0.4)
        val sizes = listOf(Size.MEDIUM)
        val shapes = listOf(Shape.Square, Shape.Circle)
        // A spread of 360 sends particles in all directions. Each starts with a speed between 0
        // and 30, which damping 0.9 reduces as it flies.
        val partySystem = Party(
            spread = 360,
            speed = 0f,
            maxSpeed = 30f,
            damping = 0.9f,
            size = sizes,
            colors = colors,
            shapes = shapes,
            position = position,
            emitter = emitter
        )
        binding.confettiView.start(partySystem)
        binding.btnClose.setOnClickListener { AppUtils.closeActivity(this@CelebrationActivity) }
        // The report is sent during setup, without waiting for any user action.
        reportGiftInvitation()
    }

    fun reportGiftInvitation() {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("invitedGiftSessionEvent", "0")
            val requestBody = RequestBuilder.build(currentActivity(), jsonObject)
            val apiInterface = ApiClient.put(
                context = currentActivity(),
                body = requestBody,
                url = ApiEndpoints.giftInvitation()
            )

            // The callback ignores the result, so nothing is shown on success or on error.
            apiInterface.enqueue(ResponseCallback(currentActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onInit() {
        setupViews()
    }

    inner class ResponseCallback(context: Activity) : ApiCallback(context) {
        override fun onError(response: String, code: Int) {}
        override fun onComplete() {}
        override fun onSuccess(response: String) {
            try {
                response.length
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
