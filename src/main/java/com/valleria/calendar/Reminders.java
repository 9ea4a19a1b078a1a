/*
 * Finds the user's next working shift and turns it into a single pending reminder alarm and,
 * later, a notification. schedule() cancels the old alarm, asks next() for the first shift whose
 * reminder lies ahead, and books an exact alarm when allowed, otherwise an inexact one.
 * ReminderReceiver then calls show() and schedule() again, which keeps one alarm queued at a time.
 * allowed() gates both booking and showing on notification permission and channel state.
 */
package com.valleria.calendar;

import static com.valleria.calendar.ShiftSchedule.shiftOn;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.valleria.calendar.ShiftSchedule.Shift;

import java.time.LocalDate;
import java.time.ZonedDateTime;

public final class Reminders {
    public static final String CHANNEL = "shifts";
    public static record Upcoming(LocalDate date, Shift shift, ZonedDateTime start, ZonedDateTime reminder) {}

    /**
     * Walks calendar days from now's date through the end of 2100 and returns null if it finds no
     * DAY or NIGHT shift. includeReminder decides whether the reminder or the start must lie after
     * now. For example, at 07:30 with an 08:00 start and a 60-minute lead, today is skipped when
     * the reminder counts but kept when only the start counts.
     */
    public static Upcoming next(AppSettings settings, ZonedDateTime now, boolean includeReminder) {
        var exceptions = settings.exceptions();
        var changes = settings.changes();
        var brigade = settings.brigade();
        var phases = settings.phases();
        var anchor = settings.anchor();
        var date = now.toLocalDate();
        while (date.getYear() <= 2100) {
            var exception = ScheduleAdjustments.exceptionOn(date, brigade, exceptions);
            var shift = ScheduleAdjustments.effectiveShift(shiftOn(ScheduleAdjustments.effectiveDate(date, changes), brigade, anchor, phases), exception);
            if (shift == Shift.DAY || shift == Shift.NIGHT) {
                var start = settings.start(date, shift, now.getZone());
                var reminder = start.minusMinutes(settings.leadMinutes());
                if ((includeReminder ? reminder : start).isAfter(now)) return new Upcoming(date, shift, start, reminder);
                date = date.plusDays(1);
            } else if (exception != null) {
                // Jump past the exception, stopping early at the next exception of this brigade that begins inside it
                var next = exception.through().plusDays(1);
                // For example, standing on 1 June inside an exception that runs through 10 June,
                // another exception starting on 5 June makes the jump land on 5 June instead of 11
                // June. An exception starting on the same day as date is not considered.
                for (var later : exceptions) if (later.brigade() == brigade && later.from().isAfter(date) && later.from().isBefore(next)) next = later.from();
                date = next;
            } else date = date.plusDays(1);
        }
        return null;
    }

    /**
     * On Android 13 and later the runtime notification permission is needed. A channel that does
     * not exist yet counts as allowed, since show() creates it before checking.
     */
    public static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        var manager = context.getSystemService(NotificationManager.class);
        var channel = manager.getNotificationChannel(CHANNEL);
        return manager.areNotificationsEnabled() && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }
    /**
     * Before Android 12, exact alarms need no special grant.
     */
    public static boolean exact(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }
    /**
     * Uses the same request code and target as the alarm booked in schedule(). PendingIntent
     * matching ignores extras, so cancelling this intent removes that alarm.
     */
    public static PendingIntent alarmIntent(Context context) {
        return PendingIntent.getBroadcast(context, 1, new Intent(context, ReminderReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void schedule(Context context) {
        var alarms = context.getSystemService(AlarmManager.class);
        // Cancelling first means that turning reminders off, losing permission or having no
        // upcoming shift leaves no alarm behind.
        alarms.cancel(alarmIntent(context));
        var settings = new AppSettings(context);
        if (!settings.reminders() || !settings.confirmed() || !allowed(context)) return;
        var due = next(settings, ZonedDateTime.now(), true);
        if (due == null) return;
        long time = due.reminder().toInstant().toEpochMilli();
        var intent = PendingIntent.getBroadcast(context, 1, new Intent(context, ReminderReceiver.class)
            .putExtra("start", due.start().toInstant().toEpochMilli()).putExtra("reminder", time).putExtra("brigade", settings.brigade()).putExtra("shift", due.shift().name()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // If the exact alarm is refused with SecurityException, control falls through to an
        // inexact alarm that may fire late.
        if (exact(context)) try { alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent); return; } catch (SecurityException ignored) {}
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent);
    }

    public static void channel(Context context) {
        var channel = new NotificationChannel(CHANNEL, "Напоминания о сменах", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Начало дневной и ночной смены вашей бригады");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public static void show(Context context, String title, String text, int id) { show(context, title, text, id, null); }
    /**
     * The notification id doubles as the PendingIntent request code. FLAG_UPDATE_CURRENT replaces
     * the open_date extra of an earlier notification with the same id.
     */
    public static void show(Context context, String title, String text, int id, LocalDate openDate) {
        channel(context);
        if (!allowed(context)) return;
        // SINGLE_TOP together with CLEAR_TOP brings a running MainActivity forward instead of
        // stacking a new one.
        var open = new Intent(context, MainActivity.class).setAction("com.valleria.calendar.OPEN_NOTIFICATION")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (openDate != null) open.putExtra("open_date", openDate.toString());
        var pending = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        var notification = new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(pending).setAutoCancel(true).build();
        context.getSystemService(NotificationManager.class).notify(id, notification);
    }

    // Deliver from a minute before the reminder until two hours after the shift start
    public static boolean shouldDeliver(long now, long reminder, long start) {
        // For example, a 07:00 reminder and an 08:00 start give delivery from 06:59 up to, but not
        // including, 10:00.
        return now >= reminder - 60_000 && now < start + 2L * 60L * 60L * 1000L;
    }
}
