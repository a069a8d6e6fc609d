/*
 * Schedules local alarms with AlarmManager, one per entry of TEXTS, and turns each alarm into a
 * notification through the nested Receiver. schedule takes fire times from times(), skips any
 * already past, and puts the translated title, text and channel name into the broadcast intent, so
 * Receiver needs no game state. cancel rebuilds the same intents by id to find pending broadcasts
 * and drop them. The list index is the request code, the action suffix and the notification id all
 * at once.
 */
package com.lorlerel.zombieroad

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.time.LocalDate
import java.time.ZoneId

/** Local reminders, scheduled when the player leaves and cancelled on return. */
object Reminders {
    private const val CHANNEL = "reminders"
    /**
     * One hour in milliseconds, so 6 * H is 21,600,000 ms.
     */
    private const val H = 3_600_000L
    // id = index: daily reward, horde, long absence, camp storage full, free supplies
    private val TEXTS = listOf(
        "Your daily reward is ready!" to "Claim it before your streak resets.",
        "The horde is coming back!" to "Your squad is waiting for orders, commander.",
        "We miss you, commander!" to "A big reward is waiting in camp.",
        "Camp storage is full!" to "Collect your supplies before they go to waste.",
        "Free supplies are ready!" to "Open the crate in the shop.")

    /** When each reminder fires; the daily reward opens with the next local date (Meta.loginCheck), shown at 10:00. */
    private fun times(now: Long) = listOf(
        LocalDate.now().plusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
        now + 6 * H,
        now + 72 * H,
        now + (Meta.OFFLINE_MAX_H * H).toLong(),   // offline income stops growing here
        Save.freeCrateAt + Meta.FREE_CRATE_MS)

    /**
     * The action differs per id, so the intents stay distinct when PendingIntent matches them,
     * since extras are ignored in that match.
     */
    private fun intent(context: Context, id: Int) = Intent(context, Receiver::class.java).setAction("reminder.$id")

    fun schedule(context: Context) {
        // Nothing is scheduled if the player turned reminders off or the system blocks
        // notifications.
        if (!Save.notifyOn || !allowed(context)) return
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val now = System.currentTimeMillis()
        // The index pairs each time with TEXTS[id], so times() must list its entries in the same
        // order as TEXTS.
        times(now).forEachIndexed { id, at ->
            if (at <= now) return@forEachIndexed   // free supplies already waiting
            val i = intent(context, id).putExtra("id", id).putExtra("channel", Lang.tr("Reminders"))
                .putExtra("title", Lang.tr(TEXTS[id].first)).putExtra("text", Lang.tr(TEXTS[id].second))
            // FLAG_UPDATE_CURRENT swaps in the new extras when a pending intent for this id
            // already exists, so a later schedule refreshes the texts.
            am.set(AlarmManager.RTC_WAKEUP, at, PendingIntent.getBroadcast(context, id, i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
    }

    fun cancel(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_NO_CREATE returns null for ids that were never scheduled, so cancel never creates
        // new pending intents.
        for (id in TEXTS.indices) PendingIntent.getBroadcast(context, id, intent(context, id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE)?.let { am.cancel(it); it.cancel() }
    }

    /**
     * Android 13 and later needs the runtime POST_NOTIFICATIONS grant; older versions only check
     * the app-level notification switch.
     */
    fun allowed(context: Context): Boolean = if (Build.VERSION.SDK_INT >= 33)
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    else (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val id = intent.getIntExtra("id", 0)
            // Texts were translated at schedule time: a cold process here has no language set.
            val b = if (Build.VERSION.SDK_INT >= 26) {
                // The channel is created on every delivery; recreating an existing channel keeps
                // the user's settings for it.
                nm.createNotificationChannel(NotificationChannel(CHANNEL,
                    intent.getStringExtra("channel") ?: "Reminders", NotificationManager.IMPORTANCE_DEFAULT))
                Notification.Builder(context, CHANNEL)
            } else @Suppress("DEPRECATION") Notification.Builder(context)
            // NEW_TASK is required because the activity is started from a receiver, not from an
            // activity.
            val open = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Using id as the notification id means each reminder kind replaces its own earlier
            // notification instead of stacking.
            nm.notify(id, b.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(intent.getStringExtra("title")).setContentText(intent.getStringExtra("text"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE))
                .build())
        }
    }
}
