package com.ralvenix.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.EditText
import android.widget.Toast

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
}
