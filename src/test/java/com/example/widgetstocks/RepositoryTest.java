/*
 * Exercises StockRepository against the Android context that AppTest supplies. It covers the stock
 * list, settings with their clamping and fallbacks, the AI token's move into SecureStore, AI
 * analysis history, price alerts, JSON export and import, profit history, and close and position
 * records. Each test writes through the repository's static methods and reads back, sometimes
 * through plainPrefs() or SecureStore directly to check where a value lives. Expected numbers
 * follow from buy price, quantity and current price: profit is (current − buy) × quantity, and
 * percentages are rounded to two places.
 */
package com.example.widgetstocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class RepositoryTest extends AppTest {
    /**
     * Taken in the CHINA zone, in LocalDate's ISO form, to match the date the repository gives
     * today's live profit record; JUnit 4 builds a fresh instance, and so a fresh value, for every
     * test method.
     */
    private final String today = LocalDate.now(CHINA).toString();

    @Test
    public void stocksRoundTripThroughJson() {
        // The first stock fills every field through the full constructor; the second comes from
        // the stock(...) helper with buy price and quantity 0, a watchlist entry that has only a
        // price.
        StockRepository.saveStocks(context, Arrays.asList(
                new Stock("600000", "浦发银行", 9.5, 100, 10.2, 1.5, Arrays.asList(10.0, 10.2)), stock("AAPL", "苹果", 0, 0, 190)));

        List<Stock> stocks = StockRepository.getStocks(context);

        assertEquals(2, stocks.size());
        Stock first = stocks.get(0);
        assertEquals("600000", first.symbol);
        assertEquals("浦发银行", first.name);
        assertEquals(9.5, first.buyPrice, 0);
        assertEquals(100, first.quantity, 0);
        assertEquals(10.2, first.currentPrice, 0);
        assertEquals(1.5, first.dailyChangePercent, 0);
        assertEquals(Arrays.asList(10.0, 10.2), first.intradayPrices);
        // (10.2 − 9.5) × 100 = 70; the tiny delta absorbs binary rounding of the doubles.
        assertEquals(70, first.profit(), 1e-9);
        // 70 / (9.5 × 100) × 100 = 7.368…, so the 0.005 delta accepts the result whether or not it
        // is rounded to two places.
        assertEquals(7.37, first.profitPercent(), 0.005);
        // A zero buy price must give 0 rather than the NaN or infinity that dividing by a zero
        // cost would give.
        assertEquals(0, stocks.get(1).profitPercent(), 0);
    }

    @Test
    public void settingsAreNormalised() {
        // With nothing stored, the app refresh interval reads as 5 minutes.
        assertEquals(5, StockRepository.getAppRefreshMinutes(context));
        // Out-of-range values are clamped on the way through: −5 reads back as 0 and 200 as 120.
        StockRepository.setAppRefreshMinutes(context, -5);
        assertEquals(0, StockRepository.getAppRefreshMinutes(context));
        StockRepository.setAppRefreshMinutes(context, 200);
        assertEquals(120, StockRepository.getAppRefreshMinutes(context));

        // Until minutes are saved, the legacy refresh mode decides.
        assertEquals(0, StockRepository.getWidgetRefreshMinutes(context));
        // Storing the legacy REFRESH_60_MIN mode makes the widget interval read 60 until explicit
        // minutes are saved; after that, the saved 30 takes over.
        StockRepository.setRefreshMode(context, StockRepository.REFRESH_60_MIN);
        assertEquals(StockRepository.REFRESH_60_MIN, StockRepository.getRefreshMode(context));
        assertEquals(60, StockRepository.getWidgetRefreshMinutes(context));
        StockRepository.setWidgetRefreshMinutes(context, 30);
        assertEquals(30, StockRepository.getWidgetRefreshMinutes(context));

        // Xueqiu is not kept as a choice: after storing it, the provider reads back as Tencent,
        // while AllTick below is kept.
        StockRepository.setQuoteProvider(context, StockRepository.PROVIDER_XUEQIU);
        assertEquals(StockRepository.PROVIDER_TENCENT, StockRepository.getQuoteProvider(context));
        StockRepository.setQuoteProvider(context, StockRepository.PROVIDER_ALLTICK);
        assertEquals(StockRepository.PROVIDER_ALLTICK, StockRepository.getQuoteProvider(context));
        // The AllTick token is trimmed on the way through.
        StockRepository.setAllTickToken(context, "  abc ");
        assertEquals("abc", StockRepository.getAllTickToken(context));

        assertEquals(StockRepository.AI_SERVER_URL, StockRepository.getAiServerUrl(context));
        StockRepository.setAiServerUrl(context, "https://analysis-old.example/x");
        assertEquals(StockRepository.AI_SERVER_URL, StockRepository.getAiServerUrl(context));
        StockRepository.setAiServerUrl(context, " myhost:8000/ ");
        assertEquals("http://myhost:8000/api/v1/stock/analyze", StockRepository.getAiServerUrl(context));
        StockRepository.setAiServerUrl(context, "https://ai.test/api/run");
        assertEquals("https://ai.test/api/run", StockRepository.getAiServerUrl(context));
        StockRepository.setAiServerUrl(context, "Https://ai.test/api/run");
        assertEquals("Https://ai.test/api/run", StockRepository.getAiServerUrl(context));

        // An unknown mode such as neon falls back to UI_MODE_SYSTEM.
        StockRepository.setUiMode(context, "neon");
        assertEquals(StockRepository.UI_MODE_SYSTEM, StockRepository.getUiMode(context));
        StockRepository.setUiMode(context, StockRepository.UI_MODE_DARK);
        assertEquals(StockRepository.UI_MODE_DARK, StockRepository.getUiMode(context));

        // Before any index quote is stored, the snapshot carries a default name and a price of 0.
        StockRepository.MarketIndexSnapshot index = StockRepository.getMarketIndexSnapshot(context);
        assertEquals("上证指数", index.name);
        assertEquals(0, index.price, 0);
    }

    @Test
    public void aiTokenIsKeptInSecureStore() {
        assertEquals("", StockRepository.getAiAuthToken(context));
        assertFalse(StockRepository.hasCustomAiAuthToken(context));

        // Writes the token straight into plain preferences, padded with spaces; commit() writes
        // synchronously, so the next read sees it.
        plainPrefs().edit().putString("ai_auth_token", " plain ").commit();
        // The read trims the token, copies it into SecureStore and removes the plain key, as the
        // next three checks show.
        assertEquals("plain", StockRepository.getAiAuthToken(context));
        assertTrue(StockRepository.hasCustomAiAuthToken(context));
        assertFalse(plainPrefs().contains("ai_auth_token"));
        assertEquals("plain", SecureStore.getString(context, "ai_auth_token", ""));

        // A later plain token never overwrites the stored one, and is removed all the same.
        plainPrefs().edit().putString("ai_auth_token", "other").commit();
        assertEquals("plain", StockRepository.getAiAuthToken(context));
        assertFalse(plainPrefs().contains("ai_auth_token"));

        // The setter trims as well.
        StockRepository.setAiAuthToken(context, " mine ");
        assertEquals("mine", StockRepository.getAiAuthToken(context));
    }

    @Test
    public void aiHistoryNewestFirstCappedAndDeletesOne() {
        Stock stock = stock("600000", "浦发银行", 9, 100, 10);
        // Thirty-one records are saved, then a blank one that is expected to be ignored. The list
        // is capped at 30, newest first, so 分析1 is dropped and 分析2 is last.
        for (int i = 1; i <= 31; i++) {
            StockRepository.saveAiAnalysisRecord(context, stock, "分析" + i);
        }
        StockRepository.saveAiAnalysisRecord(context, stock, "  ");
        List<StockRepository.AiAnalysisRecord> records = StockRepository.getAiAnalysisRecords(context);
        assertEquals(30, records.size());
        assertEquals("分析31", records.get(0).analysis);
        assertEquals("分析2", records.get(29).analysis);
        // The record keeps the position's profit at the time of saving: (10 − 9) × 100 = 100.
        assertEquals(100, records.get(0).profit, 1e-9);

        // Saving 分析31 again pushes the list to 31, and the cap drops 分析2, leaving the new 分析31,
        // the old 分析31, then 分析30 down to 分析3. Deleting the old record leaves 29 with 分析30 second,
        // so a delete removes one record even when another has the same text.
        StockRepository.saveAiAnalysisRecord(context, stock, "分析31");
        assertTrue(StockRepository.deleteAiAnalysisRecord(context, records.get(0)));
        records = StockRepository.getAiAnalysisRecords(context);
        assertEquals(29, records.size());
        assertEquals("分析31", records.get(0).analysis);
        assertEquals("分析30", records.get(1).analysis);
    }

    @Test
    public void priceAlertsLifecycle() {
        Stock held = stock("600000", "浦发银行", 9, 100, 10);
        // With current price 10, a target equal to the price counts as ABOVE, and a target of 8 is
        // BELOW.
        StockRepository.PriceAlert atPrice = StockRepository.savePriceAlert(context, held, 10, "a");
        StockRepository.PriceAlert below = StockRepository.savePriceAlert(context, held, 8, "b");
        // This stock has current price 0, so the direction is decided against the buy price 12:
        // target 11 is BELOW.
        StockRepository.PriceAlert fromBuy = StockRepository.savePriceAlert(context, stock("000001", "平安银行", 12, 100, 0), 11, "c");
        // A target of 0 is refused and nothing is saved, which is why three alerts are active.
        assertNull(StockRepository.savePriceAlert(context, held, 0, "d"));
        assertEquals(StockRepository.PriceAlert.DIRECTION_ABOVE, atPrice.direction);
        assertEquals(StockRepository.PriceAlert.DIRECTION_BELOW, below.direction);
        assertEquals(StockRepository.PriceAlert.DIRECTION_BELOW, fromBuy.direction);
        // The newest alert is listed first.
        assertEquals("000001", StockRepository.getPriceAlerts(context).get(0).symbol);
        assertEquals(3, StockRepository.activePriceAlertCount(context));

        // Against prices 10 and 11, the ABOVE-10 and BELOW-11 alerts fire, since reaching the
        // target counts, and BELOW-8 does not. Fired alerts go inactive, so a second check returns
        // nothing.
        List<Stock> prices = Arrays.asList(stock("600000", "浦发银行", 9, 100, 10), stock("000001", "平安银行", 12, 100, 11));
        assertEquals(2, StockRepository.checkPriceAlerts(context, prices).size());
        assertEquals(1, StockRepository.activePriceAlertCount(context));
        assertTrue(StockRepository.checkPriceAlerts(context, prices).isEmpty());

        // Reopening makes the ABOVE-10 alert active again, and the same prices fire it once more.
        assertTrue(StockRepository.reopenPriceAlert(context, atPrice));
        assertEquals(1, StockRepository.checkPriceAlerts(context, prices).size());

        // The symbol is matched after trimming, and price 7 fires the BELOW-8 alert.
        assertEquals(1, StockRepository.checkPriceAlerts(context, Arrays.asList(stock(" 600000 ", "浦发银行", 9, 100, 7))).size());
        // Deleting twice returns false the second time; fired alerts stay in the list, so two of
        // the three remain.
        assertTrue(StockRepository.deletePriceAlert(context, below));
        assertFalse(StockRepository.deletePriceAlert(context, below));
        assertEquals(2, StockRepository.getPriceAlerts(context).size());
    }

    @Test
    public void exportHoldsAllDataAndImportsBack() throws Exception {
        save(stock("600000", "浦发银行", 9, 100, 10));
        StockRepository.setAllTickToken(context, "tk");
        StockRepository.setAiAuthToken(context, "secret");
        StockRepository.savePriceAlert(context, stock("600000", "浦发银行", 9, 100, 10), 11, "");

        // The export must show the app marker, the stocks, the alerts and the AllTick token, but
        // the AI token appears only as a configured flag, and its text must occur nowhere in the
        // output.
        String exported = StockRepository.exportDataJson(context);

        JSONObject root = new JSONObject(exported);
        assertEquals("WEESTOCK", root.getString("app"));
        assertEquals("浦发银行", root.getJSONArray("stocks").getJSONObject(0).getString("name"));
        assertEquals(1, root.getJSONArray("priceAlerts").length());
        assertEquals("tk", root.getJSONObject("settings").getString("allTickToken"));
        assertTrue(root.getJSONObject("settings").getBoolean("aiAuthTokenConfigured"));
        assertFalse(exported.contains("secret"));

        // save() with no stocks runs before the import, so the price checked next must come from
        // the imported data.
        save();
        StockRepository.importDataJson(context, exported);
        // The exported current price 10 survives the round trip.
        assertEquals(10, StockRepository.getStocks(context).get(0).currentPrice, 0);
    }

    @Test
    public void importReplacesAndNormalises() throws Exception {
        // An AI record saved before the import is expected to be gone afterwards, although the
        // file carries no AI history.
        StockRepository.saveAiAnalysisRecord(context, stock("600000", "浦发银行", 9, 100, 10), "旧分析");
        String json = "{\"stocks\":[{\"symbol\":\"600000\",\"name\":\"浦发银行\",\"buyPrice\":9,\"quantity\":100},"
                + "{\"symbol\":\"  \"},{\"symbol\":\"AAPL\"}],"
                + "\"profitHistory\":[{\"date\":\"2026-01-02\",\"profit\":10},{\"profit\":5}],"
                + "\"priceAlerts\":[{\"symbol\":\"aapl\",\"targetPrice\":200.456,\"direction\":\"up\"},{\"symbol\":\"x\"}],"
                + "\"settings\":{\"quoteProvider\":\"xueqiu\",\"widgetRefreshMinutes\":500,\"uiMode\":\"neon\"}}";

        // The preview counts raw entries: three stocks including the blank symbol, and two profit
        // rows including the one without a date. Having no closeHistory key gives 0 close records.
        StockRepository.ImportPreview preview = StockRepository.previewImportData(json);
        assertEquals(3, preview.stockCount);
        assertEquals(2, preview.profitRecordCount);
        assertEquals(0, preview.closeRecordCount);

        // The import drops the blank-symbol stock and the dateless profit row, giving counts of 2
        // and 1.
        StockRepository.ImportPreview imported = StockRepository.importDataJson(context, json);
        assertEquals(2, imported.stockCount);
        assertEquals(1, imported.profitRecordCount);
        // The AAPL entry has only a symbol, so its name, buy price and intraday prices take empty
        // defaults.
        Stock watch = StockRepository.getStocks(context).get(1);
        assertEquals("", watch.name);
        assertEquals(0, watch.buyPrice, 0);
        assertTrue(watch.intradayPrices.isEmpty());
        // The alert symbol is upper-cased and 200.456 is rounded to two places as 200.46.
        // Direction "up" reads as ABOVE, and the alert with no target is dropped.
        StockRepository.PriceAlert alert = StockRepository.getPriceAlerts(context).get(0);
        assertEquals("AAPL", alert.symbol);
        assertEquals(200.46, alert.targetPrice, 1e-9);
        assertEquals(StockRepository.PriceAlert.DIRECTION_ABOVE, alert.direction);
        assertEquals(1, StockRepository.getPriceAlerts(context).size());
        assertTrue(StockRepository.getAiAnalysisRecords(context).isEmpty());
        // Imported settings get the same normalising as the setters: xueqiu becomes Tencent, 500
        // is clamped to 120 and neon becomes system.
        assertEquals(StockRepository.PROVIDER_TENCENT, StockRepository.getQuoteProvider(context));
        assertEquals(120, StockRepository.getWidgetRefreshMinutes(context));
        assertEquals(StockRepository.UI_MODE_SYSTEM, StockRepository.getUiMode(context));

        // Truncated JSON throws JSONException and leaves the two stocks from the earlier import in
        // place, so a failed parse replaces nothing.
        try {
            StockRepository.importDataJson(context, "{\"stocks\":[");
            fail();
        } catch (JSONException expected) {
            assertEquals(2, StockRepository.getStocks(context).size());
        }

        // Settings that the file leaves out keep their present values.
        StockRepository.setQuoteProvider(context, StockRepository.PROVIDER_ALLTICK);
        StockRepository.setAllTickToken(context, "tk");
        StockRepository.setUiMode(context, StockRepository.UI_MODE_DARK);
        // last_refresh is written to plain preferences directly, to check that the import leaves
        // it alone.
        plainPrefs().edit().putLong("last_refresh", 1234L).commit();
        StockRepository.importDataJson(context, "{\"settings\":{\"widgetRefreshMinutes\":15}}");
        assertEquals(StockRepository.PROVIDER_ALLTICK, StockRepository.getQuoteProvider(context));
        assertEquals("tk", StockRepository.getAllTickToken(context));
        assertEquals(StockRepository.UI_MODE_DARK, StockRepository.getUiMode(context));
        assertEquals(1234L, StockRepository.getLastRefreshTime(context));
    }

    @Test
    public void profitHistoryWithTodayFromLivePrices() {
        // A stored record with profit 30 and cost 1000 comes before today.
        StockRepository.saveProfitRecord(context, "2026-01-02", 30, 1000);
        // Buy 9, 100 shares, price 10: profit 100 on a cost of 900.
        save(stock("600000", "浦发银行", 9, 100, 10));

        // The percent is 100 / 900 × 100 = 11.111…, rounded to 11.11, and dailyChange is 100 − 30
        // = 70 against the stored record.
        StockRepository.ProfitRecord live = StockRepository.todayLiveProfitRecord(context);
        assertEquals(today, live.date);
        assertEquals(100, live.profit, 1e-9);
        assertEquals(11.11, live.percent, 1e-9);
        assertEquals(70, live.dailyChange, 1e-9);
        // The preview list adds today's live record after the stored one without saving it, so
        // only one record stays stored.
        assertEquals(today, StockRepository.getProfitRecordsWithTodayPreview(context).get(1).date);
        assertEquals(1, StockRepository.getProfitRecords(context).size());

        // Saving today's record stores the same daily change and a per-symbol profit map, and
        // moves the last record date to today.
        assertTrue(StockRepository.saveTodayProfitRecord(context));
        assertEquals(today, StockRepository.getLastProfitRecordDate(context));
        assertEquals(70, StockRepository.getProfitRecords(context).get(1).dailyChange, 1e-9);
        assertEquals(100, StockRepository.getProfitRecords(context).get(1).stockProfits.get("600000"), 1e-9);
    }

    @Test
    public void profitRecordsReplaceSameDateAndFillDailyChanges() throws Exception {
        // Two saves on the same date: the later profit 70 replaces 50. Records come back sorted by
        // date, even though the earlier date was saved second.
        StockRepository.saveProfitRecord(context, "2026-01-03", 50, 1000);
        StockRepository.saveProfitRecord(context, "2026-01-02", 30, 1000);
        StockRepository.saveProfitRecord(context, "2026-01-03", 70, 1000);
        List<StockRepository.ProfitRecord> records = StockRepository.getProfitRecords(context);
        assertEquals(2, records.size());
        assertEquals(70, records.get(1).profit, 0);
        // 70 / 1000 × 100 = 7. The dailyChange 70 − 30 = 40 is taken from the record of the date
        // before, not from the one saved before.
        assertEquals(7, records.get(1).percent, 1e-9);
        assertEquals(40, records.get(1).dailyChange, 1e-9);

        // The imported profit history is given out of order and replaces the stored records. The
        // earliest record gets its own profit 100 as its daily change, since nothing precedes it,
        // and the later one gets 130 − 100 = 30.
        StockRepository.importDataJson(context, "{\"profitHistory\":[{\"date\":\"2026-01-03\",\"profit\":130},"
                + "{\"date\":\"2026-01-02\",\"profit\":100}]}");
        records = StockRepository.getProfitRecords(context);
        assertEquals(100, records.get(0).dailyChange, 1e-9);
        assertEquals(30, records.get(1).dailyChange, 1e-9);

        // With only a watchlist stock there is no cost, so there is no live record and saving
        // today's record returns false.
        save(stock("AAPL", "苹果", 0, 0, 190));
        assertNull(StockRepository.todayLiveProfitRecord(context));
        assertFalse(StockRepository.saveTodayProfitRecord(context));
    }

    @Test
    public void closingAPositionIsRecordedAndReviewed() throws Exception {
        // Yesterday's profit record holds 80 for 600000 in stockProfits, which the close record
        // compares against.
        String yesterday = LocalDate.now(CHINA).minusDays(1).toString();
        StockRepository.importDataJson(context, "{\"profitHistory\":[{\"date\":\"" + yesterday
                + "\",\"profit\":80,\"cost\":900,\"stockProfits\":{\"600000\":80}}],"
                + "\"closeHistory\":[{\"closedAt\":\"2020-01-01 10:00\",\"symbol\":\"sh999999\",\"quantity\":10,\"sellPrice\":5},"
                + "{\"closedAt\":\"2020-01-02 10:00\",\"symbol\":\" 000001 \",\"quantity\":10,\"sellPrice\":12}]}");

        // Selling 100 shares bought at 9 for 10.5 gives profit 150 and percent 150 / 900 = 16.67.
        // The change is 150 − 80 = 70, or 70 / 900 = 7.78 of cost.
        StockRepository.CloseRecord record = StockRepository.saveCloseRecord(context, stock("600000", "浦发银行", 9, 100, 10), 10.5);

        assertEquals(150, record.profit, 1e-9);
        assertEquals(16.67, record.percent, 1e-9);
        assertEquals(80, record.previousProfit, 1e-9);
        assertEquals(70, record.changeProfit, 1e-9);
        assertEquals(7.78, record.changePercent, 1e-9);
        // Close records are listed by closing time, newest first, so the one just saved leads.
        assertEquals("600000", StockRepository.getCloseRecords(context).get(0).symbol);

        // Two records get review prices: the new 600000 and the padded 000001 after trimming.
        // sh999999 gets none and keeps 0 as the third and oldest. The prices 10.36 and 11.70 come
        // from the quote source, not from this test's data.
        assertEquals(2, StockRepository.refreshCloseRecordPrices(context));
        List<StockRepository.CloseRecord> reviewed = StockRepository.getCloseRecords(context);
        assertEquals(10.36, reviewed.get(0).reviewPrice, 1e-9);
        assertFalse(reviewed.get(0).reviewedAt.isEmpty());
        assertEquals(11.70, reviewed.get(1).reviewPrice, 1e-9);
        assertEquals(0, reviewed.get(2).reviewPrice, 0);
    }

    @Test
    public void positionChangesListedNewestFirst() throws Exception {
        // An imported position record with no type is expected to read as 调整.
        StockRepository.importDataJson(context, "{\"positionHistory\":[{\"changedAt\":\"2020-01-01 10:00\",\"symbol\":\"AAPL\"}]}");

        // The old cost 9 × 100 = 900 comes from the stock. The new cost 2000 equals both 900 + 11
        // × 100 and 10 × 200, so this test does not tell which formula the repository uses.
        StockRepository.CostChangeRecord record = StockRepository.savePositionChangeRecord(
                context, stock("600000", "浦发银行", 9, 100, 10), "加仓", 11, 100, 10, 200, 0);

        assertEquals(900, record.oldCost, 1e-9);
        assertEquals(2000, record.newCost, 1e-9);
        assertEquals(100, record.oldQuantity, 1e-9);
        // Newest first: the record just saved, then the imported one.
        List<StockRepository.CostChangeRecord> records = StockRepository.getCostChangeRecords(context);
        assertEquals("加仓", records.get(0).type);
        assertEquals("调整", records.get(1).type);
    }
}
