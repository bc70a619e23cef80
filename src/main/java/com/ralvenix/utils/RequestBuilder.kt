package com.ralvenix.utils

import android.content.Context
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Request bodies for [ApiClient]. */
object RequestBuilder {

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** A URL to add query parameters to (`addQueryParameter`), then `toString()`. */
    fun buildUrl(context: Context, url: String): HttpUrl.Builder = url.toHttpUrl().newBuilder()

    /** A JSON body. */
    fun build(context: Context, json: JSONObject): RequestBody = json.toString().toRequestBody(JSON)

    /** A form body (`add(name, value)`, then `build()`). */
    fun formBuilder(context: Context): okhttp3.FormBody.Builder = okhttp3.FormBody.Builder()

    /** A multipart form body (`addFormDataPart`, then `build()`). */
    fun multipartBuilder(context: Context): okhttp3.MultipartBody.Builder =
        okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
}
