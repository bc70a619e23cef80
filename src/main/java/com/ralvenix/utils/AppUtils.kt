/*
 * Gathers the app's shared helpers. Every stored value (token, saved user, language, feature
 * switches, session preferences) lives in one private SharedPreferences file reached through
 * prefs(). Most helpers read that file on each call instead of caching, so a save takes effect
 * immediately. The other groups turn scores into levels, convert dates between the server's UTC
 * and the device's zone, pick the currency, and schedule the daily-word alarm that
 * DailyWordReceiver answers.
 */
package com.ralvenix.utils

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Patterns
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.ralvenix.R
import com.ralvenix.objects.UserRes
import org.json.JSONObject
import com.ralvenix.objects.SessionPreferencesRes
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The app's helpers around the stored session, the language and the server's answers. */
object AppUtils {

    /** The app's language code (en, iw, es, pl), as chosen in the settings, else the device's. */
    fun getLanguage(context: Context): String =
        prefs(context).getString("language", null) ?: Locale.getDefault().language

    /**
     * An absent token reads as an empty string, which isUserLoggedIn and ApiClient both treat as
     * signed out.
     */
    fun getToken(context: Context): String = prefs(context).getString("token", null).orEmpty()

    fun isUserLoggedIn(context: Context): Boolean = getToken(context).isNotEmpty()

    /** The user saved at login ([UserRes] JSON under `user_response`), or null. */
    fun getSavedUser(context: Context): UserRes? {
        // The JSON is parsed afresh on every call. Text that Gson cannot read is treated like no
        // saved user, instead of failing the caller.
        val json = prefs(context).getString("user_response", null) ?: return null
        return try {
            Gson().fromJson(json, UserRes::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * True only for a saved user whose isPhoneVerified is exactly 1. No saved user, or a missing
     * inner user, gives false.
     */
    fun isUserVerified(context: Context): Boolean = getSavedUser(context)?.user?.isPhoneVerified == 1

    /**
     * Leading and trailing spaces are trimmed, so a field holding only spaces reads as empty.
     */
    fun textOf(editText: EditText): String = editText.text.toString().trim()

    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun openUrl(context: Context, url: String) {
        try {
            // A URL that no installed app can open is only logged, so the user sees nothing
            // happen.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            AppLogger.log("openUrl", "no app for $url")
        }
    }

    /** The support chat, at the link the server's settings gave. */
    fun openSupport(context: Context) {
        val link = prefs(context).getString("support_link", null)
        // The link comes from the server settings saved earlier. Until it is saved, or if it was
        // saved empty, the user gets the general error toast instead.
        if (link.isNullOrEmpty()) {
            showToast(context, context.getString(R.string.something_went_wrong))
        } else {
            openUrl(context, link)
        }
    }

    /** The `message` of a server's error body, else a general message. */
    fun getErrorMessage(context: Context, response: String): String = try {
        // Any body that is not a JSON object with a "message" field falls back to the general
        // message, so callers always get something to show.
        JSONObject(response).getString("message")
    } catch (e: Exception) {
        context.getString(R.string.something_went_wrong)
    }

    fun showError(context: Context, response: String) {
        showToast(context, getErrorMessage(context, response))
    }

    /** The dial code of the device's country, with its plus ("+972", "+48"...), as the profile keeps it. */
    fun getCountryCode(context: Context): String =
        "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(context.resources.configuration.locales[0].country)

    // Levels by score, the invite link, feature switches

    /** The level of a communication score (0–1000): 1 up to 200, then one level per 100 points. */
    fun getLevel(score: Int): Int = if (score <= 200) 1 else minOf((score - 1) / 100, 9)

    /**
     * These are the score bounds of the score's level. Level 1 spans 0–200, and each level n above
     * it spans n*100+1 to n*100+100. For example, 350 gives (349)/100 = 3, so level 3 spans
     * 301–400. Scores above 1000 stay at level 9, which spans 901–1000.
     */
    fun getLevelMinScore(score: Int): Int = getLevel(score).let { if (it == 1) 0 else it * 100 + 1 }

    fun getLevelMaxScore(score: Int): Int = getLevel(score).let { if (it == 1) 200 else it * 100 + 100 }

    /** The name of the score's level. */
    fun getLevelDescription(context: Context, score: Int): String? =
        context.resources.getStringArray(R.array.level_names).getOrNull(getLevel(score) - 1)

    /** The name of the level after the score's (the last level's own at the top). */
    fun getNextLevelDescription(context: Context, score: Int): CharSequence {
        val names = context.resources.getStringArray(R.array.level_names)
        // The current level number, used as a zero-based index, is the next level's position:
        // level 3 reads names[3], the fourth name.
        return names[minOf(getLevel(score), names.size - 1)]
    }

    /** The user's invite link, as the server gave it. */
    private fun inviteLink(context: Context): String? = getSavedUser(context)?.user?.userDetails?.referralLink

    /**
     * Sharing is offered only when the saved user carries a non-empty referral link. shareInvite
     * puts that same link into the share text.
     */
    fun canShareInvite(context: Context): Boolean = !inviteLink(context).isNullOrEmpty()

    fun shareInvite(context: Context) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_share_text, inviteLink(context)))
        context.startActivity(Intent.createChooser(send, context.getString(R.string.invite_friends)))
    }

