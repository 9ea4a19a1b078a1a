/*
 * Picks which date and shift the home widget highlights at a given moment, and whether that shift
 * is running now. Shift times come from one day-shift start: a DAY shift runs from it for 12
 * hours, and a NIGHT shift runs from 12 hours after it until the next day's start. Both are
 * computed in the zone of the supplied moment.
 */
package com.valleria.calendar;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;

/**
 * Home-widget focus rules: a running shift from yesterday or today wins,
 * then today's upcoming work shift, otherwise tomorrow.
 */
public record WidgetFocus(
    LocalDate date,
    ShiftSchedule.Shift shift,
    boolean active) {
  public WidgetFocus {
    Objects.requireNonNull(date, "date");
    Objects.requireNonNull(shift, "shift");
  }

  public static WidgetFocus choose(
      ZonedDateTime now,
      ShiftSchedule.Shift yesterday,
      ShiftSchedule.Shift today,
      ShiftSchedule.Shift tomorrow,
      LocalTime dayShiftStart) {
    Objects.requireNonNull(now, "now");
    Objects.requireNonNull(yesterday, "yesterday");
    Objects.requireNonNull(today, "today");
    Objects.requireNonNull(tomorrow, "tomorrow");
    Objects.requireNonNull(dayShiftStart, "dayStart");
    LocalDate currentDate = now.toLocalDate();
    LocalDate yesterdayDate = currentDate.minusDays(1);
    // Yesterday is checked first because its night shift runs into today: with a 07:00 start,
    // yesterday's night lasts until 07:00 today, so at 03:00 it wins.
    if (isActive(now, yesterdayDate, yesterday, dayShiftStart)) {
      return new WidgetFocus(yesterdayDate, yesterday, true);
    }
    if (isActive(now, currentDate, today, dayShiftStart)) {
      return new WidgetFocus(currentDate, today, true);
    }
    if (isWork(today) && startAt(currentDate, today, dayShiftStart, now.getZone()).isAfter(now)) {
      return new WidgetFocus(currentDate, today, false);
    }
    // Tomorrow is chosen even when it is an off day.
    return new WidgetFocus(currentDate.plusDays(1), tomorrow, false);
  }

  public LocalDate secondaryDate(LocalDate currentDate) {
    Objects.requireNonNull(currentDate, "today");
    // When the focus is today, the second date is tomorrow; when the focus is yesterday or
    // tomorrow, it is today.
    return date.equals(currentDate) ? currentDate.plusDays(1) : currentDate;
  }

  private static boolean isActive(
      ZonedDateTime now,
      LocalDate date,
      ShiftSchedule.Shift shift,
      LocalTime dayShiftStart) {
    if (!isWork(shift)) {
      return false;
    }
    ZonedDateTime start = startAt(date, shift, dayShiftStart, now.getZone());
    ZonedDateTime end = endAt(date, shift, dayShiftStart, now.getZone());
    // Start is inclusive and end exclusive, so at 07:00 a night shift has ended and the day shift
    // has begun.
    return !now.isBefore(start) && now.isBefore(end);
  }

  private static boolean isWork(ShiftSchedule.Shift shift) {
    return shift == ShiftSchedule.Shift.DAY || shift == ShiftSchedule.Shift.NIGHT;
  }

  public static ZonedDateTime startAt(
      LocalDate date,
      ShiftSchedule.Shift shift,
      LocalTime dayShiftStart,
      ZoneId zone) {
    // Hours are added to the local time before the zone is attached.
    return date.atTime(dayShiftStart).plusHours(shift == ShiftSchedule.Shift.DAY ? 0 : 12).atZone(zone);
  }

  public static ZonedDateTime endAt(
      LocalDate date,
      ShiftSchedule.Shift shift,
      LocalTime dayShiftStart,
      ZoneId zone) {
    return date.atTime(dayShiftStart).plusHours(shift == ShiftSchedule.Shift.DAY ? 12 : 24).atZone(zone);
  }
}
