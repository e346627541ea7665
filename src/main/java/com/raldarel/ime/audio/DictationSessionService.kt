/*
 * Keeps the process foregrounded with a quiet, ongoing microphone notification while dictation
 * runs. Callers use the companion's start and stop. Start asks the system to run this as a
 * foreground service. Both onCreate and onStartCommand then post the notification through
 * promoteToForeground. Stop ends the service, and onDestroy removes the notification. Every
 * failure is logged and swallowed, not thrown.
 */
package com.raldarel.ime.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Foreground service of type microphone.
 *
 * Shows a dedicated, quiet notification while dictation is active. Once dictation
 * finishes, the service is stopped, which removes the notification.
 */
class DictationSessionService : Service() {

    /**
     * Binding is refused, so the service is driven only through start and stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        promoteToForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command repeats the promotion because startForegroundService expects
        // startForeground soon after every start. Reusing NOTIF_ID replaces the earlier
        // notification instead of adding a second one.
        promoteToForeground()
        // If the system kills the service, it is not recreated.
        return START_NOT_STICKY
    }

    private fun promoteToForeground() {
        try {
            val notifyManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_ID,
                "RaldaRel Active Dictation",
                NotificationManager.IMPORTANCE_LOW // Quiet notification channel
            ).apply {
                description = "Shown only while RaldaRel is actively listening to the microphone"
                setSound(null, null)
                enableVibration(false)
            }
            // Creating a channel whose ID already exists does not make a duplicate, so repeating
            // this on each call is harmless.
            notifyManager.createNotificationChannel(channel)

            val notification = Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("RaldaRel Listening")
                .setContentText("Microphone active (offline on-device)")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setOngoing(true)
                .build()

            // On R and later the microphone service type is passed explicitly. Older releases use
            // the untyped overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Add Microphone foreground capability type
                startForeground(
                    NOTIF_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                )
            } else {
                startForeground(NOTIF_ID, notification)
            }
            Log.i(TAG, "DictationSessionService promoted to foreground (type=microphone)")
        } catch (t: Throwable) {
            Log.w(TAG, "promoteToForeground exception: ${t.message}")
        }
    }

    override fun onDestroy() {
        try {
            // Removes the notification together with the foreground state. Errors are ignored so
            // teardown still reaches super.onDestroy.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (t: Throwable) {}
        Log.i(TAG, "DictationSessionService stopped")
        super.onDestroy()
    }

    companion object {
        private const val TAG = "DictationSessionSvc"
        private const val CHANNEL_ID = "raldarel_mic_session"
        private const val NOTIF_ID = 1001

        fun start(context: Context) {
            try {
                val intent = Intent(context, DictationSessionService::class.java)
                // This obliges the service to call startForeground promptly, which onCreate does.
                context.startForegroundService(intent)
            } catch (t: Throwable) {
                Log.w(TAG, "Could not start DictationSessionService: ${t.message}")
            }
        }

        fun stop(context: Context) {
            try {
                val intent = Intent(context, DictationSessionService::class.java)
                context.stopService(intent)
            } catch (t: Throwable) {
                Log.w(TAG, "Could not stop DictationSessionService: ${t.message}")
            }
        }
    }
}