    /** Whether the session report offers the learner's word list ("Click"); on unless switched off. */
    fun isClickEnabled(context: Context): Boolean = getBooleanPreference(context, "is_click_enabled", true)

    /** Whether the AI homework chat is offered after paid sessions; on unless switched off. */
    fun isAiChatEnabled(context: Context): Boolean = getBooleanPreference(context, "is_ai_chat_enabled", true)

    /** The video id of a YouTube link (watch?v=, youtu.be/, embed/ or shorts/), else the text itself. */
    fun extractVideoId(link: String): String {
        val uri = Uri.parse(link.trim())
        // The query parameter "v" is tried first, then the last path segment, then the trimmed
        // text itself. A watch link with v=abc gives "abc", and a short link ending in /abc also
        // gives "abc".
        return uri.getQueryParameter("v") ?: uri.lastPathSegment ?: link.trim()
    }

    // The package, ratings, sizes, dates and time zones
    fun hasActivePackage(context: Context): Boolean = getSavedUser(context)?.isActiveSubscription == true

    /** Offer the weekly auto-schedule: a subscriber who has none yet. */
    fun shouldShowUpgradePrompt(context: Context): Boolean =
        getSavedUser(context)?.let { it.isActiveSubscription && !it.hasAutoSchedule } == true

    /** A rating as shown, with one decimal ("4.5"); null when it is not a number. */
    fun formatRating(rating: String?): String? =
        rating?.toFloatOrNull()?.let { String.format(Locale.ENGLISH, "%.1f", it) }

    /**
     * Multiplies by the screen density without rounding: 16 dp at density 2.75 gives 44.0.
     */
    fun dpToPx(context: Context, dp: Int): Float = dp * context.resources.displayMetrics.density

    /** The device's time zone id, as the server's slot URLs take it. */
    fun getTimeZone(): String = TimeZone.getDefault().id

    /** [formatDate] in the server's time zone (UTC). */
    fun formatServerDate(millis: Long, pattern: String): String = format(pattern, UTC).format(Date(millis))

    /** A date the server wrote (UTC). */
    fun parseServerDate(date: String, pattern: String): Date = format(pattern, UTC).parse(date)!!

    /**
     * Parses and formats in the device's time zone, so only the layout changes. Dates written by
     * the server in UTC need convertServerDate instead.
     */
    fun convertDateFormat(date: String, from: String, to: String): String = formatDate(parseDate(date, from).time, to)

    /** A server (UTC) date re-written in the device's time zone. */
    fun convertServerDate(date: String, from: String, to: String): String = formatDate(parseServerDate(date, from).time, to)

