package com.ralvenix.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide

/** Screen, toast and preference helpers. Every preference lives in the one file of [prefs]. */
object AppUtils2 {

    private const val PREFS_NAME = "ralvenix"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun launchActivity(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
    }

    fun closeActivity(activity: Activity) {
        activity.finish()
    }

    fun showToast(context: Context, message: String?) {
        if (!message.isNullOrEmpty()) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /** Whether the two fields hold the same text. */
    fun matches(first: EditText, second: EditText): Boolean =
        first.text.toString() == second.text.toString()

    fun getPreference(context: Context, key: String, default: String = ""): String =
        prefs(context).getString(key, null) ?: default

    fun getBooleanPreference(context: Context, key: String, default: Boolean): Boolean =
        prefs(context).getBoolean(key, default)

    fun getIntPreference(context: Context, key: String, default: Int): Int =
        prefs(context).getInt(key, default)

    fun getLongPreference(context: Context, key: String, default: Long): Long =
        prefs(context).getLong(key, default)

    fun removePreference(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }

    fun savePreference(context: Context, key: String, value: Any) {
        val editor = prefs(context).edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    // lessons and media
    fun loadImage(imageView: ImageView, url: String?, placeholder: Int = 0) {
        Glide.with(imageView).load(url).placeholder(placeholder).into(imageView)
    }
}
