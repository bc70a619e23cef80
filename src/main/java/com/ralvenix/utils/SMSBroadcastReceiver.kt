/*
 * Receives the SMS Retriever broadcast and passes either the one-time code or the timeout to the
 * listener a screen has set. When no listener is set, both are dropped.
 */
package com.ralvenix.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/** The SMS Retriever's broadcast: the code (the first run of 6 digits) of the message, or its timeout. */
class SMSBroadcastReceiver : BroadcastReceiver() {

    interface OtpListener {
        fun onOtpReceived(otp: String)
        fun onSmsTimeout()
    }

    private var otpListener: OtpListener? = null

    fun setOtpListener(listener: OtpListener) {
        otpListener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
        when (status.statusCode) {
            CommonStatusCodes.SUCCESS -> {
                val message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE).orEmpty()
                // The first six digits in a row are taken: "Your code 4821937" gives "482193". A
                // message with no such run still reports, but with an empty code.
                otpListener?.onOtpReceived(Regex("\\d{6}").find(message)?.value.orEmpty())
            }
            CommonStatusCodes.TIMEOUT -> otpListener?.onSmsTimeout()
        }
    }
}
