// TEMPORARY (home helper): the screens and helpers the home screens reach that other helpers bring;
// each is deleted as its real one lands on main.
package com.ralvenix

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.ralvenix.objects.AppointmentDetailTempRes
import com.ralvenix.objects.SessionPreferencesRes
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.AppUtils2
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AIPracticeActivity : AppCompatActivity()
class AppointmentDetailActivity : AppCompatActivity()
class AppointmentsActivity : AppCompatActivity()
class AutoScheduleActivity : AppCompatActivity()
class CelebrationActivity : AppCompatActivity()
class InviteFriendActivity : AppCompatActivity()
class SearchActivity : AppCompatActivity()
class SessionReportActivity : AppCompatActivity()
class TeacherDetailActivity : AppCompatActivity()
class ProfileActivity : AppCompatActivity()
class SignupActivity : AppCompatActivity()

fun BaseActivity<*>.openVideo(context: Context, url: String) = AppUtils.openUrl(context, url)
fun BaseActivity<*>.showSessionPreferencesDialog(hasSubscription: Boolean, isReschedule: Boolean, appointment: AppointmentDetailTempRes) =
    openAppointmentDetail(hasSubscription, isReschedule, appointment)
fun BaseActivity<*>.showSavedPreferencesDialog(
    hasSubscription: Boolean, isReschedule: Boolean, appointment: AppointmentDetailTempRes, preferences: SessionPreferencesRes
) = openAppointmentDetail(hasSubscription, isReschedule, appointment)
fun BaseActivity<*>.openAppointmentDetail(hasSubscription: Boolean, isReschedule: Boolean, appointment: AppointmentDetailTempRes) {
    AppUtils2.launchActivity(this, Intent(this, AppointmentDetailActivity::class.java).putExtra("appointmentId", appointment.appointmentId))
    AppUtils2.closeActivity(this)
}
fun BaseActivity<*>.handleRedirect() {
    AppUtils2.removePreference(this, "token")
    AppUtils2.closeActivity(this)
}
fun AppUtils.formatRating(rating: String?): String? = rating?.toFloatOrNull()?.let { String.format(Locale.ENGLISH, "%.1f", it) }
fun AppUtils.getDatesBetween(start: Date, end: Date): List<Date> {
    val dates = ArrayList<Date>()
    val cal = java.util.Calendar.getInstance()
    cal.time = start
    while (cal.time.before(end)) {
        dates.add(cal.time)
        cal.add(java.util.Calendar.DAY_OF_MONTH, 1)
    }
    return dates
}
fun AppUtils.dayKey(date: Date): String = formatDate(date.time, "yyyy-MM-dd")
fun AppUtils.getSessionPreferences(context: Context): SessionPreferencesRes? = try {
    AppUtils2.prefs(context).getString("session_preferences", null)?.let { Gson().fromJson(it, SessionPreferencesRes::class.java) }
} catch (e: Exception) {
    null
}
fun ApiEndpoints.teacherDetail(teacherId: Int) = baseUrl() + "api/teachers/$teacherId"
fun ApiEndpoints.upcomingAppointments() = baseUrl() + "api/appointments/upcoming"
fun AppUtils.getUserId(context: Context): String = AppUtils2.getIntPreference(context, "userId", 0).toString()
fun AppUtils.hasActivePackage(context: Context): Boolean = getSavedUser(context)?.isActiveSubscription == true
fun AppUtils.getTimeZone(): String = TimeZone.getDefault().id
fun AppUtils.convertDateFormat(date: String, from: String, to: String): String = formatDate(parseDate(date, from).time, to)
fun AppUtils.convertServerDate(date: String, from: String, to: String): String =
    formatDate(tempFormat(from, TimeZone.getTimeZone("UTC")).parse(date)!!.time, to)
fun AppUtils2.loadImage(imageView: ImageView, url: String?) { Glide.with(imageView).load(url).into(imageView) }
fun ApiEndpoints.teachers() = baseUrl() + "api/teachers"
fun ApiEndpoints.teacherReviews(teacherId: Int) = baseUrl() + "api/teachers/$teacherId/reviews"
fun AppUtils.getLevel(score: Int): Int = if (score <= 200) 1 else minOf((score - 1) / 100, 9)
fun AppUtils.getLevelMinScore(score: Int): Int = getLevel(score).let { if (it == 1) 0 else it * 100 + 1 }
fun AppUtils.getLevelMaxScore(score: Int): Int = getLevel(score).let { if (it == 1) 200 else it * 100 + 100 }
fun AppUtils.getLevelDescription(context: Context, score: Int): String? =
    context.resources.getStringArray(R.array.level_names).getOrNull(getLevel(score) - 1)
fun AppUtils.getNextLevelDescription(context: Context, score: Int): CharSequence {
    val names = context.resources.getStringArray(R.array.level_names)
    return names[minOf(getLevel(score), names.size - 1)]
}
private fun tempFormat(pattern: String, zone: TimeZone) = SimpleDateFormat(pattern, Locale.ENGLISH).apply { timeZone = zone }
