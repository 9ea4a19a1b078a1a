package com.valleria.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** What the tests share: the app, its settings fixed against today, its alarms and one added widget. */
final class AppFixture {
    private AppFixture() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Confirms a schedule on which brigade b works phases[b - 1] today (0 day, 1 night, 2 recovery, 3 off). */
    static AppSettings settingsWithToday(int... phases) {
        AppSettings settings = new AppSettings(app());
        settings.setAnchor(LocalDate.now(), phases);
        return settings;
    }

    /** The alarm whose broadcast goes to the receiver, or null. */
    static ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    static int addWidget() {
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(ShiftWidget.class, R.layout.widget_shifts_v4);
    }

    static <T extends View> T widgetView(int widget, int view) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget).findViewById(view);
    }

    static String widgetText(int widget, int view) {
        return AppFixture.<TextView>widgetView(widget, view).getText().toString();
    }
}
