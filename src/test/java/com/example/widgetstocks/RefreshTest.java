/*
 * Tests the refresh path end to end against the local QuoteServer: the main screen after its own
 * refresh; doGlobalRefresh updating index, prices, close records, profit records, alerts and the
 * widget; alert notifications; partial failures in refreshPrices; mock prices; and the AllTick
 * limits and errors. Each test saves its stocks through save and reads results back through
 * StockRepository, so the expected numbers follow from stubs/quotes.tsv.
 */
package com.example.widgetstocks;

import static com.example.widgetstocks.WidgetStart.runAndWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class RefreshTest extends AppTest {
    private List<Notification> notifications() {
        // Reads every notification posted so far through Robolectric's shadow NotificationManager.
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void mainScreenShowsRefreshedPortfolio() throws Exception {
        // Two holdings and one watchlist entry; sh999999 has no quote, so it keeps its stored 5.5.
        save(stock("600000", "浦发银行", 9, 100, 9.5), stock("sh999999", "未知股", 5, 10, 5.5), stock("AAPL", "苹果", 0, 0, 180));
        MainActivity[] activity = new MainActivity[1];

        // runAndWait joins the refresh thread that onCreate starts and runs the render it posts,
        // so the assertions see refreshed prices.
        runAndWait(() -> activity[0] = Robolectric.buildActivity(MainActivity.class).setup().get());

        assertEquals("上证指数  3371.85  +0.65%", text(activity[0].getWindow().getDecorView(), R.id.main_index));
        LinearLayout rows = activity[0].findViewById(R.id.main_stocks);
        // Profit is (10.36 - 9) * 100 = 136.00.
        assertEquals("浦发银行  600000\n10.36  +3.60%  +136.00", ((TextView) rows.getChildAt(0)).getText().toString());
        // Unquoted, so the stored 5.5 stays: (5.5 - 5) * 10 = +5.00.
        assertEquals("未知股  sh999999\n5.50  +0.00%  +5.00", ((TextView) rows.getChildAt(1)).getText().toString());
        assertEquals("苹果  AAPL\n187.80  -1.16%  自选", ((TextView) rows.getChildAt(2)).getText().toString());
        // Total profit 136 + 5 = 141 on a cost of 900 + 50 = 950 gives 14.84 percent; the
        // watchlist AAPL adds nothing.
        assertEquals("累计盈亏 +141.00  (+14.84%)", text(activity[0].getWindow().getDecorView(), R.id.main_summary));
        // Alert notifications need the user's leave from Android 13 on.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity[0]).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void globalRefreshUpdatesEverything() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // A placed widget, so the refresh has one to redraw.
        int id = widgets.createWidget(StockWidgetProvider.class, R.layout.widget_stock);
        Stock held = stock("600000", "浦发银行", 9, 100, 9.5);
        save(held);
        // Saved while the price is 9.5 with a target of 10.3; the quoted 10.36 passes it, so the
        // refresh triggers the alert and posts one notification.
        StockRepository.savePriceAlert(context, held, 10.3, "突破");
        StockRepository.saveCloseRecord(context, stock("000001", "平安银行", 12.5, 100, 12), 12);

        // Called directly on the test thread, so nothing needs waiting for.
        StockRepository.doGlobalRefresh(context);

        StockRepository.MarketIndexSnapshot index = StockRepository.getMarketIndexSnapshot(context);
        assertEquals("上证指数", index.name);
        assertEquals(3371.85, index.price, 1e-9);
        assertEquals(10.36, StockRepository.getStocks(context).get(0).currentPrice, 1e-9);
        // The close record's review price becomes the quote for 000001, not the stored 12.
        assertEquals(11.70, StockRepository.getCloseRecords(context).get(0).reviewPrice, 1e-9);
        StockRepository.ProfitRecord today = StockRepository.getProfitRecords(context).get(0);
        assertEquals(136, today.profit, 1e-9);
        assertFalse(StockRepository.getPriceAlerts(context).get(0).triggeredAt.isEmpty());
        assertEquals(1, notifications().size());
        // The widget shows the single holding's percent: 136 / 900 * 100 = 15.11.
        assertEquals("+15.11%", text(widgets.getViewFor(id), R.id.widget_profit_percent));
    }

    @Test
    public void triggeredAlertsAreNotified() {
        StockRepository.PriceAlert first = StockRepository.savePriceAlert(context, stock("600000", "浦发银行", 9, 100, 10), 10.5, "突破前高");
        StockRepository.PriceAlert second = StockRepository.savePriceAlert(context, stock("AAPL", "苹果", 0, 0, 190), 180, "");

        PriceAlertNotifier.notifyTriggeredAlerts(context, Collections.emptyList());
        assertTrue(notifications().isEmpty());

        // Neither price has reached its target; the notifier posts whatever alerts it is given.
        PriceAlertNotifier.notifyTriggeredAlerts(context, Arrays.asList(first, second));
        List<Notification> posted = notifications();
        assertEquals(2, posted.size());
        String all = "";
        for (Notification notification : posted) {
            all += notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " ";
        }
        // The order of the notifications is not checked, so titles and texts are joined and
        // searched together.
        assertTrue(all, all.contains("浦发银行") && all.contains("10.50") && all.contains("突破前高") && all.contains("苹果"));
    }

    @Test
    public void refreshPricesAppliesQuotesAndKeepsStocksWithout() {
        // The stored name is replaced by the quoted one; the second stock has no quote.
        save(new Stock("600000", "旧名", 9, 100, 9.5, 0, Collections.emptyList()), stock("sh999999", "未知股", 5, 10, 5.5));

        StockRepository.RefreshResult result = StockRepository.refreshPrices(context);

        // One quoted and one missing: a missing quote counts as failed without setting lastError.
        assertEquals(1, result.updated);
        assertEquals(1, result.failed);
        assertNull(result.lastError);
        List<Stock> stored = StockRepository.getStocks(context);
        assertEquals("浦发银行", stored.get(0).name);
        assertEquals(10.36, stored.get(0).currentPrice, 1e-9);
        assertEquals(3.6, stored.get(0).dailyChangePercent, 1e-9);
        assertFalse(stored.get(0).intradayPrices.isEmpty());
        assertEquals(5.5, stored.get(1).currentPrice, 1e-9);
        assertTrue(StockRepository.getLastRefreshTime(context) > 0);
    }

    @Test
    public void mockPricesMoveWithinEightPercent() {
        // AAPL at a price of 0 checks that a zero price is moved to the floor of 0.01.
        save(stock("600000", "浦发银行", 9, 100, 10), stock("AAPL", "苹果", 0, 0, 0));

        List<Stock> moved = StockRepository.refreshWithMockPrices(context);

        Stock first = moved.get(0);
        // Eight percent either side of 10 gives 9.2 to 10.8.
        assertTrue(first.currentPrice >= 9.2 && first.currentPrice <= 10.8);
        // The change is measured from the previous price of 10, within 0.06 points.
        assertEquals((first.currentPrice / 10 - 1) * 100, first.dailyChangePercent, 0.06);
        assertEquals(0.01, moved.get(1).currentPrice, 1e-9);
        assertEquals(first.currentPrice, StockRepository.getStocks(context).get(0).currentPrice, 1e-9);
    }

    @Test
    public void allTickLimitsAndErrors() {
        StockRepository.setQuoteProvider(context, StockRepository.PROVIDER_ALLTICK);
        // The surrounding spaces are trimmed, since the refresh still succeeds with this token.
        StockRepository.setAllTickToken(context, " " + TOKEN + " ");
        // Six stocks, one more than the free tier's five per request; 600000 carries an intraday
        // series of its own.
        save(new Stock("600000", "浦发银行", 9, 100, 9.5, 0, Arrays.asList(9.4, 9.5)), stock("000001.SZ", "b", 1, 1, 1),
                stock("000002", "c", 1, 1, 1), stock("00700", "d", 1, 1, 1), stock("AAPL", "e", 1, 1, 1), stock("02202", "f", 1, 1, 7));

        StockRepository.RefreshResult overFive = StockRepository.refreshPrices(context);
        assertEquals("AllTick 免费档单次最多 5 只，已优先刷新前 5 只", overFive.lastError);
        assertEquals(5, overFive.updated);
        assertEquals(1, overFive.failed);
        Stock first = StockRepository.getStocks(context).get(0);
        assertEquals(10.36, first.currentPrice, 1e-9);
        // The AllTick quote has no series, so the stored one is kept.
        assertEquals(Arrays.asList(9.4, 9.5), first.intradayPrices);

        save(stock("sh999999", "未知股", 5, 10, 5.5));
        StockRepository.RefreshResult empty = StockRepository.refreshPrices(context);
        // A batch that returns no quote at all is reported as an error.
        assertTrue(empty.lastError, empty.lastError.startsWith("AllTick 未返回行情"));

        StockRepository.setAllTickToken(context, "refused");
        long before = StockRepository.getLastRefreshTime(context);
        save(stock("600000", "浦发银行", 9, 100, 9.5));
        StockRepository.RefreshResult thrown = StockRepository.refreshPrices(context);
        assertEquals("AllTick Token 无效或已过期", thrown.lastError);
        assertEquals(1, thrown.failed);
        assertEquals(9.5, StockRepository.getStocks(context).get(0).currentPrice, 1e-9);
        // A thrown error leaves the stock's price and the last refresh time as they were.
        assertEquals(before, StockRepository.getLastRefreshTime(context));
    }
}
