/*
 * Posts a fixed daily-word notification whenever the repeating alarm fires. Tapping the
 * notification opens the app's launch screen and dismisses it.
 */
package com.ralvenix.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.ralvenix.R

/** Posts the daily-word notification when the alarm of [AppUtils.scheduleDailyWordNotification] goes off. */
class DailyWordReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O onward. This call runs on every alarm,
        // and the system keeps a single channel for this id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.daily_words), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // This is null when the package has no launch activity; the notification is then posted
        // without a tap action.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(context.getString(R.string.daily_word_title))
            .setContentText(context.getString(R.string.daily_word_text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The fixed id makes each day's notification replace the previous one instead of piling
        // up.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL = "daily_words"
        private const val NOTIFICATION_ID = 1001
    }
}
