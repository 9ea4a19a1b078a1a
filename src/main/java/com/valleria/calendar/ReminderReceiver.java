/*
 * Handles the reminder alarm. It checks that the alarm still fits the current settings, shows a
 * shift notification, and then books the next alarm through Reminders.schedule.
 */
package com.valleria.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        var settings = new AppSettings(context);
        // With reminders off or the schedule unconfirmed, it returns before rescheduling, so no
        // further alarm is booked.
        if (!settings.reminders() || !settings.confirmed()) return;
        long now = System.currentTimeMillis();
        long expectedStart = intent.getLongExtra("start", 0);
        long reminderTime = intent.getLongExtra("reminder", 0);
        // An alarm booked for another brigade is ignored. Missing extras read as 0, and a start of
        // 0 always fails shouldDeliver.
        if (intent.getIntExtra("brigade", 0) == settings.brigade() && Reminders.allowed(context)
                && Reminders.shouldDeliver(now, reminderTime, expectedStart)) {
            boolean day = ShiftSchedule.Shift.DAY.name().equals(intent.getStringExtra("shift"));
            // Once now has reached the start, the already-started text is chosen over the
            // upcoming-shift text.
            String text = now >= expectedStart ? "Смена уже началась" : (day ? "Скоро дневная смена" : "Скоро ночная смена");
            var start = Instant.ofEpochMilli(expectedStart).atZone(ZoneId.systemDefault());
            String details = "Бригада " + settings.brigade() + " · " + (day ? "дневная" : "ночная")
                + " · начало в " + start.format(DateTimeFormatter.ofPattern("HH:mm"));
            Reminders.show(context, text, details, 10, start.toLocalDate());
        }
        Reminders.schedule(context);
    }
}
