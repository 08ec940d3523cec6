/*
 * Persists the app's state in one private SharedPreferences file as JSON strings and primitives:
 * held stocks, daily profit snapshots, position-change and close histories, AI analysis history,
 * price alerts, refresh and UI settings, and a cached market index, while the AI auth token goes
 * through SecureStore. Each list is read by parsing its whole stored array and written by
 * re-serialising the whole list, so every list change is a read-modify-write of one string.
 * doGlobalRefresh ties the parts together: quotes from QuoteClient are saved into the stock list,
 * which then feeds today's profit snapshot and the alert check, and widgets are redrawn last.
 * Export and import carry the same data as one JSON document, with each imported record normalised
 * before it overwrites the stored lists.
 */
package com.example.widgetstocks;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder: the private constructor blocks instances, and methods that touch storage
 * take a Context only to reach the preferences file or SecureStore.
 */
final class StockRepository {
    /**
     * Provider identifiers. getQuoteProvider and setQuoteProvider keep only PROVIDER_ALLTICK;
     * every other value, including PROVIDER_MOCK and PROVIDER_XUEQIU, is read back and stored as
     * PROVIDER_TENCENT.
     */
    static final String PROVIDER_MOCK = "mock";
    static final String PROVIDER_XUEQIU = "xueqiu";
    static final String PROVIDER_TENCENT = "tencent";
    static final String PROVIDER_ALLTICK = "alltick";

    /**
     * Values of the older single refresh setting. They are now read only by
     * getWidgetRefreshMinutes, as the fallback when no widget minute value has been saved.
     */
    static final String REFRESH_MANUAL = "manual";
    static final String REFRESH_15_MIN = "15";
    static final String REFRESH_60_MIN = "60";
    /**
     * Accepted UI modes; getUiMode, setUiMode and import all turn any other string into
     * UI_MODE_SYSTEM.
     */
    static final String UI_MODE_SYSTEM = "system";
    static final String UI_MODE_LIGHT = "light";
    static final String UI_MODE_DARK = "dark";

    /**
     * Name of the single private preferences file that holds every KEY_* entry below.
     */
    private static final String PREFS = "stock_prefs";
    /**
     * List keys such as this one hold a whole JSON array as one string and read back as "[]" when
     * absent.
     */
    private static final String KEY_STOCKS = "stocks";
    private static final String KEY_REFRESH_MODE = "refresh_mode";
    /**
     * Minute intervals for in-app and widget refresh, both stored through clampRefreshMinutes, so
     * they stay in 0 to 120 with 0 meaning no timed refresh.
     */
    private static final String KEY_APP_REFRESH_MINUTES = "app_refresh_minutes";
    private static final String KEY_WIDGET_REFRESH_MINUTES = "widget_refresh_minutes";
    private static final String KEY_QUOTE_PROVIDER = "quote_provider";
    private static final String KEY_ALLTICK_TOKEN = "alltick_token";
    /**
     * Used as the key in SecureStore; in plain preferences it only survives until
     * migratePlainAiTokenIfNeeded moves the value out and deletes it.
     */
    private static final String KEY_AI_AUTH_TOKEN = "ai_auth_token";
    private static final String KEY_AI_SERVER_URL = "ai_server_url";
    private static final String KEY_AI_HISTORY = "ai_history";
    private static final String KEY_PRICE_ALERTS = "price_alerts";
    private static final String KEY_MARKET_INDEX_NAME = "market_index_name";
    /**
     * Price and percent are stored as the raw bits of a double through putLong, because the
     * preferences API has no double type.
     */
    private static final String KEY_MARKET_INDEX_PRICE = "market_index_price";
    private static final String KEY_MARKET_INDEX_PERCENT = "market_index_percent";
    private static final String KEY_UI_MODE = "ui_mode";
    private static final String KEY_PROFIT_HISTORY = "profit_history";
    private static final String KEY_CLOSE_HISTORY = "close_history";
    private static final String KEY_COST_HISTORY = "cost_history";
    /**
     * Epoch milliseconds of the last refresh that updated at least one quote; 0 when none has
     * happened yet.
     */
    private static final String KEY_LAST_REFRESH = "last_refresh";
    /**
     * Every timestamp and every "today" date here is taken in this zone, so the day boundary for
     * profit snapshots does not move with the device time zone.
     */
    private static final ZoneId CHINA_ZONE = ZoneId.of("Asia/Shanghai");
    /**
     * Upper bound on stored AI analyses; both saveAiAnalysisRecord and normalizedAiHistory stop at
     * this count.
     */
    private static final int MAX_AI_HISTORY = 30;
    /**
     * Default AI endpoint; normalizeAiServerUrl returns it for empty input and for every address
     * it recognises.
     */
    static final String AI_SERVER_URL = "https://analysis-main.example/api/v1/stock/analyze";

    private StockRepository() {
    }

    /**
     * Parses the stored array into Stock objects in stored order; missing data yields an empty
     * list.
     */
    static List<Stock> getStocks(Context context) {
        String json = prefs(context).getString(KEY_STOCKS, "[]");
        List<Stock> stocks = new ArrayList<>();
        try {
            // A malformed array string throws here and yields an empty list; an entry that is not
            // an object throws inside the loop and returns only the stocks read before it.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                stocks.add(Stock.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
        }
        return stocks;
    }

