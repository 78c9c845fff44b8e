/*
 * Handles three broadcasts for one reminder key: the scheduled trigger, the 我吃了 action and the
 * snooze action. Each broadcast first looks the item up in ReminderStore and does nothing if it is
 * gone. The trigger posts an ongoing alarm notification and, unless it is a snooze fire, asks
 * ReminderScheduler to arm tomorrow's alarm. The taken action dismisses the ring and posts one
 * check-in per card, and the snooze action dismisses it and schedules a one-shot fire. The notify
 * call and both cancel paths use key.hashCode() as the notification id, so this id must stay the
 * same everywhere.
 */
package cn.elberen.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager

/** Fires at each reminder time, shows a full-screen ALARM notification covering
 *  the lock screen, lets the user tick "我吃了" right from it (checks in the
 *  reminder's 吃药卡), and schedules the next daily occurrence.
 *
 *  Channel is high-importance with an alarm sound; USAGE_ALARM routes the ring
 *  over the alarm stream. */
class ReminderReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Android keeps a channel's sound and importance once it exists, so changing those
         * settings needs a new id.
         */
        const val CHANNEL_ID = "yax_alarm_v2"

        fun ensureChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Uses the default notification sound when the device has no alarm tone set.
            val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val ch = NotificationChannel(CHANNEL_ID, "服药提醒（闹钟）",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "到点像闹钟一样响铃震动，提醒您和家人按时吃药"
                enableVibration(true)
                // The first value is a 0 ms delay; the rest alternate vibrate and pause times: 600
                // on, 400 off, 600 on, 400 off, 900 on.
                vibrationPattern = longArrayOf(0, 600, 400, 600, 400, 900)
                enableLights(true)
                lightColor = 0xFFE0681F.toInt()
                setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC)
                setSound(alarmUri, AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                // Any exception here is swallowed, so the channel is still created without the DND
                // bypass.
                try { setBypassDnd(true) } catch (_: Exception) {}
            }
            // This runs on every fire; for an existing id, the channel's sound and importance stay
            // as first created.
            nm.createNotificationChannel(ch)
        }

        /** Cancels the ringing notification of the reminder [key]. */
        fun cancelNotification(context: Context, key: String) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Matches the id that fireAlarm passes to notify, so the ongoing notification is
            // removed.
            nm.cancel(key.hashCode())
        }

        const val ACTION_TAKEN = "cn.elberen.app.ALARM_TAKEN"
        const val ACTION_SNOOZE = "cn.elberen.app.ALARM_SNOOZE"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing key, or a reminder deleted from the store, ends here, so no notification is
        // posted and no alarm is rearmed.
        val key = intent.getStringExtra("key") ?: return
        val store = ReminderStore(context)
        val item = store.get(key) ?: return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // "我吃了": cancel the ringing alarm immediately, then check in each card
        // in the background (goAsync keeps the receiver alive while posting).
        if (intent.action == ACTION_TAKEN) {
            nm.cancel(key.hashCode())
            // The PendingResult must be finished, or the broadcast stays open until the system
            // gives up on it.
            val pending = goAsync()
            Thread {
                try {
                    Session.load(context)   // cold receiver: load the session first
                    for (cid in item.cardIds) {
                        val body = org.json.JSONObject()
                            .put("card_id", cid).put("slot", item.slot)
                        // The latch turns each async post into a sequential step of at most 10 s.
                        // Both onOk and onErr release it, so a failed card does not hold up the
                        // rest.
                        val latch = java.util.concurrent.CountDownLatch(1)
                        Api.post("/api/checkins", body, object : Api.Cb {
                            override fun onOk(data: org.json.JSONObject) { latch.countDown() }
                            override fun onErr(msg: String, status: Int) { latch.countDown() }
                        })
                        try { latch.await(10, java.util.concurrent.TimeUnit.SECONDS) } catch (_: Exception) {}
                    }
                } catch (_: Exception) {}
                // This is reached even when an exception aborts the loop, because the outer catch
                // sits inside the thread body.
                pending.finish()
            }.start()
            return
        }
        // "10分钟后再提醒": clear this ring, re-fire once in 10 minutes.
        if (intent.action == ACTION_SNOOZE) {
            nm.cancel(key.hashCode())
            // The snooze uses the "once" PendingIntent, which has a different request code, so
            // tomorrow's daily alarm stays armed.
            ReminderScheduler(context).snooze(item, 10)
            return
        }

        // Only a DAILY trigger rolls itself to tomorrow. A one-shot snooze fire
        // (Intent "once") must NOT also rearm the daily alarm here — the snooze
        // already scheduled its own single fire.
        if (!item.enabled) return
        // Creates the channel before fireAlarm posts to CHANNEL_ID.
        ensureChannel(context)
        fireAlarm(context, item, nm)
        if (!intent.getBooleanExtra("once", false)) {
            // For example, a fire at 08:00:00 makes nextOccurrence see today's 08:00 as not ahead
            // by more than 15 s, so the alarm lands on tomorrow at 08:00.
            ReminderScheduler(context).schedule(item)
        }
    }

    /**
     * Builds three PendingIntents from the key: opening AlarmActivity, the taken action and the
     * snooze action. It then posts one ongoing alarm-category notification carrying both actions.
     */
    private fun fireAlarm(context: Context, item: ReminderItem, nm: NotificationManager) {
        // Tapping the notification (or the full-screen intent on a lock screen)
        // opens the alarm screen itself, not just the drawer.
        val alarmOpen = Intent(context, AlarmActivity::class.java).apply {
            putExtra("key", item.key)
            // NEW_TASK is needed because a receiver context, not an activity, starts this.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        }
        // FLAG_UPDATE_CURRENT refreshes the key extra if a matching PendingIntent already exists.
        val alarmPi = PendingIntent.getActivity(context, item.key.hashCode(), alarmOpen,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // XORing the hash with a different constant gives the taken and snooze broadcasts request
        // codes distinct from each other.
        val takenPi = PendingIntent.getBroadcast(context, item.key.hashCode() xor 0x7A1,
            Intent(context, ReminderReceiver::class.java).apply {
                action = ACTION_TAKEN; putExtra("key", item.key)
            }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val snoozePi = PendingIntent.getBroadcast(context, item.key.hashCode() xor 0x5A2,
            Intent(context, ReminderReceiver::class.java).apply {
                action = ACTION_SNOOZE; putExtra("key", item.key)
            }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // With an empty drug snapshot, the text falls back to a line telling the user to open the
        // app.
        val drugLine = if (item.drugs.isNotEmpty())
            item.drugs.joinToString("、")
        else "请打开药安心查看今天的安排"
        // For example, name 妈妈 and slot 早上 give "妈妈，该吃早上的药啦".
        val title = "${item.name}，该吃${item.slot}的药啦"
        val text = "本次要服：$drugLine"

        // Because the notification is ongoing and not auto-cancelled, it stays until the taken or
        // snooze path cancels it by key.hashCode().
        val n = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_pill)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(alarmPi)
            .setFullScreenIntent(alarmPi, true)
            .setOngoing(true)
            .setAutoCancel(false)
            .setCategory(android.app.Notification.CATEGORY_ALARM)
            .setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
            .setColor(0xFFE0681F.toInt())
            .setWhen(System.currentTimeMillis())
            .addAction(Notification.Action.Builder(null, "我吃了", takenPi).build())
            .addAction(Notification.Action.Builder(null, "10分钟后再提醒", snoozePi).build())
            .build()
        // Reusing the same id replaces any earlier notification still showing for this reminder.
        nm.notify(item.key.hashCode(), n)
    }
}
