package com.valleria.calendar;

import static com.valleria.calendar.AppFixture.addWidget;
import static com.valleria.calendar.AppFixture.alarmFor;
import static com.valleria.calendar.AppFixture.app;
import static com.valleria.calendar.AppFixture.settingsWithToday;
import static com.valleria.calendar.AppFixture.widgetText;
import static com.valleria.calendar.AppFixture.widgetView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.AlarmClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valleria.calendar.ScheduleAdjustments.Kind;
import com.valleria.calendar.ShiftSchedule.Shift;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final Locale RU = Locale.forLanguageTag("ru");
    private final LocalDate today = LocalDate.now();
    private final LocalDate tomorrow = today.plusDays(1);

    @Test
    public void opensTheMonthOfTheGivenDateAndMovesWithANewIntent() {
        new AppSettings(app()).setAnchor(LocalDate.of(2027, 3, 15), new int[] {0, 1, 2, 3});
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, open("2027-03-15")).setup();

        assertEquals(1, all(screen.get(), TextView.class, "март 2027"::equals).size());
        assertEquals("▶ 15 марта, пн — В день", marked(screen.get()));

        screen.newIntent(open("2027-04-02"));
        assertEquals(1, all(screen.get(), TextView.class, "апрель 2027"::equals).size());
        assertEquals("▶ 2 апреля, пт — Отсыпной", marked(screen.get()));
        click(screen.get(), Button.class, "›", 0);
        assertEquals("1 мая, сб — Выходной", all(screen.get(), TextView.class, text -> text.startsWith("1 мая")).get(0));
    }

    @Test
    public void confirmsTheScheduleAndTurnsRemindersOn() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int widget = addWidget();
        assertEquals(View.VISIBLE, widgetView(widget, R.id.widget_sample).getVisibility());
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();

        click(screen, RadioButton.class, "Выходной", 0);
        click(screen, RadioButton.class, "В день", 1);
        click(screen, RadioButton.class, "В ночь", 2);
        click(screen, RadioButton.class, "Отсыпной", 3);
        click(screen, Button.class, "Подтвердить график", 0);
        click(screen, CheckBox.class, "Напоминать о сменах", 0);

        AppSettings settings = new AppSettings(app());
        assertEquals(Shift.OFF, settings.shift(today, 1));
        assertEquals(Shift.DAY, settings.shift(tomorrow, 1));
        assertTrue(all(screen, TextView.class, "Образец: график не сверен"::equals).isEmpty());
        assertEquals(tomorrow.atTime(7, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            alarmFor(ReminderReceiver.class).triggerAtTime);
        assertEquals(View.GONE, widgetView(widget, R.id.widget_sample).getVisibility());
    }

    @Test
    public void refusedScheduleAndTimesStoreNothing() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(screen, RadioButton.class, "Выходной", 0);
        click(screen, RadioButton.class, "Выходной", 1);
        click(screen, Button.class, "Подтвердить график", 0);
        assertEquals("У четырёх бригад должны быть четыре разные смены", ShadowToast.getTextOfLatestToast());

        type(screen, "Дата сверки, ГГГГ-ММ-ДД", "18.12.2026");
        click(screen, Button.class, "Подтвердить график", 0);
        assertEquals("Неверная дата или время: нужно ГГГГ-ММ-ДД или ЧЧ:ММ", ShadowToast.getTextOfLatestToast());

        type(screen, "Напоминать за, минут", "30");
        type(screen, "Начало дневной смены, ЧЧ:ММ", "25:00");
        click(screen, Button.class, "Сохранить время", 0);
        assertEquals("Неверная дата или время: нужно ГГГГ-ММ-ДД или ЧЧ:ММ", ShadowToast.getTextOfLatestToast());

        AppSettings settings = new AppSettings(app());
        assertFalse(settings.confirmed());
        assertEquals(ShiftSchedule.DEFAULT_ANCHOR, settings.anchor());
        assertEquals(60, settings.leadMinutes());
        assertEquals(LocalTime.of(8, 0), settings.dayStart());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void brigadeTimeAndStyleReachTheWidget() {
        settingsWithToday(0, 1, 2, 3).saveException(null, 3, today.minusDays(1), today, Kind.NIGHT);
        int widget = addWidget();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();

        click(screen, RadioButton.class, "3", 0);
        type(screen, "Начало дневной смены, ЧЧ:ММ", "23:59");
        click(screen, Button.class, "Сохранить время", 0);
        click(screen, RadioButton.class, "Мем", 0);

        assertEquals("Бригада 3", widgetText(widget, R.id.widget_brigade));
        // Nights yesterday and today start at 11:59, so one of them runs now and ends at 23:59.
        assertEquals("Сейчас · до 23:59", widgetText(widget, R.id.widget_tomorrow_label));
        Bitmap art = ((BitmapDrawable) AppFixture.<ImageView>widgetView(widget, R.id.widget_art).getDrawable()).getBitmap();
        assertEquals(Color.rgb(0xF0, 0xA0, 0x30), art.getPixel(200, 150)); // factory_worship, the meme work picture
    }

    @Test
    public void addsAndRemovesAShiftAndAnException() {
        AppSettings settings = settingsWithToday(3, 0, 1, 2);
        int widget = addWidget();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        String line = "▶ " + today.format(DateTimeFormatter.ofPattern("d MMMM, EE", RU)) + " — ";

        type(screen, "На сколько дней, от -3 до 3", "1");
        click(screen, Button.class, "Добавить сдвиг", 0);
        assertEquals(line + "Отсыпной", marked(screen));
        assertEquals("Сегодня: Отсыпной", widgetText(widget, R.id.widget_today_status));

        click(screen, RadioButton.class, "Больничный", 0);
        click(screen, Button.class, "Добавить изменение", 0);
        assertEquals(line + "Больничный", marked(screen));
        assertEquals("Сегодня: Больничный", widgetText(widget, R.id.widget_today_status));

        String id = settings.exceptions().get(0).id();
        click(screen, TextView.class, "Бригада 1: " + today.format(DateTimeFormatter.ofPattern("d MMMM", RU)), 0);
        click(screen, RadioButton.class, "Отпуск", 0);
        click(screen, Button.class, "Сохранить изменение", 0);
        assertEquals(1, settings.exceptions().size());
        assertEquals(id, settings.exceptions().get(0).id());
        assertEquals(line + "Отпуск", marked(screen));

        click(screen, Button.class, "Удалить", 1);
        click(screen, Button.class, "Удалить", 0);
        assertTrue(settings.changes().isEmpty() && settings.exceptions().isEmpty());
        assertEquals(line + "Выходной", marked(screen));
        assertEquals("Сегодня: Выходной", widgetText(widget, R.id.widget_today_status));
    }

    @Test
    public void refusedEntriesStoreNothing() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(screen, "На сколько дней, от -3 до 3", "0");
        click(screen, Button.class, "Добавить сдвиг", 0);
        assertEquals("Сдвиг — от -3 до 3 дней, кроме 0", ShadowToast.getTextOfLatestToast());

        type(screen, "С, ГГГГ-ММ-ДД", tomorrow.toString());
        click(screen, Button.class, "Добавить изменение", 0);
        assertEquals("Дата «по» раньше даты «с»", ShadowToast.getTextOfLatestToast());

        type(screen, "По, ГГГГ-ММ-ДД", "завтра");
        click(screen, Button.class, "Добавить изменение", 0);
        assertEquals("Неверная дата или время: нужно ГГГГ-ММ-ДД или ЧЧ:ММ", ShadowToast.getTextOfLatestToast());

        AppSettings settings = new AppSettings(app());
        assertTrue(settings.changes().isEmpty() && settings.exceptions().isEmpty());
    }

    @Test
    public void theWidgetsAlarmButtonSetsTheClockForTheNextShift() {
        AppSettings settings = settingsWithToday(3, 0, 1, 2); // brigade 1: day shift tomorrow
        settings.setDayStart(LocalTime.of(23, 59));
        // Not after now, so the clock's next ring of this time is tomorrow, the wake date.
        LocalTime wake = LocalTime.now().truncatedTo(ChronoUnit.MINUTES);
        settings.setWake(Shift.DAY, wake);
        int widget = addWidget();

        widgetView(widget, R.id.widget_alarm).performClick();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, opened).setup().get();

        Intent clock = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, clock.getAction());
        assertEquals(wake.getHour(), clock.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(wake.getMinute(), clock.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("Смена: В день, " + tomorrow.format(DateTimeFormatter.ofPattern("d MMMM", RU)),
            clock.getStringExtra(AlarmClock.EXTRA_MESSAGE));
    }

    @Test
    public void aWakeTimeBeyondTheClocksNextRingStartsNothing() {
        settingsWithToday(2, 3, 0, 1); // brigade 1: day shift the day after tomorrow
        MainActivity screen = Robolectric.buildActivity(MainActivity.class,
            new Intent(app(), MainActivity.class).putExtra("set_alarm", true)).setup().get();

        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Подъём " + today.plusDays(2).format(DateTimeFormatter.ofPattern("d MMMM", RU))
            + " в 06:30: будильник пока не поставить", ShadowToast.getTextOfLatestToast());
    }

    private static Intent open(String date) {
        return new Intent(app(), MainActivity.class).putExtra("open_date", date);
    }

    private static String marked(Activity screen) {
        List<String> lines = all(screen, TextView.class, text -> text.startsWith("▶ "));
        assertEquals(1, lines.size());
        return lines.get(0);
    }

    private static void type(Activity screen, String hint, String value) {
        ((EditText) views(screen, EditText.class, hint::equals).get(0)).setText(value);
    }

    private static void click(Activity screen, Class<? extends TextView> type, String textStart, int index) {
        views(screen, type, text -> text.startsWith(textStart)).get(index).performClick();
    }

    private static List<String> all(Activity screen, Class<? extends TextView> type, Predicate<String> text) {
        List<String> result = new ArrayList<>();
        for (TextView view : views(screen, type, text)) {
            result.add(view.getText().toString());
        }
        return result;
    }

    /** The views of the type, in screen order, whose text, or hint for a field, passes. */
    private static List<TextView> views(Activity screen, Class<? extends TextView> type, Predicate<String> text) {
        List<TextView> result = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), type, text, result);
        return result;
    }

    private static void collect(View view, Class<? extends TextView> type, Predicate<String> text, List<TextView> result) {
        if (type.isInstance(view)) {
            TextView field = (TextView) view;
            CharSequence shown = field instanceof EditText && field.getHint() != null ? field.getHint() : field.getText();
            if (text.test(shown.toString())) {
                result.add(field);
            }
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, text, result);
            }
        }
    }
}
