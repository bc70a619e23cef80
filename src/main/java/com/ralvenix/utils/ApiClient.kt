/*
 * Builds OkHttp calls for GET, POST, PUT and DELETE over one shared client. Every method starts
 * from request(), which sets the JSON Accept header and the app language, then returns an
 * unstarted Call for the caller to enqueue.
 */
package com.ralvenix.utils

import android.content.Context
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.concurrent.TimeUnit

/**
 * The app's HTTP calls. Each returns the OkHttp call, which the screen enqueues with its
 * [ApiCallback]; the saved token goes with every request as a Bearer header.
 */
object ApiClient {

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun get(context: Context, url: String): Call =
        client.newCall(request(context, url).get().build())

    fun post(context: Context, body: RequestBody, url: String): Call =
        client.newCall(request(context, url).post(body).build())

    fun put(context: Context, body: RequestBody, url: String): Call =
        client.newCall(request(context, url).put(body).build())

    fun delete(context: Context, url: String): Call =
        client.newCall(request(context, url).delete().build())

    private fun request(context: Context, url: String): Request.Builder {
        val builder = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("Accept-Language", AppUtils.getLanguage(context))
        val token = AppUtils.getToken(context)
        // The token is read on every request, so a login or sign-out takes effect on the next
        // call. With no token saved, the header is left out rather than sent empty.
        if (token.isNotEmpty()) builder.header("Authorization", "Bearer $token")
        return builder
    }
}
