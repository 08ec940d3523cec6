/*
 * Drives StockWidgetProvider under Robolectric: widgets are placed through ShadowAppWidgetManager
 * and their rendered views are read back. Refreshes are triggered by the refresh button, explicit
 * broadcasts, unlock events and AppWidgetManager updates. at(...) fixes the time that
 * RefreshScheduler.isTradingTimeNow() sees, so whether a refresh fetches depends on that time.
 * runAndWait lets work started by a broadcast or click finish before the assertions, which cover
 * text, colours, row counts, the price stored after a fetch and the repeating refresh alarm.
 */
package com.example.widgetstocks;

import static com.example.widgetstocks.WidgetStart.resize;
import static com.example.widgetstocks.WidgetStart.runAndWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTest {
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    /**
     * The view read straight after placing already shows the portfolio, so creating the widget
     * runs the provider's update.
     */
    private int place() {
        return widgets.createWidget(StockWidgetProvider.class, R.layout.widget_stock);
    }

    /**
     * The explicit component sends the intent to the provider alone.
     */
    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action).setComponent(new ComponentName(context, StockWidgetProvider.class)));
    }

    /**
     * Runs the resize to completion and returns the view as redrawn for the new minimum height.
     */
    private View resized(int id, int minHeight) throws InterruptedException {
        runAndWait(() -> resize(context, id, minHeight));
        return widgets.getViewFor(id);
    }

    /**
     * Counts how many of the six stock rows are visible.
     */
    private static int visibleRows(View view) {
        int count = 0;
        for (int row : new int[]{R.id.widget_row_1, R.id.widget_row_2, R.id.widget_row_3,
                R.id.widget_row_4, R.id.widget_row_5, R.id.widget_row_6}) {
            count += view.findViewById(row).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return count;
    }

    /**
     * The first stock's stored price shows whether a fetch ran: it stays at the saved value unless
     * quotes were fetched.
     */
    private double storedPrice() {
        return StockRepository.getStocks(context).get(0).currentPrice;
    }

    @Test
    public void widgetShowsPortfolio() {
        // 600000: (11 − 10) × 100 = +100; 000001: (11.5 − 12) × 100 = −50. The total of 50 on a
        // cost of 2200 gives +2.27%.
        StockRepository.saveStocks(context, Arrays.asList(
                new Stock("600000", "浦发银行", 10, 100, 11, 2.5, Arrays.asList(10.5, 10.8, 11.0)),
                stock("000001", "平安银行", 12, 100, 11.5)));
        long refreshed = 1_700_000_000_000L;
        plainPrefs().edit().putLong("last_refresh", refreshed).apply();

        View view = widgets.getViewFor(place());

        assertEquals(context.getString(R.string.widget_title), text(view, R.id.widget_title));
        assertEquals("+2.27%", text(view, R.id.widget_profit_percent));
        // The row name carries the stock's daily change of 2.5, not its profit percent.
        assertEquals("浦发银行  +2.50%", text(view, R.id.widget_name_1));
        assertEquals("+100.00", text(view, R.id.widget_val_1));
        assertEquals("-50.00", text(view, R.id.widget_val_2));
        assertEquals(GAIN, ((TextView) view.findViewById(R.id.widget_val_1)).getCurrentTextColor());
        assertEquals(LOSS, ((TextView) view.findViewById(R.id.widget_val_2)).getCurrentTextColor());
        // An intraday price list yields a chart image.
        assertNotNull(((ImageView) view.findViewById(R.id.widget_chart_1)).getDrawable());
        // The expected time is formatted the same way as the widget's, from the stored refresh
        // time in the default locale and zone, rather than hard-coded.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(refreshed)),
                text(view, R.id.widget_time));
    }

    @Test
    public void emptyWatchlistAndLossStates() {
        // No stocks: the empty title, -- in place of a percent, and the stock lines hidden.
        View empty = widgets.getViewFor(place());
        assertEquals(context.getString(R.string.widget_title_empty), text(empty, R.id.widget_title));
        assertEquals("--", text(empty, R.id.widget_profit_percent));
        assertEquals(View.GONE, empty.findViewById(R.id.widget_stock_lines).getVisibility());

        // Stocks with buy price and quantity 0 form a watchlist: it gets its own title, a count in
        // place of the percent, and a label in place of each row's profit.
        save(stock("600000", "浦发银行", 0, 0, 10), stock("AAPL", "苹果", 0, 0, 190));
        View watchlist = widgets.getViewFor(place());
        assertEquals(context.getString(R.string.widget_watchlist_title), text(watchlist, R.id.widget_title));
        assertEquals("2 只", text(watchlist, R.id.widget_profit_percent));
        assertEquals("自选", text(watchlist, R.id.widget_val_1));

        // Buy 10, 100 shares, price 9: −100 on 1000 is −10.00%, drawn in the loss colour.
        save(stock("600000", "浦发银行", 10, 100, 9));
        View loss = widgets.getViewFor(place());
        assertEquals("-10.00%", text(loss, R.id.widget_profit_percent));
        assertEquals(LOSS, ((TextView) loss.findViewById(R.id.widget_profit_percent)).getCurrentTextColor());
        // A quantity without a buy price is a watchlist entry and adds no profit.
        save(stock("600000", "浦发银行", 10, 100, 9), stock("AAPL", "苹果", 0, 5, 190));
        assertEquals("-10.00%", text(widgets.getViewFor(place()), R.id.widget_profit_percent));
    }

    @Test
    public void rowsFollowWidgetHeight() throws Exception {
        // Seven stocks, one more than the six rows, so the visible row count is set by the height
        // alone.
        save(stock("1", "a", 1, 1, 1), stock("2", "b", 1, 1, 1), stock("3", "c", 1, 1, 1),
                stock("4", "d", 1, 1, 1), stock("5", "e", 1, 1, 1), stock("6", "f", 1, 1, 1), stock("7", "g", 1, 1, 1));
        int id = place();

        // Height 100 shows two rows and hides the profit amount; 150 shows four rows with the
        // amount; 170 shows all six.
        View small = resized(id, 100);
        assertEquals(2, visibleRows(small));
        assertEquals(View.GONE, small.findViewById(R.id.widget_profit_amount).getVisibility());
        View medium = resized(id, 150);
        assertEquals(4, visibleRows(medium));
        assertEquals(View.VISIBLE, medium.findViewById(R.id.widget_profit_amount).getVisibility());
        assertEquals(6, visibleRows(resized(id, 170)));
    }

    @Test
    public void refreshButtonFetchesInTradingHours() throws Exception {
        // A Wednesday at 10:00, inside the morning session.
        at("2026-12-16T10:00");
        StockRepository.setWidgetRefreshMinutes(context, 15);
        save(stock("600000", "浦发银行", 9, 100, 9.5));
        int id = place();

        // After the click's fetch, price 10.36 gives (10.36 − 9) × 100 = 136 on 900, which is
        // +15.11%.
        runAndWait(() -> widgets.getViewFor(id).findViewById(R.id.widget_refresh).performClick());

        assertEquals(10.36, storedPrice(), 1e-9);
        assertEquals("+15.11%", text(widgets.getViewFor(id), R.id.widget_profit_percent));
    }

    @Test
    public void refreshIsOffAtZeroMinutes() throws Exception {
        // An interval of 0 turns refresh off: the refresh broadcast fetches nothing and no alarm
        // is set, even in trading hours.
        at("2026-12-16T10:00");
        StockRepository.setWidgetRefreshMinutes(context, 0);
        save(stock("600000", "浦发银行", 9, 100, 9.5));

        runAndWait(() -> broadcast(StockWidgetProvider.ACTION_REFRESH));

        assertEquals(9.5, storedPrice(), 1e-9);
        assertTrue(shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void outsideTradingHoursRedrawsStoredDataWithoutFetching() throws Exception {
        // A Saturday, so there is no session.
        at("2026-12-19T10:00");
        StockRepository.setWidgetRefreshMinutes(context, 15);
        // The widget is placed before the stock is saved. The +10.00% checked below, (9.9 − 9) ×
        // 100 on 900, can therefore only come from the redraw that the refresh broadcast makes
        // from stored data; the alarm stays scheduled.
        int id = place();
        save(stock("600000", "浦发银行", 9, 100, 9.9));

        runAndWait(() -> broadcast(StockWidgetProvider.ACTION_REFRESH));

        assertEquals(9.9, storedPrice(), 1e-9);
        assertEquals("+10.00%", text(widgets.getViewFor(id), R.id.widget_profit_percent));
        assertEquals(1, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void unlockRefreshesOnlyAfterTheInterval() throws Exception {
        // Wednesday 14:00 falls in the afternoon session.
        at("2026-12-16T14:00");
        StockRepository.setWidgetRefreshMinutes(context, 15);
        save(stock("600000", "浦发银行", 9, 100, 9.5));
        // A last refresh one minute ago is within the 15-minute interval, so unlocking fetches
        // nothing; sixteen minutes ago is past it, and the unlock fetches.
        plainPrefs().edit().putLong("last_refresh", System.currentTimeMillis() - 60_000).apply();

        runAndWait(() -> broadcast(Intent.ACTION_USER_PRESENT));
        assertEquals(9.5, storedPrice(), 1e-9);

        plainPrefs().edit().putLong("last_refresh", System.currentTimeMillis() - 16 * 60_000).apply();
        runAndWait(() -> broadcast(Intent.ACTION_USER_PRESENT));
        assertEquals(10.36, storedPrice(), 1e-9);
    }

    @Test
    public void updateSchedulesRepeatingRefreshAndZeroCancelsIt() throws Exception {
        // The placed widget's update schedules a repeating alarm of 30 × 60 000 = 1 800 000 ms,
        // whose intent is the provider's ACTION_REFRESH.
        StockRepository.setWidgetRefreshMinutes(context, 30);
        int id = place();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(30 * 60_000L, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(StockWidgetProvider.ACTION_REFRESH, fired.getAction());
        assertEquals(StockWidgetProvider.class.getName(), fired.getComponent().getClassName());

        // After the interval is set to 0, an update broadcast for the same widget cancels the
        // alarm.
        StockRepository.setWidgetRefreshMinutes(context, 0);
        runAndWait(() -> context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, StockWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id})));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void tradingHoursAreWeekdaySessionsInclusive() {
        // The session edges 09:30, 11:30, 13:00 and 15:00 count as open; one minute outside, the
        // lunch break and a Saturday do not. The time string is the assertion message, naming the
        // case that fails.
        for (String open : new String[]{"2026-12-16T09:30", "2026-12-16T11:30", "2026-12-16T13:00", "2026-12-16T15:00"}) {
            at(open);
            assertTrue(open, RefreshScheduler.isTradingTimeNow());
        }
        for (String closed : new String[]{"2026-12-16T09:29", "2026-12-16T12:00", "2026-12-16T15:01", "2026-12-19T10:00"}) {
            at(closed);
            assertFalse(closed, RefreshScheduler.isTradingTimeNow());
        }
    }
}
