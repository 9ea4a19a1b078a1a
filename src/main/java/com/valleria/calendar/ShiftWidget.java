/*
 * Draws a home-screen widget with a brigade's current or next shift plus the status of one more
 * date, using settings and shift data read on the device. Every update path ends in updateAll,
 * which takes one clock reading for all widget instances, reschedules or cancels a single refresh
 * alarm and rebuilds each widget's RemoteViews. That alarm sends a private broadcast back into
 * onReceive at the next midnight or shift boundary, so the shown focus changes without the app
 * being opened. System date, time, zone and locale broadcasts trigger the same refresh.
 */
package com.valleria.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Home-screen widget backed only by the app's local schedule state. */
public final class ShiftWidget extends AppWidgetProvider {
    private static final Locale RU = Locale.forLanguageTag("ru");
    private static final String ACTION_REFRESH = "com.valleria.calendar.WIDGET_REFRESH";
    /**
     * A fixed request code makes refreshIntent return the same PendingIntent each time, so a new
     * alarm replaces the old one and cancel can find it.
     */
    private static final int REFRESH_REQUEST_CODE = 9731;

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        updateAll(context);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        // Removing an instance re-runs updateAll, which cancels the alarm once no instance
        // remains.
        super.onDeleted(context, ids);
        updateAll(context);
    }

    @Override
    public void onDisabled(Context context) {
        cancelWidgetRefresh(context);
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onDeleted and
        // onDisabled; the check below adds the private refresh action and clock or locale changes,
        // each of which can change the shown dates and times.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (ACTION_REFRESH.equals(action)
            || Intent.ACTION_DATE_CHANGED.equals(action)
            || Intent.ACTION_TIME_CHANGED.equals(action)
            || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
            || Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            updateAll(context);
        }
    }

    public static void updateAll(Context context) {
        Context app = context.getApplicationContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int[] ids = manager.getAppWidgetIds(new ComponentName(app, ShiftWidget.class));
        // One reading of now is shared by the alarm and every widget, so they agree on today and
        // on the focus.
        ZonedDateTime now = ZonedDateTime.now();
        // Without at least one installed widget there is nothing to refresh, so drop the pending alarm.
        if (ids.length == 0) {
            cancelWidgetRefresh(app);
        } else {
            scheduleWidgetRefresh(app, now);
        }
        for (int id : ids) {
            updateOne(app, manager, id, now);
        }
    }

    private static void updateOne(
        Context context, AppWidgetManager manager, int id, ZonedDateTime now) {
        AppSettings settings = new AppSettings(context);
        boolean dark = settings.dark();
        int textPrimary = Color.parseColor(dark ? "#F3F0F5" : "#29272B");
        int textSecondary = Color.parseColor(dark ? "#B6B2BE" : "#746F6A");

        LocalDate today = now.toLocalDate();
        LocalDate yesterday = today.minusDays(1);
        LocalDate tomorrow = today.plusDays(1);
        int brigade = settings.brigade();
        // WidgetFocus.choose gets the shifts for yesterday, today and tomorrow and the configured
        // day start, and returns the date, shift and active flag that drive the artwork, title and
        // main row.
        WidgetFocus focus = WidgetFocus.choose(
            now,
            settings.shift(yesterday, brigade),
            settings.shift(today, brigade),
            settings.shift(tomorrow, brigade),
            settings.dayStart());
        LocalDate dateToShow = focus.date();
        ShiftSchedule.Shift shift = focus.shift();
        String shiftTitle = settings.statusTitle(dateToShow, brigade);
        // secondaryDate fills the other row; only a date equal to today gets the today label, and
        // any other date is labelled as tomorrow.
        LocalDate secondaryDate = focus.secondaryDate(today);
        String secondaryTitle = settings.statusTitle(secondaryDate, brigade);
        // A personal exception on either shown date adds the personal-change note, and only to the
        // spoken description.
        boolean hasException = settings.exception(dateToShow, brigade) != null
            || settings.exception(secondaryDate, brigade) != null;
        String title = focusLabel(focus, today, settings, now.getZone());
        String secondaryLabel = secondaryDate.equals(today) ? "Сегодня:" : "Завтра:";
        String shiftDescription = focusDescription(focus, shiftTitle, today, settings, now.getZone());
        String secondaryDescription = secondaryDate.format(DateTimeFormatter.ofPattern("d MMMM", RU))
            + ": " + secondaryTitle;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_shifts_v4);
        views.setInt(R.id.widget_root, "setBackgroundResource",
            dark ? R.drawable.widget_bg_dark : R.drawable.widget_bg);
        views.setTextColor(R.id.widget_brigade, textPrimary);
        views.setTextColor(R.id.widget_sample, Color.parseColor(dark ? "#F2C66D" : "#A86810"));
        views.setTextColor(R.id.widget_tomorrow_label, textSecondary);
        views.setTextColor(R.id.widget_today_status, textSecondary);
        views.setTextColor(R.id.widget_tomorrow_status, textPrimary);
        views.setImageViewResource(R.id.widget_alarm,
            dark ? R.drawable.widget_clock_dark : R.drawable.widget_clock_light);
        views.setInt(R.id.widget_divider, "setBackgroundColor", Color.parseColor(dark ? "#45434F" : "#E9E0D5"));
        // The sick-leave flag compares the status text with the exact label that
        // ScheduleAdjustments.title uses for SICK.
        views.setImageViewBitmap(
            R.id.widget_art,
            WidgetArtwork.render(
                context, shift, dark, "Больничный".equals(shiftTitle), settings.widgetStyle()));
        views.setTextViewText(R.id.widget_brigade, "Бригада " + brigade);
        views.setTextViewText(R.id.widget_today_status, secondaryLabel + " " + secondaryTitle);
        views.setTextViewText(R.id.widget_tomorrow_label, title);
        views.setTextViewText(R.id.widget_tomorrow_status, shiftTitle);
        // The sample marker stays visible until the schedule is confirmed in settings.
        views.setViewVisibility(R.id.widget_sample, settings.confirmed() ? View.GONE : View.VISIBLE);

        views.setContentDescription(
            R.id.widget_root,
            "Бригада " + brigade + (hasException ? ". Есть личное изменение" : "") + ". "
                + shiftDescription + ". Также " + secondaryDescription
                + (settings.confirmed() ? "" : ". Образец, график не сверен."));
        views.setContentDescription(R.id.widget_tomorrow_row, shiftDescription + ". Открыть эту дату");
        views.setContentDescription(R.id.widget_today_row, secondaryDescription + ". Открыть эту дату");
        views.setContentDescription(R.id.widget_alarm, "Открыть будильник смены");

        // Stable, distinct request buckets keep each clickable region independently addressable.
        int base = id * 10;
        // With base = id * 10, widget 7 uses request codes 71 to 74; distinct codes keep each
        // region's PendingIntent and extras apart, because FLAG_UPDATE_CURRENT would otherwise
        // overwrite the extras of a matching intent.
        views.setOnClickPendingIntent(R.id.widget_root,
            activityIntent(context, base + 1, dateToShow, false));
        views.setOnClickPendingIntent(R.id.widget_today_row,
            activityIntent(context, base + 2, secondaryDate, false));
        views.setOnClickPendingIntent(R.id.widget_tomorrow_row,
            activityIntent(context, base + 3, dateToShow, false));
        // The alarm button opens with no date and sets only the set_alarm extra.
        views.setOnClickPendingIntent(R.id.widget_alarm,
            activityIntent(context, base + 4, null, true));

        manager.updateAppWidget(id, views);
    }

    private static String focusLabel(
        WidgetFocus focus, LocalDate today, AppSettings settings, ZoneId zone) {
        // Three cases in order: a running shift shows its end time, a focus on today shows its
        // start time, and anything else is shown as tomorrow with its date.
        if (focus.active()) {
            String end = WidgetFocus.endAt(focus.date(), focus.shift(), settings.dayStart(), zone)
                .format(DateTimeFormatter.ofPattern("HH:mm", RU));
            return "Сейчас · до " + end;
        }
        if (focus.date().equals(today)) {
            String start = WidgetFocus.startAt(
                    focus.date(), focus.shift(), settings.dayStart(), zone)
                .format(DateTimeFormatter.ofPattern("HH:mm", RU));
            return "Сегодня · " + start;
        }
        return "Завтра · " + focus.date().format(DateTimeFormatter.ofPattern("d MMM", RU));
    }

    /**
     * Builds the spoken text for the same three cases as focusLabel, with the full month name and
     * the status title added, so changes to one should be matched in the other.
     */
    private static String focusDescription(
        WidgetFocus focus, String shiftTitle, LocalDate today, AppSettings settings,
        ZoneId zone) {
        String date = focus.date()
            .format(DateTimeFormatter.ofPattern("d MMMM", RU));
        if (focus.active()) {
            String end = WidgetFocus.endAt(focus.date(), focus.shift(), settings.dayStart(), zone)
                .format(DateTimeFormatter.ofPattern("HH:mm", RU));
            return "Сейчас, смена от " + date + " до " + end + ": " + shiftTitle;
        }
        if (focus.date().equals(today)) {
            String start = WidgetFocus.startAt(
                    focus.date(), focus.shift(), settings.dayStart(), zone)
                .format(DateTimeFormatter.ofPattern("HH:mm", RU));
            return "Сегодня, начало в " + start + ": " + shiftTitle;
        }
        return "Завтра, " + date + ": " + shiftTitle;
    }

    private static PendingIntent activityIntent(
        Context context, int code, LocalDate openDate, boolean setAlarm) {
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity and hands it the intent instead
        // of stacking a new copy; NEW_TASK is needed because the start comes from outside an
        // activity.
        Intent intent = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (openDate != null) {
            // The date travels as LocalDate.toString, in ISO yyyy-MM-dd form.
            intent.putExtra("open_date", openDate.toString());
        }
        if (setAlarm) {
            intent.putExtra("set_alarm", true);
        }
        return PendingIntent.getActivity(
            context,
            code,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent refreshIntent(Context context) {
        // The explicit class and package keep the broadcast inside this app, and the custom action
        // is what onReceive tests for.
        Intent intent = new Intent(context, ShiftWidget.class)
            .setAction(ACTION_REFRESH)
            .setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(
            context,
            REFRESH_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void scheduleWidgetRefresh(Context context, ZonedDateTime now) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        PendingIntent intent = refreshIntent(context);
        // Cancelling first means the early return below leaves no stale alarm behind.
        alarms.cancel(intent);
        AppSettings settings = new AppSettings(context);
        LocalDate today = now.toLocalDate();
        int brigade = settings.brigade();
        List<ZonedDateTime> triggers = new ArrayList<>();
        // Candidates are the next local midnight plus the start and end of any DAY or NIGHT shift
        // from yesterday to tomorrow, so a shift that began yesterday still adds its end time.
        triggers.add(today.plusDays(1).atStartOfDay(now.getZone()));
        for (LocalDate date : new LocalDate[] {today.minusDays(1), today, today.plusDays(1)}) {
            ShiftSchedule.Shift shift = settings.shift(date, brigade);
            if (shift == ShiftSchedule.Shift.DAY || shift == ShiftSchedule.Shift.NIGHT) {
                triggers.add(WidgetFocus.startAt(date, shift, settings.dayStart(), now.getZone()));
                triggers.add(WidgetFocus.endAt(date, shift, settings.dayStart(), now.getZone()));
            }
        }
        long next = Long.MAX_VALUE;
        long nowMillis = now.toInstant().toEpochMilli();
        for (ZonedDateTime value : triggers) {
            long millis = value.toInstant().toEpochMilli();
            // Only strictly future times count and the earliest wins: at 14:00, with today's DAY
            // shift ending at 20:00, the alarm is set for 20:00, and that refresh then schedules
            // the following boundary.
            if (millis > nowMillis && millis < next) {
                next = millis;
            }
        }
        if (next == Long.MAX_VALUE) {
            return;
        }
        // Use exact alarms where allowed; inexact while-idle remains the fallback.
        if (Reminders.exact(context)) {
            try {
                // RTC_WAKEUP wakes the device so the widget changes on time; this call throws
                // SecurityException when the app may not set exact alarms.
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, intent);
                return;
            } catch (SecurityException ignored) {
                // Fall through to an inexact alarm.
            }
        }
        // An inexact while-idle alarm may be deferred by the system, so the widget can pass a
        // boundary a little late.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, intent);
    }

    private static void cancelWidgetRefresh(Context context) {
        // cancel matches an equal PendingIntent, and refreshIntent rebuilds one with the same
        // action, target and request code.
        context.getSystemService(AlarmManager.class).cancel(refreshIntent(context));
    }

}
