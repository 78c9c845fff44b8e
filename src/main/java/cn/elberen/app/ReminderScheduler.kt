/*
 * Turns reminders into AlarmManager alarm-clock entries that deliver REMIND broadcasts to
 * ReminderReceiver. Each key has two PendingIntents, a daily one and a one-shot snooze one, told
 * apart by request code and the "once" extra. cancel removes both of them. Daily repetition works
 * only because the receiver calls schedule after each non-snooze fire. missingPermissions reports
 * the device settings that would stop these alarms from ringing on time.
 */
package cn.elberen.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

/** Wraps AlarmManager. Exact alarm for the reminder time; repeat by rescheduling
 *  after each fire (ReminderReceiver reschedules itself tomorrow). */
class ReminderScheduler(private val context: Context) {

    private val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Cancels both variants for every stored key before rearming. Disabled reminders end up with
     * no alarm at all, including any pending snooze.
     */
    fun rescheduleAll() {
        val store = ReminderStore(context)
        for ((key, item) in store.all()) {
            cancel(key)
            if (item.enabled) schedule(item)
        }
    }

    /**
     * Uses once=false, so it reuses the same PendingIntent as the previous daily alarm, and
     * AlarmManager replaces that alarm rather than adding a second one.
     */
    fun schedule(item: ReminderItem) = setAlarmClock(nextOccurrence(item.hour, item.minute), item.key, false)

    /** One-shot reminder at "now + minutes" — same escalation INCLUDING the full-screen alarm screen. */
    fun snooze(item: ReminderItem, minutes: Int) =
        setAlarmClock(System.currentTimeMillis() + minutes * 60_000L, item.key, true)

    /** Use an alarm-CLOCK entry so the system treats this as a real alarm
     *  (shows in the status-bar alarm icon, survives Doze, and — with the
     *  full-screen intent on the notification — pops the alarm screen over a
     *  locked phone). [once] marks a snooze fire so the receiver doesn't also
     *  roll a daily one. */
    private fun setAlarmClock(at: Long, key: String, once: Boolean) {
        // The receiver reads the "once" flag carried by this PendingIntent to decide whether to
        // roll the alarm to tomorrow.
        val pi = pendingIntent(key, once)
        // The alarm-clock icon's tap target: open the app.
        val show = PendingIntent.getActivity(context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        try {
            // A SecurityException occurs when exact alarms are not allowed. The fallback wakes the
            // device but is not exact, and if it also fails, the exception is swallowed and no
            // alarm is set.
            alarm.setAlarmClock(AlarmManager.AlarmClockInfo(at, show), pi)
        } catch (e: SecurityException) {
            try { alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) } catch (_: Exception) {}
        }
    }

    fun cancel(key: String) {
        // Both variants are cancelled, so a pending snooze is removed as well as the daily alarm.
        alarm.cancel(pendingIntent(key, false))
        alarm.cancel(pendingIntent(key, true))
    }

    private fun pendingIntent(key: String, once: Boolean): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setAction("cn.elberen.app.REMIND").putExtra("key", key).putExtra("once", once)
        // The daily code is key.hashCode() itself, and the snooze code XORs in 0xACE, so both can
        // be armed at once.
        return PendingIntent.getBroadcast(context, key.hashCode() xor (if (once) 0xACE else 0),
            intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Example: at 07:59:50, a target of 08:00:00 is only 10 s ahead, so the result is tomorrow at
     * 08:00. At 07:59:00, it stays today.
     */
    private fun nextOccurrence(hour: Int, minute: Int): Long {
        val now = Calendar.getInstance()
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // If today's time already passed (or is within the next 15s), ring tomorrow.
        if (cal.timeInMillis <= now.timeInMillis + 15_000) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }

    companion object {
        /** What the device is missing that would make an alarm silent/late.
         *  "notifications" = notifications switched off; "exact_alarm" (S+) =
         *  can't fire at the exact minute; "full_screen" (U+) = lock-screen
         *  alarm screen blocked. */
        fun missingPermissions(context: Context): List<String> {
            // An empty list means nothing is missing. Entries appear in this order: notifications,
            // exact_alarm, full_screen.
            val out = ArrayList<String>()
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (!nm.areNotificationsEnabled()) out.add("notifications")
            // canScheduleExactAlarms exists only from API 31, and canUseFullScreenIntent only from
            // API 34; older versions skip these checks.
            if (Build.VERSION.SDK_INT >= 31) {
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                if (!am.canScheduleExactAlarms()) out.add("exact_alarm")
            }
            if (Build.VERSION.SDK_INT >= 34) {
                if (!nm.canUseFullScreenIntent()) out.add("full_screen")
            }
            return out
        }
    }
}
