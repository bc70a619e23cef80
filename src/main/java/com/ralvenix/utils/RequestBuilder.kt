/*
 * Makes the bodies and URL builders that ApiClient's calls take: JSON with a UTF-8 media type,
 * URL-encoded forms, and multipart forms. The payment-settings update is also sent from here,
 * rather than by its screen.
 */
package com.ralvenix.utils

import android.app.Activity
import android.content.Context
import com.google.gson.Gson
import com.ralvenix.BaseActivity
import com.ralvenix.objects.Res
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Request bodies for [ApiClient]. */
object RequestBuilder {

    /**
     * Parsed once; every JSON body built here carries this media type as its Content-Type.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** A URL to add query parameters to (`addQueryParameter`), then `toString()`. */
    fun buildUrl(context: Context, url: String): HttpUrl.Builder = url.toHttpUrl().newBuilder()

    /** A JSON body. */
    fun build(context: Context, json: JSONObject): RequestBody = json.toString().toRequestBody(JSON)

    /** A form body (`add(name, value)`, then `build()`). */
    fun formBuilder(context: Context): okhttp3.FormBody.Builder = okhttp3.FormBody.Builder()

    /** A multipart form body: `addFormDataPart(name, value)`, then `build()`. */
    fun multipartBuilder(context: Context): MultipartBody.Builder = MultipartBody.Builder().setType(MultipartBody.FORM)

    // The payment settings are sent from here, not by the screen
    /** Saves the payment settings (`payPalEmail`): the server's message is shown, then the progress hidden. */
    fun updatePaymentSettings(activity: Activity, json: JSONObject) {
        // The JSON is posted to the payment-settings route.
        ApiClient.post(activity, build(activity, json), ApiEndpoints.paymentSettings())
            .enqueue(object : ApiCallback(activity) {
                override fun onSuccess(response: String) {
                    // The answer is read as Res and its message toasted; a null or empty message
                    // shows nothing.
                    AppUtils.showToast(activity, Gson().fromJson(response, Res::class.java).message)
                }

                // The progress indicator is hidden only when the activity is a BaseActivity; other
                // activities are left as they are.
                override fun onComplete() {
                    (activity as? BaseActivity<*>)?.hideProgress()
                }
            })
    }
}