    /** Each day from [start] (included) to [end] (excluded), at [start]'s time of day. */
    fun getDatesBetween(start: Date, end: Date): List<Date> {
        val dates = ArrayList<Date>()
        val cal = Calendar.getInstance()
        cal.time = start
        // Each added Date is a fresh object from Calendar.getTime, so later steps don't alter it.
        // Stepping by calendar day keeps the same local time across daylight-saving changes. A
        // start that is not before the end yields an empty list.
        while (cal.time.before(end)) {
            dates.add(cal.time)
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        return dates
    }

    /** The same value for two moments of one local day. */
    fun dayKey(date: Date): String = formatDate(date.time, "yyyy-MM-dd")

    /** The session preferences the preferences screen saved, or null. */
    fun getSessionPreferences(context: Context): SessionPreferencesRes? = try {
        // Stored as JSON text. A missing entry gives null, and so does text Gson cannot parse.
        prefs(context).getString("session_preferences", null)
            ?.let { Gson().fromJson(it, SessionPreferencesRes::class.java) }
    } catch (e: Exception) {
        null
    }

    /** Calendar.SUNDAY … SATURDAY for an English day name ("monday"). */
    fun dayOfWeekFromName(name: String): Int =
        listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")
            .indexOf(name.lowercase(Locale.ROOT)) + Calendar.SUNDAY

    /**
     * Uses activeNetworkInfo, whose deprecation warning is suppressed. The result is false when
     * there is no active network at all.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    private val UTC = TimeZone.getTimeZone("UTC")

    /**
     * Each call builds a new SimpleDateFormat, so no formatter instance is ever shared between
     * threads. English is always used for names in the pattern.
     */
    private fun format(pattern: String, zone: TimeZone) =
        SimpleDateFormat(pattern, Locale.ENGLISH).apply { timeZone = zone }

    /** The id saved at login (an Int under `userId`), as text. */
    fun getUserId(context: Context): String = getIntPreference(context, "userId", 0).toString()

    /** Signs out: the token, the saved user and what the login saved beside them. */
    fun clearSession(context: Context) {
        // Only these five keys are removed. The language, the feature switches and the session
        // preferences stay in the file for the next login.
        for (key in listOf("token", "user_response", "userId", "role", "loginType")) {
            removePreference(context, key)
        }
    }

    fun hideKeyboard(activity: android.app.Activity, view: android.view.View) {
        activity.getSystemService(android.view.inputmethod.InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun getDeviceId(context: Context): String =
        android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID).orEmpty()

    /** A student's account (the profile screen's student form). */
    fun isChildAccount(context: Context): Boolean =
        getSavedUser(context)?.user?.role.orEmpty().any { it.name == "student" }

    /** A name, and for a teacher a bio. */
    fun isProfileComplete(context: Context): Boolean {
        // A signed-out user counts as incomplete. Every user needs a first name, and only a user
        // holding a role named "teacher" also needs a bio in teacherOptions, so a student with a
        // first name is complete.
        val user = getSavedUser(context)?.user ?: return false
        val teacher = user.role.orEmpty().any { it.name == "teacher" }
        return !user.firstname.isNullOrEmpty() && (!teacher || !user.teacherOptions?.bio.isNullOrEmpty())
    }

    fun getMimeType(path: String): String =
        java.net.URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"

    fun hasPermissions(context: Context, permissions: Array<String>): Boolean = permissions.all {
        androidx.core.content.ContextCompat.checkSelfPermission(context, it) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    fun loadSupportIcon(context: Context, imageView: ImageView) {
        imageView.setImageResource(R.drawable.ic_support)
    }

    fun formatDate(time: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))

    /**
     * Parses with the US locale in the device's time zone. Text that doesn't fit the pattern makes
     * SimpleDateFormat throw ParseException.
     */
    fun parseDate(date: String, pattern: String): Date = SimpleDateFormat(pattern, Locale.US).parse(date)!!

    /** The symbol of the device's currency ("₪", "zł", "$" …), which picks the price shown. */
    fun getCurrencySymbol(context: Context): String = try {
        // Reads the device's default locale, not the app's language setting. A locale whose
        // country has no currency throws IllegalArgumentException and falls back to "$", so
        // getCurrencyCode then answers USD.
        Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault())
    } catch (e: IllegalArgumentException) {
        "$"
    }

    /** The ISO code of the price [getCurrencySymbol] picks: ILS, PLN, else USD. */
    fun getCurrencyCode(context: Context): String = when (getCurrencySymbol(context)) {
        "₪" -> "ILS"
        "zł" -> "PLN"
        else -> "USD"
    }

    /** A membership can be paused or canceled once its first month (from createdAt, yyyy-MM-dd) is over. */
    fun isCancelable(createdAt: String): Boolean {
        val calendar = Calendar.getInstance()
        calendar.time = parseDate(createdAt, "yyyy-MM-dd")
        // Adding one calendar month clamps to the last day of the target month when needed. A
        // membership created on the last day of a long month therefore becomes cancelable on the
        // last day of a shorter following month. The creation day itself is read as local
        // midnight.
        calendar.add(Calendar.MONTH, 1)
        return !calendar.time.after(Date())
    }

    // The daily-word notification, posted once a day by DailyWordReceiver
    fun scheduleDailyWordNotification(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm is inexact and repeating: it first goes off about a day after scheduling, then
        // roughly daily, and it wakes the device. Scheduling again with the same PendingIntent
        // replaces the earlier alarm rather than adding a second one.
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
            AlarmManager.INTERVAL_DAY, dailyWordIntent(context)
        )
    }

    fun cancelDailyWordNotification(context: Context) {
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(dailyWordIntent(context))
    }

    /**
     * scheduleDailyWordNotification and cancelDailyWordNotification both get their PendingIntent
     * here, with the same request code and target, so cancel matches the scheduled alarm.
     * FLAG_IMMUTABLE is needed on recent Android versions.
     */
    private fun dailyWordIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 0, Intent(context, DailyWordReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // Screen, toast and preference helpers. Every preference lives in the one file of prefs().
    private const val PREFS_NAME = "ralvenix"

    /**
     * MODE_PRIVATE keeps the file to this app. Every getter and setter here goes through it, so
     * all keys share one namespace.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun launchActivity(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
    }

    fun closeActivity(activity: Activity) {
        activity.finish()
    }

    fun showToast(context: Context, message: String?) {
        // Null or empty messages are dropped silently, so callers can pass a server message that
        // may be missing.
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
        // apply() writes to disk in the background. A read right afterwards still sees the change,
        // because the in-memory values update at once.
        prefs(context).edit().remove(key).apply()
    }

    fun savePreference(context: Context, key: String, value: Any) {
        val editor = prefs(context).edit()
        // Booleans, Ints and Longs keep their types, so the typed getters can read them back.
        // Anything else, such as a Float, is stored as its toString text and can only be read back
        // with getPreference.
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    fun loadImage(imageView: ImageView, url: String?, placeholder: Int = 0) {
        Glide.with(imageView).load(url).placeholder(placeholder).into(imageView)
    }
}
