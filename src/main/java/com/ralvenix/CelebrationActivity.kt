package com.ralvenix

import databinding.ActivityCelebrationBinding
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.LayoutInflater
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils2
import com.ralvenix.utils.RequestBuilder
import com.ralvenix.utils.closeActivity
import confetti.ConfettiParty
import confetti.Position
import emission.Emitter
import particles.Shape
import particles.Size
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class CelebrationActivity : BaseActivity<ActivityCelebrationBinding>() {

    private val bindingInflater: (LayoutInflater) -> ActivityCelebrationBinding =
        ActivityCelebrationBinding::inflate

    private fun setupViews() {
        // The screen is locked to portrait on every API level except 26. On 26 the orientation is
        // left unchanged.
        if (Build.VERSION.SDK_INT != 26) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Localized artwork for Hebrew and Polish, default image otherwise
        if (AppUtils2.language(activityContext()) == "iw") {
            binding().imgCelebration.setImageResource(DrawableRes.celebration_hebrew)
        } else if (AppUtils2.language(activityContext()) == "pl") {
            binding().imgCelebration.setImageResource(DrawableRes.celebration_polish)
        } else {
            binding().imgCelebration.setImageResource(DrawableRes.celebration_default)
        }
        val colors = listOf(0xfce18a, 0xff726d, 0xf4306d, 0xb48def)
        val emitter = Emitter(300L, TimeUnit.MILLISECONDS).limit(1000)
        val position = Position.Relative(0.5, 0.4)
        val sizes = listOf(Size.DEFAULT)
        val shapes = listOf(Shape.Square, Shape.Circle)
        val partySystem = ConfettiParty(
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
        binding().confettiView.start(partySystem)
        binding().btnClose.setOnClickListener { closeActivity(this@CelebrationActivity) }
        // This runs every time the views are set up. The request shows no progress, and its result
        // is not acted on.
        reportGiftInvitation()
    }

    fun reportGiftInvitation() {
        try {
            val jsonObject = JSONObject()
            // The value is put as the string "0", so the JSON carries "0" rather than the number
            // 0.
            jsonObject.put("invitedGiftSessionEvent", "0")
            val requestBody = RequestBuilder.build(activityContext(), jsonObject)
            val apiInterface = ApiClient.put(
                requestContext = activityContext(),
                requestBody = requestBody,
                url = ApiEndpoints.giftInvitation()
            )

            apiInterface.execute(ResponseCallback(activityContext()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun initViews() {
        setupViews()
    }

    override fun getBindingInflater(): (LayoutInflater) -> ActivityCelebrationBinding = bindingInflater

    inner class ResponseCallback(context: Activity) : ApiCallback(context) {
        override fun onResponse(response: String, statusCode: Int) {}
        /**
         * Nothing to hide here, because no progress is shown for this request.
         */
        override fun onFinished() {}
        override fun onSuccessResponse(response: String) {
            try {
                response.length
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
