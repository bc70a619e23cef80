/*
 * Turns each start command into a Message that is handled by a MessageQueue on an IO coroutine.
 * The task name comes from the "arg_which_service" extra, or else from the intent action. Commands
 * with neither are ignored. The Message carries the start id in arg1 and the extras in data.
 * Unless AppConfig.skipShutdownUpload is set, onDestroy tells the queue about shutdown from a
 * fresh scope.
 */
package com.uxcam.service

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Message

import androidx.core.os.bundleOf

import com.uxcam.datamodel.AppConfig
import com.uxcam.internals.SettingsProvider
import com.uxcam.internals.Settings
import com.uxcam.internals.MessageQueue

import java.util.ArrayList

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.f0_2
import kotlinx.coroutines.l0_2
import kotlinx.coroutines.launch
import kotlinx.coroutines.s_2

internal class UploadService : Service(), CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + (coroutineJob as l0_2)

    private val coroutineJob: s_2 = f0_2()

    private val messageQueue = MessageQueue()

    companion object {
        const val DEFAULT_ID = 0

        // Touches the shared settings instance when the class is loaded.
        init {
            Settings.lazyInstance
            SettingsProvider.getSettings()
            ArrayList(SettingsProvider.getSettings().items).toList()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        (coroutineJob as l0_2).a(null)
        if (AppConfig.skipShutdownUpload) {
            return
        }
        // Runs outside the service scope, whose job was cancelled above.
        CoroutineScope(Dispatchers.IO).launch {
            messageQueue.onServiceDestroyed(this@UploadService)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var serviceName = intent?.getStringExtra("arg_which_service")

        if (serviceName.isNullOrBlank()) {
            serviceName = intent?.action
        }

        if (!serviceName.isNullOrBlank()) {

            // A null intent never reaches this line, because serviceName would be null. An intent
            // without extras gets a bundle holding only the resolved name.
            val data: Bundle? = intent?.extras ?: bundleOf("arg_which_service" to serviceName)

            val message = Message().apply {
                this.arg1 = startId
                this.data = data
            }
            launch {
                messageQueue.handleMessage(this@UploadService, message)
            }

        }

        // The system will not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        stopSelf()
    }
}
