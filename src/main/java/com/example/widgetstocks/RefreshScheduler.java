package com.example.widgetstocks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Schedules the widget's periodic refresh and tells whether the A-share market is open.
 */
final class RefreshScheduler {
    private static final ZoneId SHANGHAI = ZoneId.of("Asia/Shanghai");

    /** Package-private so that tests can fix the time. */
    static Clock clock = Clock.system(SHANGHAI);

    private RefreshScheduler() {
    }

    /**
     * An inexact repeating alarm lets the system batch wake-ups; zero or fewer minutes turn the
     * schedule off.
     */
    static void apply(Context context) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        Intent intent = new Intent(context, StockWidgetProvider.class);
        intent.setAction(StockWidgetProvider.ACTION_REFRESH);
        // Request code 2003 keeps this apart from the widget's own 2001 and 2002 intents.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                2003,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        int minutes = StockRepository.getWidgetRefreshMinutes(context);
        if (minutes <= 0) {
            alarmManager.cancel(pendingIntent);
            return;
        }
        long intervalMs = minutes * 60L * 1000L;
        alarmManager.setInexactRepeating(
                AlarmManager.RTC,
                System.currentTimeMillis() + intervalMs,
                intervalMs,
                pendingIntent
        );
    }

    /**
     * Weekdays 09:30-11:30 and 13:00-15:00 in Shanghai, both ends included.
     */
    static boolean isTradingTimeNow() {
        ZonedDateTime now = ZonedDateTime.now(clock.withZone(SHANGHAI));
        DayOfWeek day = now.getDayOfWeek();
        if (day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY) {
            return false;
        }
        LocalTime time = now.toLocalTime();
        return within(time, LocalTime.of(9, 30), LocalTime.of(11, 30))
                || within(time, LocalTime.of(13, 0), LocalTime.of(15, 0));
    }

    private static boolean within(LocalTime time, LocalTime start, LocalTime end) {
        return !time.isBefore(start) && !time.isAfter(end);
    }
}
