/*
 * Stores the user's shift-schedule settings in a private SharedPreferences file and works out
 * shifts for a date from them. Each shift lookup reads the anchor, the phases and the JSON-encoded
 * lists of schedule changes and personal exceptions afresh. It passes the date through
 * ScheduleAdjustments and ShiftSchedule, then lets a personal exception override the base shift.
 * Every setter and list edit ends in changed(), which reschedules the reminder alarm and redraws
 * all widgets, so reminders and widgets follow each change.
 */
package com.valleria.calendar;

import static com.valleria.calendar.ShiftSchedule.DEFAULT_ANCHOR;
import static com.valleria.calendar.ShiftSchedule.DEFAULT_ANCHOR_PHASES;
import static com.valleria.calendar.ShiftSchedule.shiftOn;

import android.content.Context;
import android.content.SharedPreferences;

import com.valleria.calendar.ScheduleAdjustments.Kind;
import com.valleria.calendar.ScheduleAdjustments.PersonalException;
import com.valleria.calendar.ScheduleAdjustments.ShiftChange;
import com.valleria.calendar.ShiftSchedule.Shift;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppSettings {
    /**
     * setWidgetStyle accepts only these three values, and widgetStyle() maps any other stored
     * value to neutral.
     */
    public static final String WIDGET_STYLE_NEUTRAL = "neutral";
    public static final String WIDGET_STYLE_MEME = "meme";
    public static final String WIDGET_STYLE_RETRO = "retro";
    /**
     * Package-visible. Every instance opens the same private "schedule" file, so the separate
     * instances created by the receiver and the scheduler read the same values.
     */
    final SharedPreferences prefs;
    private final Context context;
    /**
     * Keeps the application context rather than the given one, because changed() later hands it to
     * reminder scheduling and widget updates.
     */
    public AppSettings(Context context) { this.context = context.getApplicationContext(); prefs = context.getSharedPreferences("schedule", Context.MODE_PRIVATE); }
    /**
     * The brigade reads as 1 until setBrigade writes one.
     */
    public int brigade() { return prefs.getInt("brigade", 1); }
    public LocalDate anchor() { return LocalDate.parse(prefs.getString("anchor", DEFAULT_ANCHOR.toString())); }
    /**
     * Phases come from four separate keys, phase0 to phase3, each falling back to its
     * DEFAULT_ANCHOR_PHASES entry; setAnchor writes all four together.
     */
    public int[] phases() { return new int[]{prefs.getInt("phase0", DEFAULT_ANCHOR_PHASES[0]), prefs.getInt("phase1", DEFAULT_ANCHOR_PHASES[1]), prefs.getInt("phase2", DEFAULT_ANCHOR_PHASES[2]), prefs.getInt("phase3", DEFAULT_ANCHOR_PHASES[3])}; }
    /**
     * The date is mapped through the stored changes before the cycle is read, so a change moves
     * which cycle day a calendar date falls on; personal exceptions are not applied here.
     */
    public Shift baseShift(LocalDate date, int brigade) { return shiftOn(ScheduleAdjustments.effectiveDate(date, changes()), brigade, anchor(), phases()); }
    public PersonalException exception(LocalDate date, int brigade) { return ScheduleAdjustments.exceptionOn(date, brigade, exceptions()); }
    /**
     * The shift for a day is the base shift from the shifted cycle, passed to effectiveShift
     * together with the brigade's personal exception for that calendar date, if there is one.
     */
    public Shift shift(LocalDate date, int brigade) { return ScheduleAdjustments.effectiveShift(baseShift(date, brigade), exception(date, brigade)); }
    /**
     * An exception's own title wins, and the base shift's title is shown only when there is no
     * exception.
     */
    public String statusTitle(LocalDate date, int brigade) { var exception = exception(date, brigade); return exception == null ? baseShift(date, brigade).title() : ScheduleAdjustments.title(exception); }
    public boolean confirmed() { return prefs.getBoolean("confirmed", false); }
    public boolean reminders() { return prefs.getBoolean("reminders", false); }
    /**
     * The reminder lead is in minutes and defaults to 60; Reminders.next subtracts it from the
     * shift start.
     */
    public int leadMinutes() { return prefs.getInt("lead", 60); }
    public LocalTime dayStart() { return LocalTime.parse(prefs.getString("dayStart", "08:00")); }
    /**
     * The night shift always starts twelve hours after the day shift, e.g. 08:00 gives 20:00;
     * LocalTime wraps past midnight, so 14:00 gives 02:00, and start() puts that night on the next date.
     */
    public LocalTime nightStart() { return dayStart().plusHours(12); }
    public ZonedDateTime start(LocalDate date, Shift shift, ZoneId zone) { return WidgetFocus.startAt(date, shift, dayStart(), zone); }
    /**
     * Any shift other than DAY reads the night keys. The defaults are 06:30 for day and 18:30 for
     * night.
     */
    public LocalTime wake(Shift shift) { return LocalTime.parse(prefs.getString(shift == Shift.DAY ? "dayWake" : "nightWake", shift == Shift.DAY ? "06:30" : "18:30")); }
    public boolean dark() { return prefs.getBoolean("dark", false); }
    /**
     * Returns only one of the three known styles, so a stray stored value falls back to neutral.
     */
    public String widgetStyle() { var style = prefs.getString("widgetStyle", WIDGET_STYLE_NEUTRAL); return WIDGET_STYLE_MEME.equals(style) || WIDGET_STYLE_RETRO.equals(style) ? style : WIDGET_STYLE_NEUTRAL; }
    /**
     * Setters use apply(), which updates the in-memory values at once and writes to disk in the
     * background, then call changed() so alarms and widgets pick up the new value.
     */
    public void setBrigade(int brigade) { prefs.edit().putInt("brigade", brigade).apply(); changed(); }
    public void setReminders(boolean value) { prefs.edit().putBoolean("reminders", value).apply(); changed(); }
    public void setLead(int minutes) { prefs.edit().putInt("lead", minutes).apply(); changed(); }
    public void setDayStart(LocalTime time) { prefs.edit().putString("dayStart", time.toString()).apply(); changed(); }
    public void setWake(Shift shift, LocalTime time) { prefs.edit().putString(shift == Shift.DAY ? "dayWake" : "nightWake", time.toString()).apply(); changed(); }
    public void setDark(boolean value) { prefs.edit().putBoolean("dark", value).apply(); changed(); }
    public void setWidgetStyle(String style) {
        // The reader falls back to neutral, but this setter throws on an unknown style instead of
        // storing it.
        if (!WIDGET_STYLE_MEME.equals(style) && !WIDGET_STYLE_NEUTRAL.equals(style) && !WIDGET_STYLE_RETRO.equals(style))
            throw new IllegalArgumentException("Неизвестный стиль виджета");
        prefs.edit().putString("widgetStyle", style).apply(); changed();
    }
    /**
     * Runs after every write: it reschedules the next reminder alarm and refreshes every widget.
     */
    private void changed() { Reminders.schedule(context); ShiftWidget.updateAll(context); }
    /**
     * Stores a new anchor with phases re-based for the schedule changes already saved. It also
     * marks the schedule confirmed, which reminder scheduling and delivery both require.
     */
    public void setAnchor(LocalDate anchor, int[] phases) {
        shiftOn(anchor, 1, anchor, phases);
        var effective = ScheduleAdjustments.effectiveDate(anchor, changes());
        // offset is how many days the anchor lies after its effective date, and each phase is
        // advanced by it modulo 4. For example, offset 3 turns phase 1 into floorMod(4, 4) = 0.
        // floorMod keeps the result in 0..3 even for negative sums, so offset -1 turns phase 0
        // into 3.
        var offset = ChronoUnit.DAYS.between(effective, anchor);
        var editor = prefs.edit().putString("anchor", anchor.toString()).putBoolean("confirmed", true);
        // phases must hold at least four entries, because indexes 0 to 3 are read.
        for (int i = 0; i < 4; i++) editor.putInt("phase" + i, Math.floorMod(phases[i] + offset, 4));
        editor.apply();
        changed();
    }
    /**
     * Parses the stored JSON array on every call and returns a new ArrayList that callers may
     * change. Malformed JSON becomes IllegalStateException, but a bad date still throws from
     * LocalDate.parse.
     */
    public List<ShiftChange> changes() {
        var result = new ArrayList<ShiftChange>();
        try {
            var array = new JSONArray(prefs.getString("changes", "[]"));
            for (int i = 0; i < array.length(); i++) {
                var item = array.getJSONObject(i);
                result.add(new ShiftChange(LocalDate.parse(item.getString("from")), item.getInt("delay")));
            }
            return result;
        } catch (JSONException error) {
            throw new IllegalStateException("Не удалось прочитать сдвиги графика", error);
        }
    }
    /**
     * Same scheme as changes(). A kind name that is not in Kind makes valueOf throw
     * IllegalArgumentException.
     */
    public List<PersonalException> exceptions() {
        var result = new ArrayList<PersonalException>();
        try {
            var array = new JSONArray(prefs.getString("exceptions", "[]"));
            for (int i = 0; i < array.length(); i++) {
                var item = array.getJSONObject(i);
                result.add(new PersonalException(item.getString("id"), item.getInt("brigade"), LocalDate.parse(item.getString("from")),
                    LocalDate.parse(item.getString("through")), Kind.valueOf(item.getString("kind"))));
            }
            return result;
        } catch (JSONException error) {
            throw new IllegalStateException("Не удалось прочитать личные изменения", error);
        }
    }
    /**
     * List edits read the whole list, change it and write it back. removeChange throws
     * IndexOutOfBoundsException for an index outside the list.
     */
    public void addChange(LocalDate from, int delayDays) { var list = changes(); list.add(new ShiftChange(from, delayDays)); saveChanges(list); }
    public void removeChange(int index) { var list = changes(); list.remove(index); saveChanges(list); }
    private void saveChanges(List<ShiftChange> changes) {
        var array = new JSONArray();
        try {
            for (var change : changes) array.put(new JSONObject().put("from", change.from().toString()).put("delay", change.delayDays()));
        } catch (JSONException error) { throw new IllegalStateException(error); }
        save("changes", array);
    }
    /**
     * A null id creates a new exception with a random UUID. An existing id is replaced, and the
     * new entry moves to the end of the list.
     */
    public void saveException(String id, int brigade, LocalDate from, LocalDate through, Kind kind) {
        var exception = new PersonalException(id == null ? UUID.randomUUID().toString() : id, brigade, from, through, kind);
        var list = exceptions(); list.removeIf(item -> item.id().equals(exception.id())); list.add(exception); saveExceptions(list);
    }
    public void removeException(String id) { var list = exceptions(); list.removeIf(item -> item.id().equals(id)); saveExceptions(list); }
    private void saveExceptions(List<PersonalException> exceptions) {
        var array = new JSONArray();
        try {
            for (var item : exceptions) array.put(new JSONObject().put("id", item.id()).put("brigade", item.brigade()).put("from", item.from().toString()).put("through", item.through().toString()).put("kind", item.kind().name()));
        } catch (JSONException error) { throw new IllegalStateException(error); }
        save("exceptions", array);
    }
    /**
     * Unlike the setters, list saves use commit() and throw if the write fails, so changed() runs
     * only after a successful write.
     */
    private void save(String key, JSONArray array) {
        if (!prefs.edit().putString(key, array.toString()).commit()) throw new IllegalStateException("Не удалось сохранить изменение");
        changed();
    }
}
