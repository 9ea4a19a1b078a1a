/*
 * Places a home-screen widget over settings for brigade 1 and checks the texts it shows, that a
 * hidden sample view stays gone, and that a refresh alarm is kept. It then sends the disabled
 * broadcast the launcher sends when the last widget goes and checks that the alarm is gone. The
 * expected dates come from the device's current date and default time zone.
 */
package com.valleria.calendar;

import static com.valleria.calendar.AppFixture.addWidget;
import static com.valleria.calendar.AppFixture.alarmFor;
import static com.valleria.calendar.AppFixture.app;
import static com.valleria.calendar.AppFixture.settingsWithToday;
import static com.valleria.calendar.AppFixture.widgetText;
import static com.valleria.calendar.AppFixture.widgetView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void showsTheSettingsShiftsAndKeepsARefreshAlarmWhileAWidgetIsPlaced() {
        settingsWithToday(3, 0, 1, 2).setBrigade(1); // brigade 1: off today, day shift tomorrow
        int widget = addWidget();
        LocalDate tomorrow = LocalDate.now().plusDays(1);

        assertEquals("Бригада 1", widgetText(widget, R.id.widget_brigade));
        // The date label uses the Russian day and short month format.
        assertEquals("Завтра · " + tomorrow.format(DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru"))),
            widgetText(widget, R.id.widget_tomorrow_label));
        assertEquals("В день", widgetText(widget, R.id.widget_tomorrow_status));
        assertEquals("Сегодня: Выходной", widgetText(widget, R.id.widget_today_status));
        // The sample view stays hidden once real settings exist.
        assertEquals(View.GONE, widgetView(widget, R.id.widget_sample).getVisibility());
        // Nothing works today or yesterday, so the next boundary is midnight.
        assertEquals(tomorrow.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            alarmFor(ShiftWidget.class).triggerAtTime);

        // The last widget removed: the launcher sends APPWIDGET_DISABLED.
        new ShiftWidget().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // Disabling cancels the refresh alarm, so none stays pending without a widget.
        assertNull(alarmFor(ShiftWidget.class));
    }
}
