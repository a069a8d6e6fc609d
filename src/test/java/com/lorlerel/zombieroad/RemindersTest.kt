/*
 * Checks the reminder alarms that MainActivity sets when paused and the notification one of them
 * posts, using Robolectric's shadow AlarmManager and NotificationManager. Each alarm's
 * PendingIntent carries an id, a title and a text extra, written in the language current at
 * scheduling time, and resume cancels them all. Lang and Save are global and are set directly by
 * the tests.
 */
package com.lorlerel.zombieroad

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * Milliseconds per hour.
     */
    private val H = 3_600_000L

    @Test fun pauseSchedulesTranslatedRemindersAndResumeCancelsThem() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup()
        Lang.set("tr"); Save.notifyOn = true
        // Free supplies taken one hour ago: the want table puts their alarm 4 h after that, at now
        // + 3 h.
        val now = System.currentTimeMillis(); Save.freeCrateAt = now - H
        act.pause()
        // Alarms are keyed by their id extra, each mapped to its trigger time, title and text.
        val got = alarms.scheduledAlarms.associate { a ->
            val i = shadowOf(a.operation).savedIntent
            i.getIntExtra("id", -1) to Triple(a.triggerAtTime, i.getStringExtra("title"), i.getStringExtra("text")) }
        // Reminder 0 fires at 10:00 local time on the next day.
        val tomorrow10 = LocalDate.now().plusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val want = mapOf(
            0 to Triple(tomorrow10, "Günlük ödülün hazır!", "Serin sıfırlanmadan al."),
            1 to Triple(now + 6 * H, "Zombi ordusu geri dönüyor!", "Timin emir bekliyor, komutan."),
            2 to Triple(now + 72 * H, "Seni bekliyoruz, komutan!", "Kampta büyük bir ödül seni bekliyor."),
            3 to Triple(now + 8 * H, "Kamp deposu doldu!", "Erzakını boşa gitmeden topla."),
            4 to Triple(now + 3 * H, "Bedava erzak hazır!", "Mağazada sandığı aç."))
        assertEquals(want.keys, got.keys)
        for ((id, w) in want) { val g = got.getValue(id)
            // Allows up to 5 s of slack, since scheduling reads the clock after now was taken.
            assertTrue("time $id", g.first - w.first in 0..5_000); assertEquals(w.second, g.second); assertEquals(w.third, g.third) }
        act.resume()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // free supplies already waiting: no alarm for them
        Save.freeCrateAt = now - 5 * H; act.pause()
        // With freeCrateAt five hours back, the 4 h mark is already past, so only the other four
        // alarms are set.
        assertEquals(4, alarms.scheduledAlarms.size); act.resume()
        Save.notifyOn = false; act.pause()
        assertTrue(alarms.scheduledAlarms.isEmpty()); act.resume()
        // Without notification permission nothing is scheduled, even with reminders on.
        Save.notifyOn = true; shadowOf(app).denyPermissions(POST_NOTIFICATIONS); act.pause()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        Lang.set("en")
    }

    @Test fun firedReminderPostsOnChannelAndOpensGame() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // The texts are fixed at scheduling time, so switching back to English before the alarm
        // fires must not change them.
        Lang.set("ru"); Reminders.schedule(app); Lang.set("en")
        alarms.fireAlarm(alarms.scheduledAlarms.first { shadowOf(it.operation).savedIntent.getIntExtra("id", -1) == 3 })
        // Lets the fired broadcast run so that the notification is posted.
        ShadowLooper.idleMainLooper()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("Склад лагеря заполнен!", shadowOf(n).contentTitle)
        assertEquals("Забери припасы, пока не пропали.", shadowOf(n).contentText)
        assertEquals("Напоминания", nm.getNotificationChannel(n.channelId).name)
        // Tapping the notification must start MainActivity.
        n.contentIntent.send(); ShadowLooper.idleMainLooper()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
