/*
 * Fetches stock quotes and related market data over HTTP from three quote providers and turns
 * their text or JSON replies into small value objects. fetchPrices sends each request to the
 * provider named by a string, and fetchPrice narrows it to one code. The three toXxxSymbol and
 * toXxxCode helpers first turn a user-entered code into each provider's symbol form, and the same
 * helpers are then used to match reply rows back to the requested codes. All network traffic goes
 * through get, which applies one timeout to every call and turns non-2xx replies into IOException.
 * Intraday price series come from a separate per-symbol request and are sampled down to roughly 36
 * points.
 */
package com.example.widgetstocks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds static methods only, so the private constructor blocks instances and the class keeps no
 * state between calls.
 */
final class QuoteClient {
    /**
     * Used as both the connect timeout and the read timeout, so one slow call can block for up to
     * about twice this value.
     */
    private static final int TIMEOUT_MS = 8000;

    private QuoteClient() {
    }

    /**
     * Looks up the single quote under the upper-cased code, because every fetchPrices path keys
     * its map that way; a code the provider did not return, or one past the fifth for alltick,
     * makes this throw rather than return zero.
     */
    static double fetchPrice(String provider, String code) throws Exception {
        StockQuote quote = fetchPrices(provider, Collections.singletonList(code)).get(code.toUpperCase(Locale.US));
        if (quote == null) {
            throw new IOException("No price found for " + code);
        }
        return quote.price;
    }

    /**
     * Passes an empty token, so calling this with provider "alltick" always fails the token check
     * in fetchAllTickPrices.
     */
    static Map<String, StockQuote> fetchPrices(String provider, List<String> codes) throws Exception {
        return fetchPrices(provider, codes, "");
    }

    /**
     * Returns an immutable empty map for null or empty input before any request is made; provider
     * names are matched exactly and are case-sensitive, so "Tencent" falls through to the
     * unknown-provider exception.
     */
    static Map<String, StockQuote> fetchPrices(String provider, List<String> codes, String allTickToken) throws Exception {
        if (codes == null || codes.isEmpty()) {
            return Collections.emptyMap();
        }
        if ("tencent".equals(provider)) {
            return fetchTencentPrices(codes);
        }
        if ("xueqiu".equals(provider)) {
            return fetchXueqiuPrices(codes);
        }
        if ("alltick".equals(provider)) {
            return fetchAllTickPrices(codes, allTickToken);
        }
        throw new IOException("Unknown quote provider: " + provider);
    }

    /**
     * Queries the search endpoint and picks one best match: the lowest score wins, and ties keep
     * the earlier entry because only a strictly lower score replaces it. Queries shorter than two
     * characters after trimming return null without a request.
     */
    static StockSearchResult searchTencentStockByName(String query) throws Exception {
        if (query == null || query.trim().length() < 2) {
            return null;
        }
        String url = "https://smartbox.gtimg.cn/s3/?q=" + URLEncoder.encode(query.trim(), "UTF-8") + "&t=all";
        String body = get(url, StandardCharsets.UTF_8);
        // The reply carries its payload between the first and last double quote; text outside the
        // quotes is ignored, and a reply with no quoted section gives null.
        int first = body.indexOf('"');
        int last = body.lastIndexOf('"');
        if (first < 0 || last <= first) {
            return null;
        }
        String[] entries = body.substring(first + 1, last).split("\\^");
        StockSearchResult best = null;
        int bestRank = Integer.MAX_VALUE;
        for (String entry : entries) {
            String[] fields = entry.split("~");
            if (fields.length < 3) {
                continue;
            }
            String market = fields[0].toLowerCase(Locale.ROOT);
            String code = fields[1].trim();
            String name = decodeUnicodeEscapes(fields[2]).trim();
            String category = fields.length > 4 ? fields[4] : "";
            if (code.isEmpty() || name.isEmpty()) {
                continue;
            }
            // Scoring example: an exact name match on an sh market entry whose category contains
            // GP-A scores 60 - 30 = 30, a partial name match on hk scores 80 - 10 = 70, and an
            // unrelated us entry scores 100 - 5 = 95, so the first one wins.
            int score = name.equals(query) ? 60 : (name.contains(query) || query.contains(name)) ? 80 : 100;
            if (category.contains("GP-A") && ("sh".equals(market) || "sz".equals(market) || "bj".equals(market))) {
                score -= 30;
            } else if ("hk".equals(market)) {
                score -= 10;
            } else if ("us".equals(market)) {
                score -= 5;
            }
            if (score < bestRank) {
                bestRank = score;
                best = new StockSearchResult(code, name);
            }
        }
        return best;
    }

