/*
 * Creates two notification channels and builds notifications for them. Each notification kind has
 * a stable id, so a later notify or cancel with that id replaces or removes the earlier one. On
 * Android O and later, the builder only names a channel and leaves sound, lights and importance to
 * it, so createChannels should run before anything is posted. Below O, createNotification applies
 * the high-importance behaviour itself when the high channel id is passed. Every notification uses
 * the same small icon and the launcher icon as its large icon.
 */
package com.sollaren.customappbuilder.utilities

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.att.workforcemanager.R

class NotificationMgr {
    companion object {
        /**
         * Once a channel exists on a device, code can't change its importance or sound, so
         * different settings need a different id.
         */
        const val HIGH_IMPORTANCE_CHANNEL_ID = "cab_high_importance_channel"
        const val LOW_IMPORTANCE_CHANNEL_ID = "cab_low_importance_channel"

        /**
         * Each id is fixed per notification kind. Posting twice with one id replaces the shown
         * notification instead of adding another.
         */
        const val MESSAGE_NOTIFICATION_ID = 1001
        const val ORDER_NOTIFICATION_ID = 1002
        const val FOREGROUND_NOTIFICATION_ID = 1003
        const val DOZE_NOTIFICATION_ID = 1004
        const val TIMEKEEPING_NOTIFICATION_ID = 1005
        const val LOCATION_DISABLED_NOTIFICATION_ID = 1006
        const val TRANSFER_NOTIFICATION_ID = 1007

        /**
         * The manager is looked up again on every call and is never cached.
         */
        private fun getManager(c: Context): NotificationManager = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        @JvmStatic
        fun cancelNotification(c: Context, id: Int) {
            // If no notification with this id is showing, this does nothing.
            getManager(c).cancel(id)
        }

        @JvmStatic
        @SuppressLint("WrongConstant")
        fun createChannels(c: Context) {
            // Channels exist only from O. On older versions this does nothing, and
            // createNotification applies the equivalent settings to each notification instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the important  channel
                val importantChannel = NotificationChannel(
                        HIGH_IMPORTANCE_CHANNEL_ID,
                        c.getString(R.string.important),
                        NotificationManager.IMPORTANCE_HIGH)

                importantChannel.enableLights(true)
                importantChannel.lightColor = Color.RED
                // On O and later the sound must be set on the channel, because the builder's own
                // sound setting is ignored there.
                importantChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), Notification.AUDIO_ATTRIBUTES_DEFAULT)
                importantChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                getManager(c).createNotificationChannel(importantChannel)

                // Create the low importance channel
                val lowChannel = NotificationChannel(
                        LOW_IMPORTANCE_CHANNEL_ID,
                        c.getString(R.string.information),
                        NotificationManager.IMPORTANCE_LOW)

                lowChannel.setShowBadge(false)
                lowChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                getManager(c).createNotificationChannel(lowChannel)
            }
        }

        @JvmStatic
        fun createNotification(
                context: Context,
                notificationId: Int,
                title: String,
                text: String?,
                subText: String?,
                autoCancel: Boolean,
                ongoing: Boolean,
                onlyAlertOnce: Boolean,
                whenTime: Long,
                show: Boolean,
                channelId: String,
                intent: Intent?
        ): Notification {

            // With request code 0 and FLAG_UPDATE_CURRENT, intents that differ only in extras
            // share one PendingIntent, so the newest call's extras replace the older ones. A null
            // intent leaves the notification with no tap action.
            val pendingIntent = if (intent != null) PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) else null

            val notificationBuilder: NotificationCompat.Builder
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // If we're >= Oreo, set the notification's channel id and leave out lights, sound, and priority.
                // The channel that is passed in will have settings that the user can change
                notificationBuilder = NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(Utilities.getLauncherIconBitmap(context))
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSubText(subText)
                        .setAutoCancel(autoCancel)
                        .setOngoing(ongoing)
                        .setOnlyAlertOnce(onlyAlertOnce)
                        .setContentIntent(pendingIntent)

                // -1 means no timestamp. Any other value, such as a millisecond epoch time, is
                // shown as the notification time.
                if (whenTime != -1L) {
                    notificationBuilder.setWhen(whenTime).setShowWhen(true)
                }
            } else {
                // < Oreo
                notificationBuilder = NotificationCompat.Builder(context, "")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(Utilities.getLauncherIconBitmap(context))
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSubText(subText)
                        .setAutoCancel(autoCancel)
                        .setOngoing(ongoing)
                        .setOnlyAlertOnce(onlyAlertOnce)
                        .setContentIntent(pendingIntent)

                // For high importance notifications, include sound, lights and high priority
                if (channelId == HIGH_IMPORTANCE_CHANNEL_ID) {
                    // This mirrors the high channel on old devices: a red light blinking 500 ms on
                    // and 500 ms off, the default sound and high priority.
                    notificationBuilder
                            .setLights(Color.RED, 500, 500)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                }
                if (whenTime != -1L) {
                    notificationBuilder.setWhen(whenTime).setShowWhen(true)
                }
            }
            val notification = notificationBuilder.build()
            // When show is false the notification is only built and returned, and the caller must
            // post it itself.
            if (show) {
                getManager(context).notify(notificationId, notification)
            }
            return notification
        }
    }
}