    /**
     * Replaces the whole stored list; a stock whose toJson throws is silently left out of the
     * saved array.
     */
    static void saveStocks(Context context, List<Stock> stocks) {
        JSONArray array = new JSONArray();
        for (Stock stock : stocks) {
            try {
                array.put(stock.toJson());
            } catch (JSONException ignored) {
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getStocks call right after sees the new list.
        prefs(context).edit().putString(KEY_STOCKS, array.toString()).apply();
    }

    /**
     * Reads the older mode value, defaulting to manual; the stored string is returned unchecked.
     */
    static String getRefreshMode(Context context) {
        return prefs(context).getString(KEY_REFRESH_MODE, REFRESH_MANUAL);
    }

    static void setRefreshMode(Context context, String refreshMode) {
        prefs(context).edit().putString(KEY_REFRESH_MODE, refreshMode).apply();
    }

    /**
     * Defaults to 5 minutes when nothing has been saved.
     */
    static int getAppRefreshMinutes(Context context) {
        return prefs(context).getInt(KEY_APP_REFRESH_MINUTES, 5);
    }

    /**
     * Values pass through clampRefreshMinutes first, so 200 is stored as 120 and -5 as 0.
     */
    static void setAppRefreshMinutes(Context context, int minutes) {
        prefs(context).edit().putInt(KEY_APP_REFRESH_MINUTES, clampRefreshMinutes(minutes)).apply();
    }

    /**
     * A saved minute value wins; otherwise the older mode string is mapped, so "15" gives 15, "60"
     * gives 60 and manual or anything else gives 0.
     */
    static int getWidgetRefreshMinutes(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.contains(KEY_WIDGET_REFRESH_MINUTES)) {
            // The default 15 is never used, because contains() has just confirmed the key exists.
            return prefs.getInt(KEY_WIDGET_REFRESH_MINUTES, 15);
        }
        return legacyRefreshModeToMinutes(getRefreshMode(context));
    }

    static void setWidgetRefreshMinutes(Context context, int minutes) {
        prefs(context).edit().putInt(KEY_WIDGET_REFRESH_MINUTES, clampRefreshMinutes(minutes)).apply();
    }

    /**
     * Narrows any stored value to the two live providers, so an old "mock" or "xueqiu" entry reads
     * as PROVIDER_TENCENT.
     */
    static String getQuoteProvider(Context context) {
        String provider = prefs(context).getString(KEY_QUOTE_PROVIDER, PROVIDER_TENCENT);
        return PROVIDER_ALLTICK.equals(provider) ? PROVIDER_ALLTICK : PROVIDER_TENCENT;
    }

    /**
     * Normalises before storing, with the same rule as the getter, so the stored value is always
     * one of the two live providers.
     */
    static void setQuoteProvider(Context context, String provider) {
        if (!PROVIDER_ALLTICK.equals(provider)) {
            provider = PROVIDER_TENCENT;
        }
        prefs(context).edit().putString(KEY_QUOTE_PROVIDER, provider).apply();
    }

    /**
     * Returns an empty string when no token has been set.
     */
    static String getAllTickToken(Context context) {
        return prefs(context).getString(KEY_ALLTICK_TOKEN, "");
    }

    static void setAllTickToken(Context context, String token) {
        // Null is stored as an empty string and surrounding whitespace is trimmed.
        prefs(context).edit().putString(KEY_ALLTICK_TOKEN, token == null ? "" : token.trim()).apply();
    }

    /**
     * The stored value goes through normalizeAiServerUrl on every read, so entries saved before a
     * normalisation rule existed still come back in the current form.
     */
    static String getAiServerUrl(Context context) {
        return normalizeAiServerUrl(prefs(context).getString(KEY_AI_SERVER_URL, AI_SERVER_URL));
    }

    static void setAiServerUrl(Context context, String url) {
        // Stores the normalised form, so empty input saves AI_SERVER_URL.
        prefs(context).edit().putString(KEY_AI_SERVER_URL, normalizeAiServerUrl(url)).apply();
    }

    /**
     * Returns a fixed label; the context argument is not used.
     */
    static String getAiServerDisplayName(Context context) {
        return "当前服务器： 🇯🇵 ";
    }

    /**
     * Rebuilds the snapshot saved by saveMarketIndexSnapshot; with nothing saved, price and
     * percent decode the bits of 0.0 back to 0.0 and the name falls back to the fixed default.
     */
    static MarketIndexSnapshot getMarketIndexSnapshot(Context context) {
        SharedPreferences prefs = prefs(context);
        return new MarketIndexSnapshot(
                prefs.getString(KEY_MARKET_INDEX_NAME, "上证指数"),
                Double.longBitsToDouble(prefs.getLong(KEY_MARKET_INDEX_PRICE, Double.doubleToLongBits(0))),
                Double.longBitsToDouble(prefs.getLong(KEY_MARKET_INDEX_PERCENT, Double.doubleToLongBits(0)))
        );
    }

    /**
     * Skips null quotes and non-positive prices, so a failed fetch keeps the last good snapshot
     * instead of overwriting it with zeros.
     */
    private static void saveMarketIndexSnapshot(Context context, QuoteClient.StockQuote quote) {
        if (quote == null || quote.price <= 0) {
            return;
        }
        prefs(context).edit()
                .putString(KEY_MARKET_INDEX_NAME, quote.name == null || quote.name.isEmpty() ? "上证指数" : quote.name)
                .putLong(KEY_MARKET_INDEX_PRICE, Double.doubleToLongBits(round2(quote.price)))
                .putLong(KEY_MARKET_INDEX_PERCENT, Double.doubleToLongBits(round2(quote.changePercent)))
                .apply();
    }

    /**
     * Fetches one fixed index symbol through PROVIDER_TENCENT whatever provider the user chose;
     * any exception is swallowed so a failed index fetch never stops the stock refresh that
     * follows.
     */
    private static void refreshMarketIndexSnapshot(Context context) {
        try {
            List<String> symbols = Collections.singletonList("SH000001");
            Map<String, QuoteClient.StockQuote> quotes = QuoteClient.fetchPrices(PROVIDER_TENCENT, symbols);
            // The result map is looked up with the same symbol string that was requested; a
            // missing entry passes null, which saveMarketIndexSnapshot ignores.
            saveMarketIndexSnapshot(context, quotes.get("SH000001"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Migration runs first so a token still kept in plain preferences is moved into SecureStore
     * before it is read; with no stored token the build-time default is returned.
     */
    static String getAiAuthToken(Context context) {
        migratePlainAiTokenIfNeeded(context);
        return SecureStore.getString(context, KEY_AI_AUTH_TOKEN, defaultAiAuthToken());
    }

    static void setAiAuthToken(Context context, String token) {
        // Null becomes an empty string and whitespace is trimmed; the value is written straight to
        // SecureStore, not to the preferences file.
        SecureStore.putString(context, KEY_AI_AUTH_TOKEN, token == null ? "" : token.trim());
    }

    static boolean hasCustomAiAuthToken(Context context) {
        // Migrates first, so a token left in plain preferences counts as custom once it has been
        // moved.
        migratePlainAiTokenIfNeeded(context);
        return SecureStore.contains(context, KEY_AI_AUTH_TOKEN);
    }

    /**
     * Parses the history in stored order, which saveAiAnalysisRecord keeps newest first.
     */
    static List<AiAnalysisRecord> getAiAnalysisRecords(Context context) {
        String json = prefs(context).getString(KEY_AI_HISTORY, "[]");
        List<AiAnalysisRecord> records = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject returns null for non-object entries, so they are skipped instead
                // of ending the read.
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    AiAnalysisRecord record = AiAnalysisRecord.fromJson(object);
                    // Records with a blank symbol or blank analysis text are dropped, so they
                    // never reach the UI or export.
                    if (!record.symbol.trim().isEmpty() && !record.analysis.trim().isEmpty()) {
                        records.add(record);
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        return records;
    }

    /**
     * Null stock, null text or whitespace-only text saves nothing.
     */
    static void saveAiAnalysisRecord(Context context, Stock stock, String text) {
        if (stock == null || text == null || text.trim().isEmpty()) {
            return;
        }
        // Reads through the filtering getter, so blank records already in storage are dropped by
        // this rewrite.
        List<AiAnalysisRecord> records = new ArrayList<>(getAiAnalysisRecords(context));
        // Inserting at index 0 keeps the list newest first.
        records.add(0, AiAnalysisRecord.fromStock(stock, text));
        // Trims from the end, dropping the oldest; with 30 stored records, adding one removes the
        // former 30th.
        while (records.size() > MAX_AI_HISTORY) {
            records.remove(records.size() - 1);
        }
        JSONArray array = new JSONArray();
        for (AiAnalysisRecord record : records) {
            try {
                array.put(record.toJson());
            } catch (JSONException ignored) {
            }
        }
        prefs(context).edit().putString(KEY_AI_HISTORY, array.toString()).apply();
    }

    /**
     * Removes only the first record that sameRecord matches, returning true if one was removed.
     */
    static boolean deleteAiAnalysisRecord(Context context, AiAnalysisRecord target) {
        if (target == null) {
            return false;
        }

        List<AiAnalysisRecord> records = new ArrayList<>(getAiAnalysisRecords(context));
        boolean deleted = false;
        JSONArray array = new JSONArray();
        for (AiAnalysisRecord record : records) {
            // The deleted flag stops a second identical record from also being removed.
            if (!deleted && record.sameRecord(target)) {
                deleted = true;
                continue;
            }
            try {
                array.put(record.toJson());
            } catch (JSONException ignored) {
            }
        }

        // Storage is rewritten only when something was removed, so a miss leaves the stored string
        // untouched.
        if (deleted) {
            prefs(context).edit().putString(KEY_AI_HISTORY, array.toString()).apply();
        }
        return deleted;
    }

    /**
     * Reads alerts, drops those with an empty symbol or a non-positive target, and sorts newest
     * first.
     */
    static List<PriceAlert> getPriceAlerts(Context context) {
        String json = prefs(context).getString(KEY_PRICE_ALERTS, "[]");
        List<PriceAlert> alerts = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // Non-object entries are skipped rather than ending the read.
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    PriceAlert alert = PriceAlert.fromJson(object);
                    if (!alert.symbol.isEmpty() && alert.targetPrice > 0) {
                        alerts.add(alert);
                    }
                }
            }
        } catch (JSONException ignored) {
            // A malformed stored string fails when the array is built, so this returns an empty
            // list.
            return alerts;
        }
        // createdAt uses the "yyyy-MM-dd HH:mm" pattern, whose text order matches time order, so
        // comparing right to left sorts newest first; ties keep their stored order because the
        // sort is stable.
        Collections.sort(alerts, (left, right) -> right.createdAt.compareTo(left.createdAt));
        return alerts;
    }

    /**
     * Builds an alert for the stock at the rounded target, prepends it and saves; returns null and
     * saves nothing when the stock is null, its symbol is blank or the target is not positive.
     */
    static PriceAlert savePriceAlert(Context context, Stock stock, double targetPrice, String reason) {
        if (stock == null || stock.symbol.trim().isEmpty() || targetPrice <= 0) {
            return null;
        }
        // The direction is judged against the live price, or the buy price when no live price is
        // known yet.
        double basePrice = stock.currentPrice > 0 ? stock.currentPrice : stock.buyPrice;
        // A target at or above the base watches for a rise, anything lower for a fall; with base
        // 10.00, target 11 gives above and 9 gives below, and a target equal to the base gives
        // above, which the next check already counts as hit.
        String direction = targetPrice >= basePrice ? PriceAlert.DIRECTION_ABOVE : PriceAlert.DIRECTION_BELOW;
        PriceAlert alert = PriceAlert.create(stock, round2(targetPrice), direction, reason);
        // Reads through the filtering getter, so the saved list is also cleaned of invalid alerts.
        List<PriceAlert> alerts = new ArrayList<>(getPriceAlerts(context));
        alerts.add(0, alert);
        savePriceAlerts(context, alerts);
        return alert;
    }

    /**
     * Counts alerts that are enabled and have not yet fired; a fired alert has a non-empty
     * triggeredAt.
     */
    static int activePriceAlertCount(Context context) {
        int count = 0;
        for (PriceAlert alert : getPriceAlerts(context)) {
            if (alert.enabled && alert.triggeredAt.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes the first alert that sameAlert matches and saves only when one was found.
     */
    static boolean deletePriceAlert(Context context, PriceAlert target) {
        if (target == null) {
            return false;
        }
        List<PriceAlert> alerts = new ArrayList<>(getPriceAlerts(context));
        boolean deleted = false;
        List<PriceAlert> remaining = new ArrayList<>();
        for (PriceAlert alert : alerts) {
            if (!deleted && alert.sameAlert(target)) {
                deleted = true;
                continue;
            }
            remaining.add(alert);
        }
        if (deleted) {
            savePriceAlerts(context, remaining);
        }
        return deleted;
    }

    /**
     * Replaces the first matching alert with its reopened copy, enabled and with triggeredAt
     * cleared, so checkPriceAlerts can fire it again.
     */
    static boolean reopenPriceAlert(Context context, PriceAlert target) {
        if (target == null) {
            return false;
        }
        List<PriceAlert> alerts = new ArrayList<>(getPriceAlerts(context));
        boolean changed = false;
        List<PriceAlert> result = new ArrayList<>();
        for (PriceAlert alert : alerts) {
            if (!changed && alert.sameAlert(target)) {
                result.add(alert.reopened());
                changed = true;
            } else {
                result.add(alert);
            }
        }
        if (changed) {
            savePriceAlerts(context, result);
        }
        return changed;
    }

    /**
     * Compares each pending alert with the latest price of its stock, marks hits as fired with the
     * current time, and returns only the alerts that fired in this call.
     */
    static List<PriceAlert> checkPriceAlerts(Context context, List<Stock> stocks) {
        if (stocks == null || stocks.isEmpty()) {
            // No stocks or no alerts means nothing can fire and nothing is written.
            return Collections.emptyList();
        }
        List<PriceAlert> alerts = new ArrayList<>(getPriceAlerts(context));
        if (alerts.isEmpty()) {
            return Collections.emptyList();
        }

        // Symbols are matched trimmed and case-insensitively, as PriceAlert stores them. If two
        // stocks share a symbol, the later one in the list wins.
        Map<String, Stock> byCode = new HashMap<>();
        for (Stock stock : stocks) {
            // Uppercase with Locale.ROOT so the key matches the symbol form the PriceAlert
            // constructor stores.
            byCode.put(stock.symbol.trim().toUpperCase(Locale.ROOT), stock);
        }

        // Minute-precision timestamp in the same pattern as createdAt, so triggered and created
        // times sort alike.
        String now = LocalDateTime.now(CHINA_ZONE)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        boolean changed = false;
        List<PriceAlert> nextAlerts = new ArrayList<>();
        List<PriceAlert> triggered = new ArrayList<>();
        for (PriceAlert alert : alerts) {
            Stock stock = byCode.get(alert.symbol.toUpperCase(Locale.ROOT));
            // Alerts with no matching stock, disabled or already fired alerts, and stocks without
            // a positive live price pass through unchanged.
            if (stock == null || !alert.enabled || !alert.triggeredAt.isEmpty() || stock.currentPrice <= 0) {
                nextAlerts.add(alert);
                continue;
            }

            // Above alerts fire when the price reaches or passes the target and below alerts when
            // it falls to or under it; a below alert at 9.50 fires at 9.48 but not at 9.51.
            boolean hit = PriceAlert.DIRECTION_ABOVE.equals(alert.direction)
                    ? stock.currentPrice >= alert.targetPrice
                    : stock.currentPrice <= alert.targetPrice;

            if (hit) {
                // The fired copy is disabled and stamped with now, so it stays out of later checks
                // until reopenPriceAlert clears it.
                PriceAlert updated = alert.triggered(stock.currentPrice, now);
                nextAlerts.add(updated);
                triggered.add(updated);
                changed = true;
            } else {
                // A miss still records the latest price, but counts as a change only when the
                // rounded price moved, so steady prices cause no write.
                nextAlerts.add(alert.withLastPrice(stock.currentPrice));
                changed = changed || round2(alert.lastPrice) != round2(stock.currentPrice);
            }
        }

        // One write covers all fired alerts and price updates; it keeps the order of the list read
        // above.
        if (changed) {
            savePriceAlerts(context, nextAlerts);
        }
        return triggered;
    }

    /**
     * Returns the stored mode only if it is light or dark, otherwise system.
     */
    static String getUiMode(Context context) {
        String mode = prefs(context).getString(KEY_UI_MODE, UI_MODE_SYSTEM);
        if (UI_MODE_LIGHT.equals(mode) || UI_MODE_DARK.equals(mode)) {
            return mode;
        }
        return UI_MODE_SYSTEM;
    }

    static void setUiMode(Context context, String uiMode) {
        String mode = UI_MODE_LIGHT.equals(uiMode) || UI_MODE_DARK.equals(uiMode) ? uiMode : UI_MODE_SYSTEM;
        prefs(context).edit().putString(KEY_UI_MODE, mode).apply();
    }

    /**
     * Builds one JSON document holding every stored list and the main settings, pretty-printed
     * with a two-space indent.
     */
    static String exportDataJson(Context context) throws JSONException {
        JSONObject root = new JSONObject();
        // The app name, schemaVersion 1 and the export time identify the document; import reads
        // none of these three fields.
        root.put("app", "WEESTOCK");
        root.put("schemaVersion", 1);
        root.put("exportedAt", LocalDateTime.now(CHINA_ZONE)
                .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));

        JSONArray stocks = new JSONArray();
        // Every list is read through its getter, so the export carries the same filtered and
        // sorted data the UI sees.
        for (Stock stock : getStocks(context)) {
            stocks.put(stock.toJson());
        }
        root.put("stocks", stocks);

        JSONArray profitHistory = new JSONArray();
        // getProfitRecords has already filled in missing daily changes, so every exported record
        // carries a dailyChange value.
        for (ProfitRecord record : getProfitRecords(context)) {
            JSONObject object = new JSONObject();
            object.put("date", record.date);
            object.put("profit", record.profit);
            object.put("cost", record.cost);
            object.put("percent", record.percent);
            object.put("dailyChange", record.dailyChange);
            object.put("stockProfits", stockProfitsToJson(record.stockProfits));
            profitHistory.put(object);
        }
        root.put("profitHistory", profitHistory);

        JSONArray positionHistory = new JSONArray();
        // Field names match those saveCostChangeRecords writes and normalizedPositionHistory reads
        // back.
        for (CostChangeRecord record : getCostChangeRecords(context)) {
            JSONObject object = new JSONObject();
            object.put("changedAt", record.changedAt);
            object.put("symbol", record.symbol);
            object.put("name", record.name);
            object.put("type", record.type);
            object.put("tradePrice", record.tradePrice);
            object.put("tradeQuantity", record.tradeQuantity);
            object.put("oldBuyPrice", record.oldBuyPrice);
            object.put("newBuyPrice", record.newBuyPrice);
            object.put("oldQuantity", record.oldQuantity);
            object.put("newQuantity", record.newQuantity);
            object.put("oldCost", record.oldCost);
            object.put("newCost", record.newCost);
            object.put("realizedProfit", record.realizedProfit);
            positionHistory.put(object);
        }
        root.put("positionHistory", positionHistory);

        JSONArray closeHistory = new JSONArray();
        // Field names match those saveCloseRecords writes and normalizedCloseHistory reads back.
        for (CloseRecord record : getCloseRecords(context)) {
            JSONObject object = new JSONObject();
            object.put("closedAt", record.closedAt);
            object.put("symbol", record.symbol);
            object.put("name", record.name);
            object.put("buyPrice", record.buyPrice);
            object.put("sellPrice", record.sellPrice);
            object.put("quantity", record.quantity);
            object.put("cost", record.cost);
            object.put("profit", record.profit);
            object.put("percent", record.percent);
            object.put("previousProfit", record.previousProfit);
            object.put("changeProfit", record.changeProfit);
            object.put("changePercent", record.changePercent);
            object.put("reviewPrice", record.reviewPrice);
            object.put("reviewChangePercent", record.reviewChangePercent);
            object.put("reviewedAt", record.reviewedAt);
            closeHistory.put(object);
        }
        root.put("closeHistory", closeHistory);

        JSONArray aiHistory = new JSONArray();
        for (AiAnalysisRecord record : getAiAnalysisRecords(context)) {
            aiHistory.put(record.toJson());
        }
        root.put("aiHistory", aiHistory);

        JSONArray priceAlerts = new JSONArray();
        for (PriceAlert alert : getPriceAlerts(context)) {
            priceAlerts.put(alert.toJson());
        }
        root.put("priceAlerts", priceAlerts);

        JSONObject settings = new JSONObject();
        settings.put("quoteProvider", getQuoteProvider(context));
        settings.put("allTickToken", getAllTickToken(context));
        settings.put("aiServerUrl", getAiServerUrl(context));
        // Only whether a token exists is exported, never the token; because getAiAuthToken falls
        // back to the build-time default, this is also true when just that default is non-empty.
        settings.put("aiAuthTokenConfigured", !getAiAuthToken(context).isEmpty());
        settings.put("appRefreshMinutes", getAppRefreshMinutes(context));
        settings.put("widgetRefreshMinutes", getWidgetRefreshMinutes(context));
        settings.put("uiMode", getUiMode(context));
        settings.put("lastRefreshTime", getLastRefreshTime(context));
        root.put("settings", settings);

        // toString(2) indents nested values by two spaces per level.
        return root.toString(2);
    }

    /**
     * Counts entries in four of the arrays without parsing or filtering them; a missing array
     * counts as 0, so these numbers can exceed what importDataJson later keeps.
     */
    static ImportPreview previewImportData(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        return new ImportPreview(
                root.optJSONArray("stocks") == null ? 0 : root.optJSONArray("stocks").length(),
                root.optJSONArray("profitHistory") == null ? 0 : root.optJSONArray("profitHistory").length(),
                root.optJSONArray("positionHistory") == null ? 0 : root.optJSONArray("positionHistory").length(),
                root.optJSONArray("closeHistory") == null ? 0 : root.optJSONArray("closeHistory").length()
        );
    }

    /**
     * Replaces the stored lists with the normalised contents of the document and, when a settings
     * object is present, its settings; returns the counts actually kept.
     */
    static ImportPreview importDataJson(Context context, String json) throws JSONException {
        // An invalid document throws here, before any preference is touched.
        JSONObject root = new JSONObject(json);

        // Each normaliser turns a missing array into an empty one, so a document without, say,
        // priceAlerts clears the stored alerts on import.
        JSONArray stocks = normalizedStocks(root.optJSONArray("stocks"));
        JSONArray profitHistory = normalizedProfitHistory(root.optJSONArray("profitHistory"));
        JSONArray positionHistory = normalizedPositionHistory(root.optJSONArray("positionHistory"));
        JSONArray closeHistory = normalizedCloseHistory(root.optJSONArray("closeHistory"));
        JSONArray aiHistory = normalizedAiHistory(root.optJSONArray("aiHistory"));
        JSONArray priceAlerts = normalizedPriceAlerts(root.optJSONArray("priceAlerts"));
        JSONObject settings = root.optJSONObject("settings");

        // All list and setting writes go through this one editor and land together on apply.
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putString(KEY_STOCKS, stocks.toString());
        editor.putString(KEY_PROFIT_HISTORY, profitHistory.toString());
        editor.putString(KEY_COST_HISTORY, positionHistory.toString());
        editor.putString(KEY_CLOSE_HISTORY, closeHistory.toString());
        editor.putString(KEY_AI_HISTORY, aiHistory.toString());
        editor.putString(KEY_PRICE_ALERTS, priceAlerts.toString());

        // Without a settings object every current setting stays as it is.
        if (settings != null) {
            // Each setting falls back to its current value when the key is missing, and values are
            // normalised the same way as by the setters.
            editor.putString(KEY_QUOTE_PROVIDER, PROVIDER_ALLTICK.equals(settings.optString("quoteProvider", getQuoteProvider(context))) ? PROVIDER_ALLTICK : PROVIDER_TENCENT);
            editor.putString(KEY_ALLTICK_TOKEN, settings.optString("allTickToken", getAllTickToken(context)));
            editor.putString(KEY_AI_SERVER_URL, normalizeAiServerUrl(settings.optString("aiServerUrl", getAiServerUrl(context))));
            // A non-blank imported token goes straight to SecureStore, outside the editor, so it
            // is saved even before the editor applies.
            if (!settings.optString("aiAuthToken", "").trim().isEmpty()) {
                setAiAuthToken(context, settings.optString("aiAuthToken", "").trim());
            }
            // Imported intervals are clamped to 0..120 like the setters do.
            editor.putInt(KEY_APP_REFRESH_MINUTES, clampRefreshMinutes(settings.optInt("appRefreshMinutes", getAppRefreshMinutes(context))));
            editor.putInt(KEY_WIDGET_REFRESH_MINUTES, clampRefreshMinutes(settings.optInt("widgetRefreshMinutes", getWidgetRefreshMinutes(context))));
            String uiMode = settings.optString("uiMode", getUiMode(context));
            editor.putString(KEY_UI_MODE, UI_MODE_LIGHT.equals(uiMode) || UI_MODE_DARK.equals(uiMode) ? uiMode : UI_MODE_SYSTEM);
            // Missing lastRefreshTime keeps the current stored time.
            editor.putLong(KEY_LAST_REFRESH, settings.optLong("lastRefreshTime", getLastRefreshTime(context)));
        }
        editor.apply();

        // Counts come from the normalised arrays, so skipped entries are not counted.
        return new ImportPreview(
                stocks.length(),
                profitHistory.length(),
                positionHistory.length(),
                closeHistory.length()
        );
    }

    /**
     * Runs a full refresh cycle: prices first, then close-record reviews, then, only if at least
     * one quote updated, today's profit snapshot and the alert check with its notifications, and
     * finally a redraw of every widget.
     */
    static void doGlobalRefresh(Context context) {
        RefreshResult result = refreshPrices(context);
        refreshCloseRecordPrices(context);
        if (result.updated > 0) {
            // Must follow refreshPrices because todayLiveProfitRecord reads the stock list that
            // refreshPrices just saved.
            saveTodayProfitRecord(context);
            // Alerts are checked against the in-memory refreshed list, which matches what was
            // saved.
            List<PriceAlert> triggeredAlerts = checkPriceAlerts(context, result.stocks);
            PriceAlertNotifier.notifyTriggeredAlerts(context, triggeredAlerts);
        }
        // Widgets are redrawn even when no quote updated, so they still show the stored data.
        StockWidgetProvider.updateAllWidgets(context);
    }

    /**
     * Epoch milliseconds of the last refresh that updated at least one quote, or 0 when none has.
     */
    static long getLastRefreshTime(Context context) {
        return prefs(context).getLong(KEY_LAST_REFRESH, 0);
    }

    /**
     * Fetches quotes for every held stock, writes back updated prices and returns counts of
     * updated and failed stocks along with the last error message, if any.
     */
    static RefreshResult refreshPrices(Context context) {
        // The market index snapshot is refreshed first, with failures ignored.
        refreshMarketIndexSnapshot(context);
        String provider = getQuoteProvider(context);
        if (PROVIDER_MOCK.equals(provider)) {
            List<Stock> stocks = refreshWithMockPrices(context);
            if (!stocks.isEmpty()) {
                markLastRefresh(context);
            }
            return new RefreshResult(stocks, stocks.size(), 0, null);
        }

        List<Stock> stocks = getStocks(context);
        if (stocks.isEmpty()) {
            // No held stocks means no fetch, no write and no change to the last refresh time.
            return new RefreshResult(stocks, 0, 0, null);
        }

        List<String> symbols = new ArrayList<>();
        for (Stock stock : stocks) {
            symbols.add(stock.symbol);
        }

        int updated = 0;
        int failed = 0;
        String lastError = null;
        List<Stock> refreshed = new ArrayList<>();
        try {
            // Set before the fetch as a warning when more than five symbols are held; an empty
            // result or an exception below replaces it.
            if (PROVIDER_ALLTICK.equals(provider) && symbols.size() > 5) {
                lastError = "AllTick 免费档单次最多 5 只，已优先刷新前 5 只";
            }
            // The AllTick token is passed for every provider; symbols go in as stored, and results
            // are looked up by their uppercase form.
            Map<String, QuoteClient.StockQuote> quotes = QuoteClient.fetchPrices(provider, symbols, getAllTickToken(context));
            if (quotes.isEmpty()) {
                lastError = providerEmptyMessage(provider);
            }
            for (Stock stock : stocks) {
                // Locale.US keeps case mapping fixed, so a device locale cannot change which key a
                // symbol looks up.
                QuoteClient.StockQuote quote = quotes.get(stock.symbol.toUpperCase(Locale.US));
                if (quote != null) {
                    // Buy price and quantity are kept, name, price and percent come from the
                    // quote, and the old intraday series is kept when the quote has none.
                    refreshed.add(new Stock(
                            stock.symbol,
                            quote.name,
                            stock.buyPrice,
                            stock.quantity,
                            round2(quote.price),
                            round2(quote.changePercent),
                            quote.intradayPrices.isEmpty() ? stock.intradayPrices : quote.intradayPrices
                    ));
                    updated++;
                } else {
                    // A stock without a quote keeps its old values and counts as failed; with
                    // three stocks and two quotes this gives updated 2 and failed 1.
                    refreshed.add(stock);
                    failed++;
                }
            }
        } catch (Exception error) {
            // Any failure during the fetch keeps every stock unchanged, counts all as failed, and
            // reports the exception message.
            lastError = error.getMessage();
            refreshed.addAll(stocks);
            failed = stocks.size();
        }

        // The list is saved even when nothing updated, rewriting the same values.
        saveStocks(context, refreshed);
        // The last refresh time moves only when at least one quote arrived.
        if (updated > 0) {
            markLastRefresh(context);
        }
        return new RefreshResult(refreshed, updated, failed, lastError);
    }

    /**
     * Picks the message shown when the provider returned no quotes at all; PROVIDER_ALLTICK gets
     * its own text and every other provider shares one.
     */
    private static String providerEmptyMessage(String provider) {
        if (PROVIDER_ALLTICK.equals(provider)) {
            return "AllTick 未返回行情，请检查 Token 是否有效、股票代码是否在支持列表中，或等待 10 秒后重试";
        }
        return "接口未返回行情，请检查网络或股票代码";
    }

    /**
     * Moves each price by a pseudo-random step and saves the list; intraday prices, buy price and
     * quantity are kept.
     */
    static List<Stock> refreshWithMockPrices(Context context) {
        List<Stock> stocks = getStocks(context);
        // Same pseudo-random move for a symbol within each 5-minute window.
        long bucket = System.currentTimeMillis() / (5 * 60 * 1000);
        List<Stock> refreshed = new ArrayList<>();
        for (Stock stock : stocks) {
            // The seed mixes the symbol with the time bucket, so different symbols move
            // differently while one symbol gets the same step throughout a window.
            int seed = Math.abs((stock.symbol + bucket).hashCode());
            // seed % 1601 falls in 0..1600, so after subtracting 800 and dividing the step lies in
            // -0.08..0.08; a remainder of 1000 gives 0.02, turning 10.00 into 10.20 with a change
            // of 2.0 percent.
            double percent = ((seed % 1601) - 800) / 10000.0;
            // The floor of 0.01 keeps a price from reaching zero or going negative.
            double nextPrice = Math.max(0.01, stock.currentPrice * (1 + percent));
            refreshed.add(new Stock(stock.symbol, stock.name, stock.buyPrice, stock.quantity, round2(nextPrice), round2(percent * 100), stock.intradayPrices));
        }
        saveStocks(context, refreshed);
        return refreshed;
    }

    /**
     * Sums Stock.cost() over the list; an empty list gives 0.
     */
    static double totalCost(List<Stock> stocks) {
        double total = 0;
        for (Stock stock : stocks) {
            total += stock.cost();
        }
        return total;
    }

    /**
     * Sums Stock.profit() over the list; an empty list gives 0.
     */
    static double totalProfit(List<Stock> stocks) {
        double total = 0;
        for (Stock stock : stocks) {
            total += stock.profit();
        }
        return total;
    }

    /**
     * Saves a daily snapshot with no per-stock profits.
     */
    static void saveProfitRecord(Context context, String date, double profit, double cost) {
        saveProfitRecord(context, date, profit, cost, Collections.emptyMap());
    }

    /**
     * Upserts the snapshot for date: percent and daily change are derived, and an existing record
     * for the same date is replaced in place instead of being duplicated.
     */
    private static void saveProfitRecord(Context context, String date, double profit, double cost, Map<String, Double> stockProfits) {
        List<ProfitRecord> records = new ArrayList<>(getProfitRecords(context));
        // Zero cost gives 0 percent instead of a division by zero; a profit of 50 on a cost of
        // 1000 gives 5.0.
        double percent = cost == 0 ? 0 : profit / cost * 100;
        // The daily change is measured against the latest snapshot dated before this one, so a
        // previous day at 120 and today at 150 gives a change of 30.
        double previousProfit = previousProfitBefore(records, date);
        ProfitRecord nextRecord = new ProfitRecord(date, round2(profit), round2(cost), round2(percent), round2(profit - previousProfit), stockProfits);
        boolean replaced = false;
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).date.equals(date)) {
                records.set(i, nextRecord);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            // A new date is appended; getProfitRecords sorts by date on read, so append order does
            // not matter.
            records.add(nextRecord);
        }
        saveProfitRecords(context, records);
    }

    /**
     * Saves the live snapshot for today and reports whether there was one to save.
     */
    static boolean saveTodayProfitRecord(Context context) {
        ProfitRecord record = todayLiveProfitRecord(context);
        if (record == null) {
            return false;
        }
        saveProfitRecord(context, record.date, record.profit, record.cost, record.stockProfits);
        return true;
    }

    /**
     * Builds today's snapshot from the held stocks without saving it; returns null when there are
     * no stocks or the total cost is not positive.
     */
    static ProfitRecord todayLiveProfitRecord(Context context) {
        List<Stock> stocks = getStocks(context);
        double cost = totalCost(stocks);
        if (stocks.isEmpty() || cost <= 0) {
            return null;
        }

        double profit = totalProfit(stocks);
        // ISO_LOCAL_DATE gives yyyy-MM-dd, whose text order matches date order as the comparisons
        // here require.
        String today = LocalDate.now(CHINA_ZONE).format(DateTimeFormatter.ISO_LOCAL_DATE);
        // Daily change is taken against the latest saved snapshot dated before today, or 0 if none
        // exists.
        double previousProfit = previousProfitBefore(getProfitRecords(context), today);
        return new ProfitRecord(
                today,
                round2(profit),
                round2(cost),
                round2(profit / cost * 100),
                round2(profit - previousProfit),
                stockProfitMap(stocks)
        );
    }

    /**
     * Records come back sorted by ascending date, so the last one is the latest; returns an empty
     * string when none exist.
     */
    static String getLastProfitRecordDate(Context context) {
        List<ProfitRecord> records = getProfitRecords(context);
        return records.isEmpty() ? "" : records.get(records.size() - 1).date;
    }

    /**
     * Records a sale of the whole position at sellPrice and appends it to the close history; the
     * review fields start empty for refreshCloseRecordPrices to fill in later.
     */
    static CloseRecord saveCloseRecord(Context context, Stock stock, double sellPrice) {
        double cost = stock.cost();
        // With quantity 100, sell price 12 and cost 1000 the profit is 200 and the percent 20.
        double profit = stock.quantity * sellPrice - cost;
        double percent = cost == 0 ? 0 : profit / cost * 100;
        // The change is measured against the profit this stock had at the last snapshot before
        // today; with 150 recorded, the example above gives a change of 50, or 5 percent of cost.
        double previousProfit = previousRecordedProfitForStock(context, stock);
        double changeProfit = profit - previousProfit;
        double changePercent = cost == 0 ? 0 : changeProfit / cost * 100;
        String closedAt = LocalDateTime.now(CHINA_ZONE)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        CloseRecord record = new CloseRecord(
                closedAt,
                stock.symbol,
                stock.name,
                round2(stock.buyPrice),
                round2(sellPrice),
                round2(stock.quantity),
                round2(cost),
                round2(profit),
                round2(percent),
                round2(previousProfit),
                round2(changeProfit),
                round2(changePercent),
                0,
                0,
                ""
        );

        // Appended at the end; getCloseRecords sorts by closedAt on read.
        List<CloseRecord> records = new ArrayList<>(getCloseRecords(context));
        records.add(record);
        saveCloseRecords(context, records);
        return record;
    }

    /**
     * Appends one position change, taking the old buy price, quantity and cost from stock and
     * deriving the new cost as newBuyPrice times newQuantity.
     */
    static CostChangeRecord savePositionChangeRecord(Context context, Stock stock, String type, double tradePrice,
                                                     double tradeQuantity, double newBuyPrice, double newQuantity,
                                                     double realizedProfit) {
        String changedAt = LocalDateTime.now(CHINA_ZONE)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        CostChangeRecord record = new CostChangeRecord(
                changedAt,
                stock.symbol,
                stock.name,
                type,
                round2(tradePrice),
                round2(tradeQuantity),
                round2(stock.buyPrice),
                round2(newBuyPrice),
                round2(stock.quantity),
                round2(newQuantity),
                round2(stock.cost()),
                round2(newBuyPrice * newQuantity),
                round2(realizedProfit)
        );

        // Appended at the end; getCostChangeRecords sorts by changedAt on read.
        List<CostChangeRecord> records = new ArrayList<>(getCostChangeRecords(context));
        records.add(record);
        saveCostChangeRecords(context, records);
        return record;
    }

    /**
     * Parses the close history, fills absent fields with defaults and sorts newest close first.
     */
    static List<CloseRecord> getCloseRecords(Context context) {
        String json = prefs(context).getString(KEY_CLOSE_HISTORY, "[]");
        List<CloseRecord> records = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws on a non-object entry, which ends the read with the records
                // parsed so far.
                JSONObject object = array.getJSONObject(i);
                records.add(new CloseRecord(
                        object.optString("closedAt"),
                        object.optString("symbol"),
                        object.optString("name"),
                        object.optDouble("buyPrice", 0),
                        object.optDouble("sellPrice", 0),
                        object.optDouble("quantity", 0),
                        object.optDouble("cost", 0),
                        object.optDouble("profit", 0),
                        object.optDouble("percent", 0),
                        object.optDouble("previousProfit", 0),
                        object.has("changeProfit") ? object.optDouble("changeProfit", 0) : object.optDouble("profit", 0),
                        object.optDouble("changePercent", 0),
                        object.optDouble("reviewPrice", 0),
                        object.optDouble("reviewChangePercent", 0),
                        object.optString("reviewedAt")
                ));
            }
        } catch (JSONException ignored) {
            // On a parse error the records read so far are returned unsorted.
            return records;
        }
        // closedAt uses "yyyy-MM-dd HH:mm", so reversed text order is newest first.
        Collections.sort(records, (left, right) -> right.closedAt.compareTo(left.closedAt));
        return records;
    }

    /**
     * Fetches current prices for closed positions and stamps each matching record with a review
     * price, review percent and time; returns how many records were updated, or 0 on any failure.
     */
    static int refreshCloseRecordPrices(Context context) {
        List<CloseRecord> records = getCloseRecords(context);
        if (records.isEmpty()) {
            return 0;
        }

        List<String> symbols = new ArrayList<>();
        for (CloseRecord record : records) {
            // Only records with a symbol, a positive quantity and a positive sell price contribute
            // symbols to the request.
            if (record.symbol == null || record.symbol.trim().isEmpty() || record.quantity <= 0 || record.sellPrice <= 0) {
                continue;
            }
            String symbol = record.symbol.trim().toUpperCase(Locale.US);
            // Each symbol is requested once even if it was closed several times.
            if (!symbols.contains(symbol)) {
                symbols.add(symbol);
            }
        }
        if (symbols.isEmpty()) {
            return 0;
        }

        try {
            String provider = getQuoteProvider(context);
            Map<String, QuoteClient.StockQuote> quotes = QuoteClient.fetchPrices(provider, symbols, getAllTickToken(context));
            String reviewedAt = LocalDateTime.now(CHINA_ZONE)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            List<CloseRecord> nextRecords = new ArrayList<>();
            int updated = 0;
            // Lookup goes by symbol alone, so every record of a requested symbol is updated,
            // including a closed record skipped above when another close of the same symbol
            // qualified.
            for (CloseRecord record : records) {
                QuoteClient.StockQuote quote = quotes.get(record.symbol.trim().toUpperCase(Locale.US));
                if (quote != null && quote.price > 0) {
                    nextRecords.add(record.withReview(round2(quote.price), round2(quote.changePercent), reviewedAt));
                    updated++;
                } else {
                    nextRecords.add(record);
                }
            }
            // Nothing is written when no record matched; a write keeps the newest-first order from
            // getCloseRecords.
            if (updated > 0) {
                saveCloseRecords(context, nextRecords);
            }
            return updated;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Parses the profit history, sorts by ascending date and fills in missing daily changes.
     */
    static List<ProfitRecord> getProfitRecords(Context context) {
        String json = prefs(context).getString(KEY_PROFIT_HISTORY, "[]");
        List<ProfitRecord> records = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                records.add(new ProfitRecord(
                        object.optString("date"),
                        object.optDouble("profit", 0),
                        object.optDouble("cost", 0),
                        object.optDouble("percent", 0),
                        object.optDouble("dailyChange", Double.NaN),
                        stockProfitsFromJson(object.optJSONObject("stockProfits"))
                ));
            }
        } catch (JSONException ignored) {
            return records;
        }
        // Dates are yyyy-MM-dd text, so string order is date order.
        Collections.sort(records, Comparator.comparing(record -> record.date));
        return withComputedDailyChanges(records);
    }

    /**
     * Returns the saved history with today's live snapshot overlaid or appended, without saving
     * it; with no live snapshot the saved history is returned as is.
     */
    static List<ProfitRecord> getProfitRecordsWithTodayPreview(Context context) {
        List<ProfitRecord> records = new ArrayList<>(getProfitRecords(context));
        ProfitRecord today = todayLiveProfitRecord(context);
        if (today == null) {
            return records;
        }

        boolean replaced = false;
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).date.equals(today.date)) {
                // The live record replaces a saved record for today, so the preview always shows
                // current values.
                records.set(i, today);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            records.add(today);
        }
        Collections.sort(records, Comparator.comparing(record -> record.date));
        return records;
    }

    /**
     * Parses the position-change history, defaulting a missing type, and sorts newest change
     * first.
     */
    static List<CostChangeRecord> getCostChangeRecords(Context context) {
        String json = prefs(context).getString(KEY_COST_HISTORY, "[]");
        List<CostChangeRecord> records = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                records.add(new CostChangeRecord(
                        object.optString("changedAt"),
                        object.optString("symbol"),
                        object.optString("name"),
                        object.optString("type", "调整"),
                        object.optDouble("tradePrice", 0),
                        object.optDouble("tradeQuantity", 0),
                        object.optDouble("oldBuyPrice", 0),
                        object.optDouble("newBuyPrice", 0),
                        object.optDouble("oldQuantity", 0),
                        object.optDouble("newQuantity", 0),
                        object.optDouble("oldCost", 0),
                        object.optDouble("newCost", 0),
                        object.optDouble("realizedProfit", 0)
                ));
            }
        } catch (JSONException ignored) {
            return records;
        }
        // changedAt uses "yyyy-MM-dd HH:mm", so reversed text order is newest first.
        Collections.sort(records, (left, right) -> right.changedAt.compareTo(left.changedAt));
        return records;
    }

    /**
     * Writes the whole profit history; keys must match those read by getProfitRecords and
     * normalizedProfitHistory.
     */
    private static void saveProfitRecords(Context context, List<ProfitRecord> records) {
        JSONArray array = new JSONArray();
        for (ProfitRecord record : records) {
            JSONObject object = new JSONObject();
            try {
                object.put("date", record.date);
                object.put("profit", record.profit);
                object.put("cost", record.cost);
                object.put("percent", record.percent);
                // A NaN daily change would make put throw, leaving the record out, but records
                // read through getProfitRecords arrive with it already computed.
                object.put("dailyChange", record.dailyChange);
                object.put("stockProfits", stockProfitsToJson(record.stockProfits));
                array.put(object);
            } catch (JSONException ignored) {
            }
        }
        prefs(context).edit().putString(KEY_PROFIT_HISTORY, array.toString()).apply();
    }

    /**
     * Writes the whole close history; keys must match those read by getCloseRecords.
     */
    private static void saveCloseRecords(Context context, List<CloseRecord> records) {
        JSONArray array = new JSONArray();
        for (CloseRecord record : records) {
            JSONObject object = new JSONObject();
            try {
                object.put("closedAt", record.closedAt);
                object.put("symbol", record.symbol);
                object.put("name", record.name);
                object.put("buyPrice", record.buyPrice);
                object.put("sellPrice", record.sellPrice);
                object.put("quantity", record.quantity);
                object.put("cost", record.cost);
                object.put("profit", record.profit);
                object.put("percent", record.percent);
                object.put("previousProfit", record.previousProfit);
                object.put("changeProfit", record.changeProfit);
                object.put("changePercent", record.changePercent);
                object.put("reviewPrice", record.reviewPrice);
                object.put("reviewChangePercent", record.reviewChangePercent);
                object.put("reviewedAt", record.reviewedAt);
                array.put(object);
            } catch (JSONException ignored) {
            }
        }
        prefs(context).edit().putString(KEY_CLOSE_HISTORY, array.toString()).apply();
    }

    /**
     * Writes the whole position-change history; keys must match those read by
     * getCostChangeRecords.
     */
    private static void saveCostChangeRecords(Context context, List<CostChangeRecord> records) {
        JSONArray array = new JSONArray();
        for (CostChangeRecord record : records) {
            JSONObject object = new JSONObject();
            try {
                object.put("changedAt", record.changedAt);
                object.put("symbol", record.symbol);
                object.put("name", record.name);
                object.put("type", record.type);
                object.put("tradePrice", record.tradePrice);
                object.put("tradeQuantity", record.tradeQuantity);
                object.put("oldBuyPrice", record.oldBuyPrice);
                object.put("newBuyPrice", record.newBuyPrice);
                object.put("oldQuantity", record.oldQuantity);
                object.put("newQuantity", record.newQuantity);
                object.put("oldCost", record.oldCost);
                object.put("newCost", record.newCost);
                object.put("realizedProfit", record.realizedProfit);
                array.put(object);
            } catch (JSONException ignored) {
            }
        }
        prefs(context).edit().putString(KEY_COST_HISTORY, array.toString()).apply();
    }

    /**
     * Writes the whole alert list in the order given; an alert whose toJson throws is left out.
     */
    private static void savePriceAlerts(Context context, List<PriceAlert> alerts) {
        JSONArray array = new JSONArray();
        for (PriceAlert alert : alerts) {
            try {
                array.put(alert.toJson());
            } catch (JSONException ignored) {
            }
        }
        prefs(context).edit().putString(KEY_PRICE_ALERTS, array.toString()).apply();
    }

    /**
     * Round-trips each entry through Stock so imported stocks are stored in the app's own form;
     * non-objects and entries with a blank symbol are dropped, and a null source gives an empty
     * array.
     */
    private static JSONArray normalizedStocks(JSONArray source) throws JSONException {
        JSONArray result = new JSONArray();
        if (source == null) {
            return result;
        }
        for (int i = 0; i < source.length(); i++) {
            JSONObject object = source.optJSONObject(i);
            if (object == null) {
                continue;
            }
            Stock stock = Stock.fromJson(object);
            if (!stock.symbol.trim().isEmpty()) {
                result.put(stock.toJson());
            }
        }
        return result;
    }

    /**
     * Keeps entries with a non-blank date and rounds their numbers to two decimals.
     */
    private static JSONArray normalizedProfitHistory(JSONArray source) throws JSONException {
        JSONArray result = new JSONArray();
        if (source == null) {
            return result;
        }
        for (int i = 0; i < source.length(); i++) {
            JSONObject object = source.optJSONObject(i);
            if (object == null || object.optString("date").trim().isEmpty()) {
                continue;
            }
            JSONObject next = new JSONObject();
            next.put("date", object.optString("date"));
            next.put("profit", round2(object.optDouble("profit", 0)));
            next.put("cost", round2(object.optDouble("cost", 0)));
            next.put("percent", round2(object.optDouble("percent", 0)));
            // dailyChange is copied only when present, so a missing one stays absent and
            // getProfitRecords computes it on read.
            if (object.has("dailyChange")) {
                next.put("dailyChange", round2(object.optDouble("dailyChange", 0)));
            }
            // The per-stock profit object is copied as given, or replaced by an empty object when
            // missing.
            next.put("stockProfits", object.optJSONObject("stockProfits") == null
                    ? new JSONObject()
                    : object.optJSONObject("stockProfits"));
            result.put(next);
        }
        return result;
    }

    /**
     * Keeps entries with a non-blank symbol, rounding numbers and defaulting a missing type just
     * as getCostChangeRecords does.
     */
    private static JSONArray normalizedPositionHistory(JSONArray source) throws JSONException {
        JSONArray result = new JSONArray();
        if (source == null) {
            return result;
        }
        for (int i = 0; i < source.length(); i++) {
            JSONObject object = source.optJSONObject(i);
            if (object == null || object.optString("symbol").trim().isEmpty()) {
                continue;
            }
            JSONObject next = new JSONObject();
            next.put("changedAt", object.optString("changedAt"));
            next.put("symbol", object.optString("symbol"));
            next.put("name", object.optString("name"));
            next.put("type", object.optString("type", "调整"));
            next.put("tradePrice", round2(object.optDouble("tradePrice", 0)));
            next.put("tradeQuantity", round2(object.optDouble("tradeQuantity", 0)));
            next.put("oldBuyPrice", round2(object.optDouble("oldBuyPrice", 0)));
            next.put("newBuyPrice", round2(object.optDouble("newBuyPrice", 0)));
            next.put("oldQuantity", round2(object.optDouble("oldQuantity", 0)));
            next.put("newQuantity", round2(object.optDouble("newQuantity", 0)));
            next.put("oldCost", round2(object.optDouble("oldCost", 0)));
            next.put("newCost", round2(object.optDouble("newCost", 0)));
            next.put("realizedProfit", round2(object.optDouble("realizedProfit", 0)));
            result.put(next);
        }
        return result;
    }

    /**
     * Keeps entries with a non-blank symbol, rounding numbers; a missing changeProfit falls back
     * to profit, as in getCloseRecords.
     */
    private static JSONArray normalizedCloseHistory(JSONArray source) throws JSONException {
        JSONArray result = new JSONArray();
        if (source == null) {
            return result;
        }
        for (int i = 0; i < source.length(); i++) {
            JSONObject object = source.optJSONObject(i);
            if (object == null || object.optString("symbol").trim().isEmpty()) {
                continue;
            }
            JSONObject next = new JSONObject();
            next.put("closedAt", object.optString("closedAt"));
            next.put("symbol", object.optString("symbol"));
            next.put("name", object.optString("name"));
            next.put("buyPrice", round2(object.optDouble("buyPrice", 0)));
            next.put("sellPrice", round2(object.optDouble("sellPrice", 0)));
            next.put("quantity", round2(object.optDouble("quantity", 0)));
            next.put("cost", round2(object.optDouble("cost", 0)));
            next.put("profit", round2(object.optDouble("profit", 0)));
            next.put("percent", round2(object.optDouble("percent", 0)));
            next.put("previousProfit", round2(object.optDouble("previousProfit", 0)));
            next.put("changeProfit", round2(object.optDouble("changeProfit", object.optDouble("profit", 0))));
            next.put("changePercent", round2(object.optDouble("changePercent", 0)));
            next.put("reviewPrice", round2(object.optDouble("reviewPrice", 0)));
            next.put("reviewChangePercent", round2(object.optDouble("reviewChangePercent", 0)));
            next.put("reviewedAt", object.optString("reviewedAt"));
            result.put(next);
        }
        return result;
    }

    /**
     * Keeps at most MAX_AI_HISTORY valid entries, taking the first ones in source order, which for
     * an export is newest first.
     */
    private static JSONArray normalizedAiHistory(JSONArray source) throws JSONException {
        JSONArray result = new JSONArray();
        if (source == null) {
            return result;
        }
        // The loop stops as soon as the cap is reached, so later entries are never read.
        for (int i = 0; i < source.length() && result.length() < MAX_AI_HISTORY; i++) {
            JSONObject object = source.optJSONObject(i);
            if (object == null || object.optString("symbol").trim().isEmpty()
                    || object.optString("analysis").trim().isEmpty()) {
                continue;
            }
            JSONObject next = new JSONObject();
            next.put("analyzedAt", object.optString("analyzedAt"));
            // Symbols are trimmed and uppercased the same way the AiAnalysisRecord constructor
            // stores them.
            next.put("symbol", object.optString("symbol").trim().toUpperCase(Locale.ROOT));
            next.put("name", object.optString("name"));
            next.put("buyPrice", round2(object.optDouble("buyPrice", 0)));
            next.put("quantity", round2(object.optDouble("quantity", 0)));
            // An entry without currentPrice falls back to a price key, matching
            // AiAnalysisRecord.fromJson.
            next.put("currentPrice", round2(object.optDouble("currentPrice", object.optDouble("price", 0))));
            next.put("changePercent", round2(object.optDouble("changePercent", 0)));
            next.put("profit", round2(object.optDouble("profit", 0)));
            next.put("percent", round2(object.optDouble("percent", 0)));
            next.put("analysis", object.optString("analysis"));
            result.put(next);
        }
        return result;
    }

    /**
     * Drops entries with a blank symbol or a non-positive target and round-trips the rest through
     * PriceAlert, which fills in ids, times, direction and rounding.
     */
    private static JSONArray normalizedPriceAlerts(JSONArray source) throws JSONException {
        JSONArray result = new JSONArray();
        if (source == null) {
            return result;
        }
        for (int i = 0; i < source.length(); i++) {
            JSONObject object = source.optJSONObject(i);
            if (object == null || object.optString("symbol").trim().isEmpty()
                    || object.optDouble("targetPrice", 0) <= 0) {
                continue;
            }
            result.put(PriceAlert.fromJson(object).toJson());
        }
        return result;
    }

    /**
     * Maps each stock's symbol, as stored, to its rounded profit; if two stocks share a symbol,
     * the later one wins.
     */
    private static Map<String, Double> stockProfitMap(List<Stock> stocks) {
        Map<String, Double> profits = new HashMap<>();
        for (Stock stock : stocks) {
            profits.put(stock.symbol, round2(stock.profit()));
        }
        return profits;
    }

    /**
     * Returns the profit of the last record in list order whose date is strictly before date, or 0
     * if none; this assumes ascending order, which getProfitRecords provides.
     */
    private static double previousProfitBefore(List<ProfitRecord> records, String date) {
        double previousProfit = 0;
        for (ProfitRecord old : records) {
            // With records for the first and second day at 100 and 120, a query for the third day
            // gives 120, one for the second day gives 100, and one for the first day gives 0.
            if (old.date.compareTo(date) < 0) {
                previousProfit = old.profit;
            }
        }
        return previousProfit;
    }

    /**
     * Fills in missing daily changes as the difference from the previous record's profit, with 0
     * before the first record; records that already carry a value keep it.
     */
    private static List<ProfitRecord> withComputedDailyChanges(List<ProfitRecord> records) {
        List<ProfitRecord> result = new ArrayList<>();
        double previousProfit = 0;
        for (ProfitRecord record : records) {
            // With profits 100 then 130 and both changes missing, the results are 100 and 30.
            double dailyChange = Double.isNaN(record.dailyChange)
                    ? record.profit - previousProfit
                    : record.dailyChange;
            result.add(new ProfitRecord(
                    record.date,
                    record.profit,
                    record.cost,
                    record.percent,
                    round2(dailyChange),
                    record.stockProfits
            ));
            // The previous profit moves forward even when the record had its own daily change, so
            // the next gap is measured from this record.
            previousProfit = record.profit;
        }
        return result;
    }

    /**
     * Finds the profit this stock had in the newest snapshot dated before today, going backwards
     * through the history; returns 0 if none is found.
     */
    private static double previousRecordedProfitForStock(Context context, Stock stock) {
        String today = LocalDate.now(CHINA_ZONE).format(DateTimeFormatter.ISO_LOCAL_DATE);
        List<ProfitRecord> records = getProfitRecords(context);
        for (int i = records.size() - 1; i >= 0; i--) {
            ProfitRecord record = records.get(i);
            // Today's snapshot and any later-dated ones are skipped, so the comparison base is
            // always a finished day.
            if (record.date.compareTo(today) >= 0) {
                continue;
            }
            // Looked up by the symbol exactly as stored on the stock, matching the keys
            // stockProfitMap writes.
            Double value = record.stockProfits.get(stock.symbol);
            if (value != null) {
                return value;
            }
            // A snapshot without a per-stock entry can still serve when only one stock is held,
            // since the portfolio total is then that stock's profit.
            if (record.date.compareTo(today) < 0 && getStocks(context).size() == 1) {
                return record.profit;
            }
        }
        return 0;
    }

    /**
     * Turns a per-stock profit object into a map; null or empty input gives an empty map, and a
     * value that is not a number reads as 0.
     */
    private static Map<String, Double> stockProfitsFromJson(JSONObject object) {
        Map<String, Double> result = new HashMap<>();
        if (object == null) {
            return result;
        }
        JSONArray names = object.names();
        if (names == null) {
            return result;
        }
        for (int i = 0; i < names.length(); i++) {
            String key = names.optString(i, "");
            if (!key.isEmpty()) {
                result.put(key, object.optDouble(key, 0));
            }
        }
        return result;
    }

    /**
     * Copies the map into a JSON object, rounding each value to two decimals.
     */
    private static JSONObject stockProfitsToJson(Map<String, Double> stockProfits) throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, Double> entry : stockProfits.entrySet()) {
            object.put(entry.getKey(), round2(entry.getValue()));
        }
        return object;
    }

    /**
     * Rounds half up to two decimals; 12.346 becomes 12.35 and -0.004 becomes 0.0.
     */
    private static double round2(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * Compares two strings treating null as empty, so null and "" count as equal.
     */
    private static boolean textEquals(String left, String right) {
        String safeLeft = left == null ? "" : left;
        String safeRight = right == null ? "" : right;
        return safeLeft.equals(safeRight);
    }

    /**
     * Uses the application context, so any Context passed in, such as an activity or a widget
     * provider's, reaches the same file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Non-positive values become 0 and values above 120 become 120; 30 stays 30.
     */
    private static int clampRefreshMinutes(int minutes) {
        if (minutes <= 0) {
            return 0;
        }
        return Math.min(120, minutes);
    }

    /**
     * Turns user input into a full endpoint: empty input and recognised addresses give
     * AI_SERVER_URL, other input gains an http scheme if it lacks one and the analyze path if it
     * has no "/api/" segment.
     */
    private static String normalizeAiServerUrl(String url) {
        String cleaned = url == null ? "" : url.trim();
        if (cleaned.isEmpty()) {
            cleaned = AI_SERVER_URL;
        }
        // Matching is done on a lowercase copy, while the cleaned value keeps the user's case.
        String lower = cleaned.toLowerCase(Locale.ROOT);
        // Any known built-in server address is mapped to the current default endpoint.
        if ("analysis-old.example".equals(lower)
                || "http://analysis-old.example".equals(lower)
                || "https://analysis-old.example".equals(lower)
                || lower.contains("analysis-old.example")
                || lower.contains("203.0.113.94")
                || lower.contains("analysis_main.example")
                || "analysis-main.example".equals(lower)
                || "http://analysis-main.example".equals(lower)
                || "https://analysis-main.example".equals(lower)
                || "http://analysis-main.example/v1/stock/analyze".equals(lower)
                || "https://analysis-main.example/v1/stock/analyze".equals(lower)
                || "http://analysis-main.example/api/v1/stock/analyze".equals(lower)
                || "https://analysis-main.example/api/v1/stock/analyze".equals(lower)
                || "https://analysis-main.example/".equals(lower)
                || lower.contains("analysis-main.example")) {
            return AI_SERVER_URL;
        }
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            // Input with no scheme gets http, not https.
            cleaned = "http://" + cleaned;
        }
        // One trailing slash is removed before the path is appended, so a bare host with port and
        // a trailing slash ends with exactly one slash before "api".
        if (!cleaned.contains("/api/")) {
            if (cleaned.endsWith("/")) {
                cleaned = cleaned.substring(0, cleaned.length() - 1);
            }
            cleaned = cleaned + "/api/v1/stock/analyze";
        }
        return cleaned;
    }

    /**
     * Moves a token still kept in plain preferences into SecureStore, unless SecureStore already
     * has one, and always deletes the plain copy so this runs only once.
     */
    private static void migratePlainAiTokenIfNeeded(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(KEY_AI_AUTH_TOKEN)) {
            return;
        }
        String oldToken = prefs.getString(KEY_AI_AUTH_TOKEN, "");
        // A blank old token is not copied, and an existing secure token is never overwritten.
        if (oldToken != null && !oldToken.trim().isEmpty() && !SecureStore.contains(context, KEY_AI_AUTH_TOKEN)) {
            SecureStore.putString(context, KEY_AI_AUTH_TOKEN, oldToken.trim());
        }
        prefs.edit().remove(KEY_AI_AUTH_TOKEN).apply();
    }

    private static String defaultAiAuthToken() {
        // The build-time token is stored XOR-masked with 0x5A.
        int[] encoded = BuildConfig.DEFAULT_AI_AUTH_TOKEN_BYTES;
        // A null or empty array gives an empty default token.
        if (encoded == null || encoded.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(encoded.length);
        for (int value : encoded) {
            builder.append((char) (value ^ 0x5A));
        }
        return builder.toString();
    }

    /**
     * Maps the older refresh mode to minutes, with manual and unknown values giving 0.
     */
    private static int legacyRefreshModeToMinutes(String mode) {
        if (REFRESH_15_MIN.equals(mode)) {
            return 15;
        }
        if (REFRESH_60_MIN.equals(mode)) {
            return 60;
        }
        return 0;
    }

    /**
     * Stamps the current epoch milliseconds as the last refresh time.
     */
    private static void markLastRefresh(Context context) {
        prefs(context).edit().putLong(KEY_LAST_REFRESH, System.currentTimeMillis()).apply();
    }

    /**
     * Outcome of refreshPrices: the stock list as saved, the counts of stocks updated and failed,
     * and the last error or warning message, which may be null.
     */
    static final class RefreshResult {
        final List<Stock> stocks;
        final int updated;
        final int failed;
        final String lastError;

        RefreshResult(List<Stock> stocks, int updated, int failed, String lastError) {
            this.stocks = stocks;
            this.updated = updated;
            this.failed = failed;
            this.lastError = lastError;
        }
    }

    /**
     * One daily portfolio snapshot; dailyChange is NaN only between parsing and
     * withComputedDailyChanges.
     */
    static final class ProfitRecord {
        final String date;
        final double profit;
        final double cost;
        final double percent;
        final double dailyChange;
        final Map<String, Double> stockProfits;

        ProfitRecord(String date, double profit, double cost, double percent, double dailyChange, Map<String, Double> stockProfits) {
            this.date = date;
            this.profit = profit;
            this.cost = cost;
            this.percent = percent;
            this.dailyChange = dailyChange;
            // The per-stock map is copied, so later changes to the caller's map do not reach the
            // record.
            this.stockProfits = new HashMap<>(stockProfits);
        }
    }

    /**
     * A price alert for one symbol that fires once when the price crosses targetPrice in
     * direction; changes go through copies, since every field is final.
     */
    static final class PriceAlert {
        static final String DIRECTION_ABOVE = "above";
        static final String DIRECTION_BELOW = "below";

        final String id;
        final String createdAt;
        final String symbol;
        final String name;
        final double targetPrice;
        final String direction;
        final double createdPrice;
        final double lastPrice;
        final String reason;
        final boolean enabled;
        final String triggeredAt;

        PriceAlert(String id, String createdAt, String symbol, String name, double targetPrice, String direction,
                   double createdPrice, double lastPrice, String reason, boolean enabled, String triggeredAt) {
            // A blank id is replaced by a time-based one so every alert can still be matched by
            // sameAlert.
            this.id = id == null || id.trim().isEmpty() ? "alert-" + System.currentTimeMillis() : id;
            // A missing creation time becomes now, in the pattern the newest-first sort relies on.
            this.createdAt = createdAt == null || createdAt.isEmpty()
                    ? LocalDateTime.now(CHINA_ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    : createdAt;
            // The symbol is trimmed and uppercased, which checkPriceAlerts relies on when it looks
            // up stocks.
            this.symbol = symbol == null ? "" : symbol.trim().toUpperCase(Locale.ROOT);
            this.name = name == null || name.trim().isEmpty() ? this.symbol : name.trim();
            this.targetPrice = round2(targetPrice);
            // Anything other than "below", including null, becomes "above".
            this.direction = DIRECTION_BELOW.equals(direction) ? DIRECTION_BELOW : DIRECTION_ABOVE;
            this.createdPrice = round2(createdPrice);
            this.lastPrice = round2(lastPrice);
            this.reason = reason == null ? "" : reason.trim();
            this.enabled = enabled;
            // An empty triggeredAt means the alert has not fired yet.
            this.triggeredAt = triggeredAt == null ? "" : triggeredAt.trim();
        }

        /**
         * Builds a new enabled alert for stock; the direction is chosen by the caller, and the
         * creation and last prices use the live price, or the buy price when no live price is
         * known.
         */
        static PriceAlert create(Stock stock, double targetPrice, String direction, String reason) {
            String createdAt = LocalDateTime.now(CHINA_ZONE)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            // The id combines the symbol, the current millis and the reason's hash, so alerts made
            // in the same millisecond differ when their reasons differ.
            String id = stock.symbol + "-" + System.currentTimeMillis() + "-" + Math.abs(reason == null ? 0 : reason.hashCode());
            return new PriceAlert(
                    id,
                    createdAt,
                    stock.symbol,
                    stock.name,
                    targetPrice,
                    direction,
                    stock.currentPrice > 0 ? stock.currentPrice : stock.buyPrice,
                    stock.currentPrice > 0 ? stock.currentPrice : stock.buyPrice,
                    reason,
                    true,
                    ""
            );
        }

        /**
         * Missing fields fall back to defaults, and enabled defaults to true, so an alert stored
         * without that flag stays active.
         */
        static PriceAlert fromJson(JSONObject object) {
            return new PriceAlert(
                    object.optString("id"),
                    object.optString("createdAt"),
                    object.optString("symbol"),
                    object.optString("name"),
                    object.optDouble("targetPrice", 0),
                    object.optString("direction", DIRECTION_ABOVE),
                    object.optDouble("createdPrice", 0),
                    object.optDouble("lastPrice", 0),
                    object.optString("reason"),
                    object.optBoolean("enabled", true),
                    object.optString("triggeredAt")
            );
        }

        JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("createdAt", createdAt);
            object.put("symbol", symbol);
            object.put("name", name);
            object.put("targetPrice", round2(targetPrice));
            object.put("direction", direction);
            object.put("createdPrice", round2(createdPrice));
            object.put("lastPrice", round2(lastPrice));
            object.put("reason", reason);
            object.put("enabled", enabled);
            object.put("triggeredAt", triggeredAt);
            return object;
        }

        /**
         * Same alert with a new last price, keeping its enabled state and trigger time.
         */
        PriceAlert withLastPrice(double nextPrice) {
            return new PriceAlert(id, createdAt, symbol, name, targetPrice, direction, createdPrice, nextPrice, reason, enabled, triggeredAt);
        }

        /**
         * Fired copy: disabled, stamped with now, and holding the price that fired it.
         */
        PriceAlert triggered(double nextPrice, String now) {
            return new PriceAlert(id, createdAt, symbol, name, targetPrice, direction, createdPrice, nextPrice, reason, false, now);
        }

        /**
         * Enabled copy with the trigger time cleared, keeping the last price.
         */
        PriceAlert reopened() {
            return new PriceAlert(id, createdAt, symbol, name, targetPrice, direction, createdPrice, lastPrice, reason, true, "");
        }

        String displayName() {
            return name == null || name.isEmpty() ? symbol : name;
        }

        /**
         * Matches on id, symbol and a target within 0.01, so two rounded targets such as 10.00 and
         * 10.00 match while 10.00 and 10.01 do not.
         */
        boolean sameAlert(PriceAlert other) {
            if (other == null) {
                return false;
            }
            return textEquals(id, other.id)
                    && textEquals(symbol, other.symbol)
                    && Math.abs(targetPrice - other.targetPrice) < 0.01;
        }
    }

    /**
     * Cached market index values shown alongside the stocks; an empty name falls back to a fixed
     * default.
     */
    static final class MarketIndexSnapshot {
        final String name;
        final double price;
        final double changePercent;

        MarketIndexSnapshot(String name, double price, double changePercent) {
            this.name = name == null || name.isEmpty() ? "上证指数" : name;
            this.price = price;
            this.changePercent = changePercent;
        }
    }

    /**
     * Record counts reported before and after import: stocks, profit snapshots, position changes
     * and closed positions.
     */
    static final class ImportPreview {
        final int stockCount;
        final int profitRecordCount;
        final int positionRecordCount;
        final int closeRecordCount;

        ImportPreview(int stockCount, int profitRecordCount, int positionRecordCount, int closeRecordCount) {
            this.stockCount = stockCount;
            this.profitRecordCount = profitRecordCount;
            this.positionRecordCount = positionRecordCount;
            this.closeRecordCount = closeRecordCount;
        }
    }

    /**
     * One buy, sell or cost adjustment, holding the trade and the position's old and new buy
     * price, quantity and cost; a missing type gets a fixed default.
     */
    static final class CostChangeRecord {
        final String changedAt;
        final String symbol;
        final String name;
        final String type;
        final double tradePrice;
        final double tradeQuantity;
        final double oldBuyPrice;
        final double newBuyPrice;
        final double oldQuantity;
        final double newQuantity;
        final double oldCost;
        final double newCost;
        final double realizedProfit;

        CostChangeRecord(String changedAt, String symbol, String name, String type, double tradePrice,
                         double tradeQuantity, double oldBuyPrice, double newBuyPrice, double oldQuantity,
                         double newQuantity, double oldCost, double newCost, double realizedProfit) {
            this.changedAt = changedAt;
            this.symbol = symbol;
            this.name = name;
            this.type = type == null || type.isEmpty() ? "调整" : type;
            this.tradePrice = tradePrice;
            this.tradeQuantity = tradeQuantity;
            this.oldBuyPrice = oldBuyPrice;
            this.newBuyPrice = newBuyPrice;
            this.oldQuantity = oldQuantity;
            this.newQuantity = newQuantity;
            this.oldCost = oldCost;
            this.newCost = newCost;
            this.realizedProfit = realizedProfit;
        }
    }

    /**
     * One closed position with its result and, after refreshCloseRecordPrices runs, a later price
     * for review; an empty reviewedAt means no review yet.
     */
    static final class CloseRecord {
        final String closedAt;
        final String symbol;
        final String name;
        final double buyPrice;
        final double sellPrice;
        final double quantity;
        final double cost;
        final double profit;
        final double percent;
        final double previousProfit;
        final double changeProfit;
        final double changePercent;
        final double reviewPrice;
        final double reviewChangePercent;
        final String reviewedAt;

        CloseRecord(String closedAt, String symbol, String name, double buyPrice, double sellPrice,
                    double quantity, double cost, double profit, double percent, double previousProfit,
                    double changeProfit, double changePercent, double reviewPrice, double reviewChangePercent, String reviewedAt) {
            this.closedAt = closedAt;
            this.symbol = symbol;
            this.name = name;
            this.buyPrice = buyPrice;
            this.sellPrice = sellPrice;
            this.quantity = quantity;
            this.cost = cost;
            this.profit = profit;
            this.percent = percent;
            this.previousProfit = previousProfit;
            this.changeProfit = changeProfit;
            this.changePercent = changePercent;
            this.reviewPrice = reviewPrice;
            this.reviewChangePercent = reviewChangePercent;
            this.reviewedAt = reviewedAt == null ? "" : reviewedAt;
        }

        /**
         * Copy with only the three review fields replaced.
         */
        CloseRecord withReview(double reviewPrice, double reviewChangePercent, String reviewedAt) {
            return new CloseRecord(closedAt, symbol, name, buyPrice, sellPrice, quantity, cost, profit, percent,
                    previousProfit, changeProfit, changePercent, reviewPrice, reviewChangePercent, reviewedAt);
        }
    }

    /**
     * One stored AI analysis together with the position figures it was made from.
     */
    static final class AiAnalysisRecord {
        final String analyzedAt;
        final String symbol;
        final String name;
        final double buyPrice;
        final double quantity;
        final double currentPrice;
        final double changePercent;
        final double profit;
        final double percent;
        final String analysis;

        AiAnalysisRecord(String analyzedAt, String symbol, String name, double buyPrice, double quantity,
                         double currentPrice, double changePercent, double profit, double percent, String analysis) {
            // A missing time becomes now, in the same minute pattern as the other records.
            this.analyzedAt = analyzedAt == null || analyzedAt.isEmpty()
                    ? LocalDateTime.now(CHINA_ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    : analyzedAt;
            this.symbol = symbol == null ? "" : symbol.trim().toUpperCase(Locale.ROOT);
            // Only null falls back to the symbol; an empty name is kept as given.
            this.name = name == null ? this.symbol : name;
            this.buyPrice = buyPrice;
            this.quantity = quantity;
            this.currentPrice = currentPrice;
            this.changePercent = changePercent;
            this.profit = profit;
            this.percent = percent;
            this.analysis = analysis == null ? "" : analysis;
        }

        /**
         * Captures the stock's current figures, rounded to two decimals, next to the analysis
         * text.
         */
        static AiAnalysisRecord fromStock(Stock stock, String analysis) {
            return new AiAnalysisRecord(
                    LocalDateTime.now(CHINA_ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                    stock.symbol,
                    stock.name,
                    round2(stock.buyPrice),
                    round2(stock.quantity),
                    round2(stock.currentPrice),
                    round2(stock.dailyChangePercent),
                    round2(stock.profit()),
                    round2(stock.profitPercent()),
                    analysis
            );
        }

        /**
         * Missing fields fall back to defaults; currentPrice falls back to a price key when
         * absent.
         */
        static AiAnalysisRecord fromJson(JSONObject object) {
            return new AiAnalysisRecord(
                    object.optString("analyzedAt"),
                    object.optString("symbol"),
                    object.optString("name"),
                    object.optDouble("buyPrice", 0),
                    object.optDouble("quantity", 0),
                    object.optDouble("currentPrice", object.optDouble("price", 0)),
                    object.optDouble("changePercent", 0),
                    object.optDouble("profit", 0),
                    object.optDouble("percent", 0),
                    object.optString("analysis")
            );
        }

        JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("analyzedAt", analyzedAt);
            object.put("symbol", symbol);
            object.put("name", name);
            object.put("buyPrice", round2(buyPrice));
            object.put("quantity", round2(quantity));
            object.put("currentPrice", round2(currentPrice));
            object.put("changePercent", round2(changePercent));
            object.put("profit", round2(profit));
            object.put("percent", round2(percent));
            object.put("analysis", analysis);
            return object;
        }

        /**
         * Two records match when their time, symbol and analysis text are all equal, treating null
         * as empty.
         */
        boolean sameRecord(AiAnalysisRecord other) {
            return other != null
                    && textEquals(analyzedAt, other.analyzedAt)
                    && textEquals(symbol, other.symbol)
                    && textEquals(analysis, other.analysis);
        }
    }
}