    /**
     * Parses the single-symbol quote reply into MarketInfo; the reply must hold at least 44
     * '~'-separated fields, because index 43 is read. Any numeric field that fails to parse
     * becomes 0 through parseDouble instead of aborting.
     */
    static MarketInfo fetchTencentMarketInfo(String code) throws Exception {
        // The quote endpoint replies in GBK, so the charset passed to get must match or names come
        // back garbled.
        String symbol = toTencentSymbol(code);
        String body = get("https://qt.gtimg.cn/q=" + symbol, Charset.forName("GBK"));
        // Replies containing the no-match marker, or too short to hold a quoted payload, are
        // treated as an unknown stock.
        if (body.contains("v_pv_none_match") || body.length() < 20) {
            throw new IOException("腾讯行情未找到该股票");
        }
        int first = body.indexOf('"');
        int last = body.lastIndexOf('"');
        if (first < 0 || last <= first) {
            throw new IOException("腾讯行情格式异常");
        }
        String[] fields = body.substring(first + 1, last).split("~");
        if (fields.length <= 43) {
            throw new IOException("腾讯行情字段不足");
        }
        // Field 1 becomes name, 2 code, 3 currentPrice, 4 yesterdayClose, 5 todayOpen, 32
        // changePercent, 33 high, 34 low, 36 volumeHands, 37 turnoverWan, 38 turnoverRate and 43
        // amplitude; the constructor order below must match these positions.
        return new MarketInfo(
                fields[1],
                fields[2],
                parseDouble(fields[3]),
                parseDouble(fields[4]),
                parseDouble(fields[5]),
                parseDouble(fields[32]),
                parseDouble(fields[33]),
                parseDouble(fields[34]),
                parseDouble(fields[36]),
                parseDouble(fields[37]),
                parseDouble(fields[38]),
                parseDouble(fields[43])
        );
    }

    /**
     * Uses the same quote endpoint with an s_pk prefix on the symbol, and maps the first four '~'
     * fields in order to buyLarge, buySmall, sellLarge and sellSmall.
     */
    static OrderFlowInfo fetchTencentOrderFlowInfo(String code) throws Exception {
        String symbol = toTencentSymbol(code);
        String body = get("https://qt.gtimg.cn/q=s_pk" + symbol, Charset.forName("GBK"));
        if (body.contains("v_pv_none_match") || body.length() < 12) {
            throw new IOException("腾讯盘口资金未找到该股票");
        }
        int first = body.indexOf('"');
        int last = body.lastIndexOf('"');
        if (first < 0 || last <= first) {
            throw new IOException("腾讯盘口资金格式异常");
        }
        String[] fields = body.substring(first + 1, last).split("~");
        if (fields.length < 4) {
            throw new IOException("腾讯盘口资金字段不足");
        }
        return new OrderFlowInfo(
                parseDouble(fields[0]),
                parseDouble(fields[1]),
                parseDouble(fields[2]),
                parseDouble(fields[3])
        );
    }

