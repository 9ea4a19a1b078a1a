package com.valleria.calendar;

import static com.valleria.calendar.AppFixture.alarmFor;
import static com.valleria.calendar.AppFixture.app;
import static com.valleria.calendar.AppFixture.settingsWithToday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.valleria.calendar.ScheduleAdjustments.Kind;
import com.valleria.calendar.ShiftSchedule.Shift;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final LocalDate tomorrow = LocalDate.now().plusDays(1);
    private AppSettings settings;

    @Before
    public void offTodayDayShiftTomorrow() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        settings = settingsWithToday(3, 0, 1, 2);
        settings.setReminders(true);
    }

    @Test
    public void scheduleSetsTheAlarmAtTheNextShiftLessTheLead() {
        assertEquals(tomorrow.atTime(7, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            alarmFor(ReminderReceiver.class).triggerAtTime);
    }

    @Test
    public void theAlarmPostsTheReminderAndSetsTheNext() throws InterruptedException {
        // A lead that puts the reminder two seconds to a minute ahead, so the alarm is due now.
        ZonedDateTime start = tomorrow.atTime(8, 0).atZone(ZoneId.systemDefault());
        settings.setLead((int) ChronoUnit.MINUTES.between(ZonedDateTime.now().plusSeconds(2), start));
        Intent alarm = shadowOf(alarmFor(ReminderReceiver.class).operation).getSavedIntent();
        app().getSystemService(AlarmManager.class).cancel(Reminders.alarmIntent(app()));
        Thread.sleep(2000);

        new ReminderReceiver().onReceive(app(), alarm);

        Notification shown = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(10);
        assertEquals("Скоро дневная смена", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Бригада 1 · дневная · начало в 08:00", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(tomorrow.toString(), open.getStringExtra("open_date"));
        assertNotNull(alarmFor(ReminderReceiver.class));
    }

    @Test
    public void anotherBrigadesAlarmPostsNothingButReschedules() {
        Intent alarm = shadowOf(alarmFor(ReminderReceiver.class).operation).getSavedIntent();
        settings.setBrigade(2);
        app().getSystemService(AlarmManager.class).cancel(Reminders.alarmIntent(app()));

        new ReminderReceiver().onReceive(app(), alarm);

        assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(10));
        assertNotNull(alarmFor(ReminderReceiver.class));
    }

    @Test
    public void nextSkipsAPersonalException() {
        settings.saveException(null, 1, tomorrow, tomorrow.plusDays(1), Kind.VACATION);
        ZonedDateTime now = ZonedDateTime.now();

        Reminders.Upcoming next = Reminders.next(settings, now, true);

        // Day and night of tomorrow's cycle are taken; the next work is the day shift four days on.
        assertEquals(tomorrow.plusDays(4), next.date());
        assertEquals(Shift.DAY, next.shift());
        assertEquals(next.start().minusMinutes(60), next.reminder());
    }

    @Test
    public void aNightAfterAnAfternoonDayStartsPastMidnight() {
        settings.setDayStart(LocalTime.of(14, 0));

        Reminders.Upcoming next = Reminders.next(settings, tomorrow.atTime(15, 0).atZone(ZoneId.systemDefault()), true);

        assertEquals(Shift.NIGHT, next.shift());
        assertEquals(tomorrow.plusDays(2).atTime(2, 0), next.start().toLocalDateTime());
    }

    @Test
    public void deliversFromAMinuteBeforeTheReminderUntilTwoHoursAfterTheStart() {
        long reminder = 1_000_000_000L;
        long start = reminder + 3_600_000L;
        assertFalse(Reminders.shouldDeliver(reminder - 60_001, reminder, start));
        assertTrue(Reminders.shouldDeliver(reminder - 60_000, reminder, start));
        assertTrue(Reminders.shouldDeliver(start + 7_199_999, reminder, start));
        assertFalse(Reminders.shouldDeliver(start + 7_200_000, reminder, start));
    }
}