    /**
     * Requests daily candles and reduces them to 5, 10 and 20 period moving averages of the close
     * plus a short text of the last three rows.
     */
    static KlineInfo fetchTencentKlineInfo(String code, int days) throws Exception {
        String symbol = toTencentSymbol(code);
        // Clamps the request to 20..120 rows so that the 20-period average can be computed; for
        // example, days = 5 requests 20 rows and days = 300 requests 120.
        int safeDays = Math.max(20, Math.min(120, days));
        String url = "https://web.ifzq.gtimg.cn/appstock/app/fqkline/get?param="
                + URLEncoder.encode(symbol + ",day,,," + safeDays + ",qfq", "UTF-8");
        String body = get(url, StandardCharsets.UTF_8);
        JSONObject json = new JSONObject(body);
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            throw new IOException("腾讯 K 线数据为空");
        }
        JSONObject stockData = data.optJSONObject(symbol);
        if (stockData == null) {
            throw new IOException("腾讯 K 线未找到该股票");
        }
        // Reads the "day" array first and falls back to "qfqday" when it is missing or empty,
        // because the reply can carry the rows under either key.
        JSONArray klineRows = stockData.optJSONArray("day");
        if (klineRows == null || klineRows.length() == 0) {
            klineRows = stockData.optJSONArray("qfqday");
        }
        if (klineRows == null || klineRows.length() == 0) {
            throw new IOException("腾讯 K 线字段为空");
        }
        List<Double> closes = new ArrayList<>();
        List<String> recent = new ArrayList<>();
        for (int i = 0; i < klineRows.length(); i++) {
            // Each row is an array whose index 2 is the close; rows with fewer than three entries
            // are skipped entirely.
            JSONArray row = klineRows.optJSONArray(i);
            if (row == null || row.length() < 3) {
                continue;
            }
            double close = parseDouble(row.optString(2));
            if (close > 0) {
                closes.add(close);
            }
            // Only the last three row indexes go into the recent text, even when their close is
            // not positive; with 20 rows that is indexes 17, 18 and 19.
            if (i >= Math.max(0, klineRows.length() - 3)) {
                recent.add(row.optString(0) + "(收:" + row.optString(2) + ")");
            }
        }
        if (closes.isEmpty()) {
            throw new IOException("腾讯 K 线收盘价为空");
        }
        // Each average is 0 when fewer closes than its period survived, for example ma20 is 0 if
        // only 15 positive closes were read.
        return new KlineInfo(
                movingAverage(closes, 5),
                movingAverage(closes, 10),
                movingAverage(closes, 20),
                joinRecentKline(recent)
        );
    }

    /**
     * Sends all symbols in one comma-joined request, splits the reply on ';' into
     * "v_<symbol>=\"...\"" entries, and matches each entry back to every requested code with the
     * same symbol.
     */
    private static Map<String, StockQuote> fetchTencentPrices(List<String> codes) throws Exception {
        StringBuilder request = new StringBuilder();
        for (String code : codes) {
            if (request.length() > 0) {
                request.append(",");
            }
            request.append(toTencentSymbol(code));
        }
        String body = get("https://qt.gtimg.cn/q=" + request, Charset.forName("GBK"));
        Map<String, StockQuote> prices = new HashMap<>();
        for (String entry : body.split(";")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int equals = entry.indexOf('=');
            if (equals < 0) {
                continue;
            }
            // The symbol between "v_" and '=' is what links a reply entry to a request; entries
            // without the prefix get an empty key and match no code.
            String tencentCode = entry.startsWith("v_") ? entry.substring(2, equals).toLowerCase(Locale.ROOT) : "";
            int first = entry.indexOf('"');
            int last = entry.lastIndexOf('"');
            if (first < 0 || last <= first) {
                continue;
            }
            String[] fields = entry.substring(first + 1, last).split("~");
            if (fields.length > 3) {
                try {
                    String name = fields[1];
                    double price = Double.parseDouble(fields[3]);
                    // Replies with 32 or fewer fields still yield a quote, with changePercent 0.
                    double changePercent = fields.length > 32 ? Double.parseDouble(fields[32]) : 0;
                    // Codes that normalize to the same symbol, such as "600000" and "sh600000",
                    // each get their own entry, and each match makes one more intraday request.
                    for (String code : codes) {
                        String normalized = toTencentSymbol(code).toLowerCase(Locale.ROOT);
                        if (normalized.equals(tencentCode)) {
                            prices.put(code.toUpperCase(Locale.US),
                                    new StockQuote(name, price, changePercent, fetchTencentIntradayPrices(normalized)));
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return prices;
    }

    /**
     * Sends all symbols in one request and builds quotes from the JSON "data" array; intraday
     * prices still come from the Tencent minute endpoint, converted through toTencentSymbol.
     */
    private static Map<String, StockQuote> fetchXueqiuPrices(List<String> codes) throws Exception {
        StringBuilder symbols = new StringBuilder();
        for (String code : codes) {
            if (symbols.length() > 0) {
                symbols.append(",");
            }
            symbols.append(URLEncoder.encode(toXueqiuSymbol(code), "UTF-8"));
        }
        String url = "https://stock.xueqiu.com/v5/stock/realtime/quotec.json?symbol=" + symbols;
        String body = get(url, StandardCharsets.UTF_8);
        // An empty body is reported as an error because JSONObject would otherwise fail with a
        // less useful parse message.
        if (body.trim().isEmpty()) {
            throw new IOException("Xueqiu response is empty; it may require cookies");
        }
        Map<String, StockQuote> prices = new HashMap<>();
        JSONObject json = new JSONObject(body);
        JSONArray data = json.optJSONArray("data");
        if (data == null) {
            return prices;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            String symbol = item.optString("symbol");
            // Falls back to the reply symbol when the row has no name.
            String name = item.optString("name", symbol);
            double current = item.optDouble("current", 0);
            double percent = item.optDouble("percent", 0);
            // Rows with no positive current price are dropped instead of being stored as a zero
            // quote.
            if (current <= 0) {
                continue;
            }
            for (String code : codes) {
                if (toXueqiuSymbol(code).equalsIgnoreCase(symbol)) {
                    prices.put(code.toUpperCase(Locale.US),
                            new StockQuote(name, current, percent, fetchTencentIntradayPrices(toTencentSymbol(code))));
                }
            }
        }
        return prices;
    }

    /**
     * Requests trade ticks for at most the first five codes; any code after the fifth is never
     * sent and never appears in the result.
     */
    private static Map<String, StockQuote> fetchAllTickPrices(List<String> codes, String token) throws Exception {
        if (token == null || token.trim().isEmpty()) {
            throw new IOException("请先在设置页填写 AllTick Token");
        }
        // Maps each upper-cased original code to the provider code sent, so reply rows can be
        // matched back to the caller's spelling.
        Map<String, String> requestCodes = new HashMap<>();
        List<String> allTickCodes = new ArrayList<>();
        for (String code : codes.subList(0, Math.min(codes.size(), 5))) {
            String allTickCode = toAllTickStockCode(code);
            requestCodes.put(code.toUpperCase(Locale.US), allTickCode);
            allTickCodes.add(allTickCode);
        }
        JSONObject request = new JSONObject();
        JSONArray symbols = new JSONArray();
        for (String code : allTickCodes) {
            JSONObject item = new JSONObject();
            item.put("code", code);
            symbols.put(item);
        }
        request.put("symbol_list", symbols);
        // The query parameter carries the JSON envelope built by allTickQuery, URL-encoded
        // together with the token.
        JSONObject query = allTickQuery(request);

        String url = "https://quote.alltick.co/quote-stock-b-api/trade-tick?token="
                + URLEncoder.encode(token.trim(), "UTF-8")
                + "&query=" + URLEncoder.encode(query.toString(), "UTF-8");
        String body = get(url, StandardCharsets.UTF_8);
        JSONObject json = new JSONObject(body);
        // A missing "ret" reads as 0 and is treated as an error, so only an explicit 200 lets
        // parsing continue.
        int ret = json.optInt("ret", 0);
        if (ret != 200) {
            throw new IOException(allTickErrorMessage(ret, json.optString("msg")));
        }
        Map<String, StockQuote> prices = new HashMap<>();
        JSONArray list = json.optJSONObject("data") == null ? null : json.optJSONObject("data").optJSONArray("tick_list");
        if (list == null) {
            return prices;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String symbol = item.optString("code");
            double price = parseDouble(item.optString("price"));
            if (price <= 0) {
                continue;
            }
            // Loops over the same first-five slice of codes that was sent, so codes.get(j) lines
            // up with allTickCodes.
            for (int j = 0; j < allTickCodes.size(); j++) {
                String originalCode = codes.get(j).toUpperCase(Locale.US);
                if (symbol.equalsIgnoreCase(requestCodes.get(originalCode))) {
                    // This provider gives no name, change or intraday series here, so the quote
                    // uses the provider symbol as the name, 0 change and an empty list.
                    prices.put(originalCode, new StockQuote(symbol, price, 0, Collections.emptyList()));
                }
            }
        }
        return prices;
    }

    private static Map<String, String> fetchAllTickNames(List<String> codes, String token) {
        try {
            JSONObject request = new JSONObject();
            JSONArray symbols = new JSONArray();
            for (String code : codes) {
                JSONObject item = new JSONObject();
                item.put("code", code);
                symbols.put(item);
            }
            request.put("symbol_list", symbols);
            JSONObject query = allTickQuery(request);

            String url = "https://quote.alltick.co/quote-stock-b-api/static_info?token="
                    + URLEncoder.encode(token.trim(), "UTF-8")
                    + "&query=" + URLEncoder.encode(query.toString(), "UTF-8");
            String body = get(url, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(body);
            JSONArray list = json.optJSONObject("data") == null ? null : json.optJSONObject("data").optJSONArray("static_info_list");
            Map<String, String> names = new HashMap<>();
            if (list == null) {
                return names;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                String symbol = item.optString("symbol");
                String name = item.optString("name_cn");
                if (name.isEmpty()) {
                    name = item.optString("name_hk");
                }
                if (name.isEmpty()) {
                    name = item.optString("name_en");
                }
                names.put(symbol, name);
            }
            return names;
        } catch (Exception ignored) {
            return Collections.emptyMap();
        }
    }

    private static List<Double> fetchAllTickIntradayPrices(String allTickCode, String token) {
        try {
            JSONObject request = new JSONObject();
            request.put("code", allTickCode);
            request.put("kline_type", 1);
            request.put("kline_timestamp_end", 0);
            request.put("query_kline_num", 120);
            request.put("adjust_type", 0);
            JSONObject query = allTickQuery(request);

            String url = "https://quote.alltick.co/quote-stock-b-api/kline?token="
                    + URLEncoder.encode(token.trim(), "UTF-8")
                    + "&query=" + URLEncoder.encode(query.toString(), "UTF-8");
            String body = get(url, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(body);
            JSONArray list = json.optJSONObject("data") == null ? null : json.optJSONObject("data").optJSONArray("kline_list");
            if (list == null || list.length() == 0) {
                return Collections.emptyList();
            }
            List<Double> prices = new ArrayList<>();
            int step = Math.max(1, list.length() / 36);
            for (int i = 0; i < list.length(); i += step) {
                JSONObject item = list.getJSONObject(i);
                double price = parseDouble(item.optString("close_price"));
                if (price > 0) {
                    prices.add(price);
                }
            }
            double latest = parseDouble(list.getJSONObject(list.length() - 1).optString("close_price"));
            if (latest > 0 && (prices.isEmpty() || !prices.get(prices.size() - 1).equals(latest))) {
                prices.add(latest);
            }
            return prices;
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Wraps the request data in an envelope with a trace value built from the current time and the
     * hash of the data, so repeated identical requests differ only in their time part.
     */
    private static JSONObject allTickQuery(JSONObject data) throws Exception {
        JSONObject query = new JSONObject();
        query.put("trace", "fafafa-" + System.currentTimeMillis() + "-" + Math.abs(data.toString().hashCode()));
        query.put("data", data);
        return query;
    }

    /**
     * Turns known return codes into user-facing messages; any other code keeps the numeric code
     * and the reply's own message text.
     */
    private static String allTickErrorMessage(int ret, String msg) {
        if (ret == 401) {
            return "AllTick Token 无效或已过期";
        }
        if (ret == 604) {
            return "AllTick Token 没有该股票代码权限，请在 AllTick 后台申请/切换股票或美股权限 Token";
        }
        if (ret == 605 || ret == 429) {
            return "AllTick 请求太频繁，请等待 10 秒后重试";
        }
        if (ret == 600) {
            return "AllTick 股票代码无效，请检查代码格式，例如 AAPL 或 AAPL.US";
        }
        return "AllTick " + ret + ": " + msg;
    }

    /**
     * Returns the minute price series for a Tencent symbol, sampled to about 36 points plus the
     * final price; any network or parse failure gives an empty list so that a quote can still be
     * built without a chart.
     */
    private static List<Double> fetchTencentIntradayPrices(String tencentCode) {
        try {
            String url = "https://web.ifzq.gtimg.cn/appstock/app/minute/query?code="
                    + URLEncoder.encode(tencentCode, "UTF-8");
            String body = get(url, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(body);
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return Collections.emptyList();
            }
            // The rows sit under data.<symbol>.data.data; a missing level at any depth yields an
            // empty list.
            JSONObject stock = data.optJSONObject(tencentCode);
            if (stock == null) {
                return Collections.emptyList();
            }
            JSONObject minuteData = stock.optJSONObject("data");
            if (minuteData == null) {
                return Collections.emptyList();
            }
            JSONArray rows = minuteData.optJSONArray("data");
            if (rows == null) {
                return Collections.emptyList();
            }
            List<Double> prices = new ArrayList<>();
            // Sampling example: 240 rows gives step 6, so indexes 0, 6, ... 234 are read (40
            // points), and the last row, 239, is appended below; 30 rows gives step 1 and every
            // row is read.
            int step = Math.max(1, rows.length() / 36);
            for (int i = 0; i < rows.length(); i += step) {
                String row = rows.optString(i);
                // Each row is a space-separated string whose second field is the price.
                String[] fields = row.split(" ");
                if (fields.length >= 2) {
                    double price = Double.parseDouble(fields[1]);
                    if (price > 0) {
                        prices.add(price);
                    }
                }
            }
            if (rows.length() > 0) {
                String row = rows.optString(rows.length() - 1);
                String[] fields = row.split(" ");
                if (fields.length >= 2) {
                    double price = Double.parseDouble(fields[1]);
                    // The last row is appended only when its price differs from the last sampled
                    // price, which keeps the final point from being doubled when step is 1.
                    if (price > 0 && (prices.isEmpty() || !prices.get(prices.size() - 1).equals(price))) {
                        prices.add(price);
                    }
                }
            }
            return prices;
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Performs one GET with the shared timeouts and fixed User-Agent and Referer headers, and
     * always disconnects in finally, even when reading or the status check throws.
     */
    private static String get(String url, Charset charset) throws IOException {
        // When widgetstocks.quote.server is set, every request goes to that server instead, with
        // its own path and query; it is read on each call so that a test can set it.
        String server = System.getProperty("widgetstocks.quote.server");
        if (server != null && !server.isEmpty()) {
            url = server + new URL(url).getFile();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 WidgetStocks/0.1");
        connection.setRequestProperty("Referer", "https://xueqiu.com/");
        try {
            int status = connection.getResponseCode();
            // Non-2xx replies read the error stream so that its text can be put into the exception
            // message.
            String body = readAll(status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream(), charset);
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + ": " + body);
            }
            return body;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Joins lines without separators, so newlines in the reply are dropped; the quote parsers
     * above split on quotes, ';' and '~' and do not depend on them. A null stream, which the error
     * stream can be, reads as an empty string.
     */
    private static String readAll(InputStream input, Charset charset) throws IOException {
        if (input == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
        }
        return out.toString();
    }

    /**
     * Averages the last `days` values and rounds to two decimals; fewer values than `days` gives
     * 0. Example: closes 10, 11, 12, 13, 14 with days = 5 sum to 60 and give 12.0.
     */
    private static double movingAverage(List<Double> values, int days) {
        if (values.size() < days) {
            return 0;
        }
        double sum = 0;
        for (int i = values.size() - days; i < values.size(); i++) {
            sum += values.get(i);
        }
        return Math.round((sum / days) * 100.0) / 100.0;
    }

    /**
     * Joins non-blank rows with " -> " in list order, so the oldest of the recent rows comes
     * first.
     */
    private static String joinRecentKline(List<String> rows) {
        StringBuilder out = new StringBuilder();
        for (String row : rows) {
            if (row == null || row.trim().isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(" -> ");
            }
            out.append(row);
        }
        return out.toString();
    }

    private static String decodeUnicodeEscapes(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (current == '\\' && i + 5 < value.length() && value.charAt(i + 1) == 'u') {
                String hex = value.substring(i + 2, i + 6);
                try {
                    out.append((char) Integer.parseInt(hex, 16));
                    // Skips the 'u' and four hex digits; the loop's own increment then moves past
                    // the backslash.
                    i += 5;
                    continue;
                } catch (NumberFormatException ignored) {
                    // Not a valid hex escape; keep the backslash as is.
                }
            }
            out.append(current);
        }
        return out.toString();
    }

    /**
     * Turns a user code into the lower-case market-prefixed form; dots are removed first, so
     * "600000.SS" becomes "600000SS" and then "sh600000".
     */
    private static String toTencentSymbol(String code) {
        String normalized = code.trim().toUpperCase(Locale.ROOT).replace(".", "");
        // Prefix checks run before suffix checks, so any code that already begins with one of
        // these letter pairs is returned unchanged apart from lower-casing.
        if (normalized.startsWith("SH") || normalized.startsWith("SZ") || normalized.startsWith("BJ")
                || normalized.startsWith("HK") || normalized.startsWith("US")) {
            return normalized.toLowerCase(Locale.ROOT);
        }
        if (normalized.endsWith("SH") || normalized.endsWith("SS")) {
            return "sh" + normalized.substring(0, normalized.length() - 2);
        }
        if (normalized.endsWith("SZ")) {
            return "sz" + normalized.substring(0, normalized.length() - 2);
        }
        if (normalized.endsWith("BJ")) {
            return "bj" + normalized.substring(0, normalized.length() - 2);
        }
        if (normalized.endsWith("HK")) {
            return "hk" + normalized.substring(0, normalized.length() - 2);
        }
        if (normalized.endsWith("US")) {
            return "us" + normalized.substring(0, normalized.length() - 2);
        }
        // Bare six-digit codes are assigned by first digit: 6, 5 or 9 gives sh, 0 or 3 gives sz, 4
        // or 8 gives bj; any other first digit falls through to the last return.
        if (normalized.matches("^\\d{6}$")) {
            if (normalized.startsWith("6") || normalized.startsWith("5") || normalized.startsWith("9")) {
                return "sh" + normalized;
            }
            if (normalized.startsWith("0") || normalized.startsWith("3")) {
                return "sz" + normalized;
            }
            if (normalized.startsWith("4") || normalized.startsWith("8")) {
                return "bj" + normalized;
            }
        }
        // Bare five-digit codes are taken as hk, and bare letters as us, so "AAPL" becomes
        // "usAAPL".
        if (normalized.matches("^\\d{5}$")) {
            return "hk" + normalized;
        }
        if (normalized.matches("^[A-Z]+$")) {
            return "us" + normalized;
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * Follows the same rules as toTencentSymbol but keeps upper case, and bare letter codes get no
     * market prefix, so "AAPL" stays "AAPL".
     */
    private static String toXueqiuSymbol(String code) {
        String normalized = code.trim().toUpperCase(Locale.ROOT).replace(".", "");
        if (normalized.startsWith("SH") || normalized.startsWith("SZ") || normalized.startsWith("BJ")
                || normalized.startsWith("HK") || normalized.startsWith("US")) {
            return normalized;
        }
        if (normalized.endsWith("SH") || normalized.endsWith("SS")) {
            return "SH" + normalized.substring(0, normalized.length() - 2);
        }
        if (normalized.endsWith("SZ")) {
            return "SZ" + normalized.substring(0, normalized.length() - 2);
        }
        if (normalized.endsWith("BJ")) {
            return "BJ" + normalized.substring(0, normalized.length() - 2);
        }
        if (normalized.endsWith("HK")) {
            return "HK" + normalized.substring(0, normalized.length() - 2);
        }
        if (normalized.endsWith("US")) {
            return "US" + normalized.substring(0, normalized.length() - 2);
        }
        if (normalized.matches("^\\d{6}$")) {
            if (normalized.startsWith("6") || normalized.startsWith("5") || normalized.startsWith("9")) {
                return "SH" + normalized;
            }
            if (normalized.startsWith("0") || normalized.startsWith("3")) {
                return "SZ" + normalized;
            }
            if (normalized.startsWith("4") || normalized.startsWith("8")) {
                return "BJ" + normalized;
            }
        }
        if (normalized.matches("^\\d{5}$")) {
            return "HK" + normalized;
        }
        return normalized;
    }

    /**
     * Produces the CODE.MARKET form; input already in that form with a US, HK, SH, SZ or BJ suffix
     * is returned after upper-casing, and anything not matched by another rule defaults to ".US".
     */
    private static String toAllTickStockCode(String code) {
        String normalized = code.trim().toUpperCase(Locale.ROOT);
        String compact = normalized.replace(".", "");
        if (normalized.matches("^[A-Z0-9]+\\.(US|HK|SH|SZ|BJ)$")) {
            return normalized;
        }
        // Suffix rules are checked on the dot-free form, so "600000.SS" becomes "600000.SH" and
        // "AAPL.us" is caught by the regex above.
        if (compact.endsWith("US")) {
            return compact.substring(0, compact.length() - 2) + ".US";
        }
        if (compact.endsWith("HK")) {
            // Hong Kong codes drop leading zeros, so "00700HK", "HK00700" and "00700" all become
            // "700.HK".
            return stripLeadingZeros(compact.substring(0, compact.length() - 2)) + ".HK";
        }
        if (compact.endsWith("SH") || compact.endsWith("SS")) {
            return compact.substring(0, compact.length() - 2) + ".SH";
        }
        if (compact.endsWith("SZ")) {
            return compact.substring(0, compact.length() - 2) + ".SZ";
        }
        if (compact.endsWith("BJ")) {
            return compact.substring(0, compact.length() - 2) + ".BJ";
        }
        if (compact.startsWith("US") && compact.length() > 2) {
            return compact.substring(2) + ".US";
        }
        if (compact.startsWith("HK") && compact.length() > 2) {
            return stripLeadingZeros(compact.substring(2)) + ".HK";
        }
        // Moves a two-letter market prefix to the end, so "sh600000" becomes "600000.SH".
        if ((compact.startsWith("SH") || compact.startsWith("SZ") || compact.startsWith("BJ")) && compact.length() > 2) {
            return compact.substring(2) + "." + compact.substring(0, 2);
        }
        if (compact.matches("^\\d{6}$")) {
            if (compact.startsWith("6") || compact.startsWith("5") || compact.startsWith("9")) {
                return compact + ".SH";
            }
            if (compact.startsWith("0") || compact.startsWith("3")) {
                return compact + ".SZ";
            }
            if (compact.startsWith("4") || compact.startsWith("8")) {
                return compact + ".BJ";
            }
        }
        if (compact.matches("^\\d{5}$")) {
            return stripLeadingZeros(compact) + ".HK";
        }
        return compact + ".US";
    }

    /**
     * The lookahead keeps the final character, so "000" becomes "0" rather than an empty string.
     */
    private static String stripLeadingZeros(String value) {
        String stripped = value.replaceFirst("^0+(?!$)", "");
        return stripped.isEmpty() ? value : stripped;
    }

    /**
     * Any parse failure, including a null value, returns 0, which the callers treat as no usable
     * price.
     */
    private static double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * One provider's quote for a code; intradayPrices may be an empty list but is never null on
     * the paths above.
     */
    static final class StockQuote {
        final String name;
        final double price;
        final double changePercent;
        final List<Double> intradayPrices;

        StockQuote(String name, double price, double changePercent, List<Double> intradayPrices) {
            this.name = name;
            this.price = price;
            this.changePercent = changePercent;
            this.intradayPrices = intradayPrices;
        }
    }

    /**
     * symbol holds the code field from the search reply, without a market prefix.
     */
    static final class StockSearchResult {
        final String symbol;
        final String name;

        StockSearchResult(String symbol, String name) {
            this.symbol = symbol;
            this.name = name;
        }
    }

    /**
     * Values as parsed from the quote reply fields; any unparseable field holds 0.
     */
    static final class MarketInfo {
        final String name;
        final String code;
        final double currentPrice;
        final double yesterdayClose;
        final double todayOpen;
        final double changePercent;
        final double high;
        final double low;
        final double volumeHands;
        final double turnoverWan;
        final double turnoverRate;
        final double amplitude;

        MarketInfo(String name, String code, double currentPrice, double yesterdayClose, double todayOpen,
                   double changePercent, double high, double low, double volumeHands, double turnoverWan,
                   double turnoverRate, double amplitude) {
            this.name = name;
            this.code = code;
            this.currentPrice = currentPrice;
            this.yesterdayClose = yesterdayClose;
            this.todayOpen = todayOpen;
            this.changePercent = changePercent;
            this.high = high;
            this.low = low;
            this.volumeHands = volumeHands;
            this.turnoverWan = turnoverWan;
            this.turnoverRate = turnoverRate;
            this.amplitude = amplitude;
        }
    }

    /**
     * The four order-flow values in reply order; the totals and the bias are recomputed on every
     * call and not stored.
     */
    static final class OrderFlowInfo {
        final double buyLarge;
        final double buySmall;
        final double sellLarge;
        final double sellSmall;

        OrderFlowInfo(double buyLarge, double buySmall, double sellLarge, double sellSmall) {
            this.buyLarge = buyLarge;
            this.buySmall = buySmall;
            this.sellLarge = sellLarge;
            this.sellSmall = sellSmall;
        }

        double buyTotal() {
            return buyLarge + buySmall;
        }

        double sellTotal() {
            return sellLarge + sellSmall;
        }

        /**
         * Positive means the buy side outweighs the sell side; for example, buys 0.3 + 0.2 against
         * sells 0.4 + 0.3 give -0.2.
         */
        double netBuyBias() {
            return buyTotal() - sellTotal();
        }
    }

    /**
     * Moving averages are 0 when there was not enough history, and recentKline is never null.
     */
    static final class KlineInfo {
        final double ma5;
        final double ma10;
        final double ma20;
        final String recentKline;

        KlineInfo(double ma5, double ma10, double ma20, String recentKline) {
            this.ma5 = ma5;
            this.ma10 = ma10;
            this.ma20 = ma20;
            this.recentKline = recentKline == null ? "" : recentKline;
        }
    }
}
