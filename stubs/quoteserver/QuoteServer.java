/*
 * Stand-in for the quote servers that QuoteClient reaches (the Tencent quote, search, minute and
 * K-line endpoints, the Xueqiu realtime quote and the AllTick trade-tick API), which can't be
 * reached here. It serves them on 127.0.0.1 from a small data file, told apart by path, in the
 * reply forms QuoteClient parses. Every reply is computed from that file; nothing is canned.
 *
 * Start: java stubs/quoteserver/QuoteServer.java PORT DATAFILE
 * QuoteClient is pointed at it with -Dwidgetstocks.quote.server=http://127.0.0.1:PORT
 */
package quoteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QuoteServer {
    /** One row of the data file. */
    static final class Quote {
        String market;
        String code;
        String name;
        String category;
        double prevClose;
        double open;
        double high;
        double low;
        double volume;
        double turnover;
        double turnoverRate;
        double[] flow;
        double[] closes;
        double[] minutes;

        double price() {
            return minutes.length == 0 ? prevClose : minutes[minutes.length - 1];
        }

        double changePercent() {
            return (price() - prevClose) / prevClose * 100;
        }
    }

    private final Map<String, Quote> quotes = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        QuoteServer stub = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("quote stand-in on http://127.0.0.1:" + stub.port());
    }

    /** Port 0 takes a free port; port() tells which. */
    public static QuoteServer start(int port, Path dataFile) throws IOException {
        QuoteServer stub = new QuoteServer();
        stub.load(dataFile);
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void load(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("token")) {
                tokens.add(f[1]);
            } else if (f[0].equals("stock")) {
                Quote q = new Quote();
                q.market = f[1];
                q.code = f[2];
                q.name = f[3];
                q.category = f[4];
                q.prevClose = Double.parseDouble(f[5]);
                q.open = Double.parseDouble(f[6]);
                q.high = Double.parseDouble(f[7]);
                q.low = Double.parseDouble(f[8]);
                q.volume = Double.parseDouble(f[9]);
                q.turnover = Double.parseDouble(f[10]);
                q.turnoverRate = Double.parseDouble(f[11]);
                q.flow = numbers(f[12]);
                q.closes = numbers(f[13]);
                q.minutes = numbers(f[14]);
                quotes.put(q.market + q.code, q);
            }
        }
    }

    private static double[] numbers(String list) {
        String[] parts = list.split(",");
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Double.parseDouble(parts[i]);
        }
        return values;
    }

    /**
     * Reads any of QuoteClient's symbol forms (sh600000, SH600000, 600000.SH, hk00700, HK00700,
     * 700.HK, usAAPL, AAPL, AAPL.US) as the data file's key: lower-case market, code as listed.
     */
    static String key(String symbol) {
        String upper = symbol.trim().toUpperCase(Locale.ROOT);
        String market;
        String code;
        int dot = upper.lastIndexOf('.');
        if (dot > 0) {
            market = upper.substring(dot + 1);
            code = upper.substring(0, dot);
        } else if (upper.matches("^(SH|SZ|BJ|HK|US).+")) {
            market = upper.substring(0, 2);
            code = upper.substring(2);
        } else {
            market = "US";
            code = upper;
        }
        if (market.equals("HK")) {
            code = String.format(Locale.ROOT, "%05d", Integer.parseInt(code));
        }
        return market.toLowerCase(Locale.ROOT) + code;
    }

    private Quote find(String symbol) {
        try {
            return quotes.get(key(symbol));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        Charset charset = StandardCharsets.UTF_8;
        String body;
        if (path.startsWith("/q=")) {
            charset = Charset.forName("GBK");
            body = tencentQuotes(URLDecoder.decode(path.substring(3), StandardCharsets.UTF_8));
        } else if (path.startsWith("/s3/")) {
            body = search(query.getOrDefault("q", ""));
        } else if (path.equals("/appstock/app/minute/query")) {
            body = minutes(query.getOrDefault("code", ""));
        } else if (path.equals("/appstock/app/fqkline/get")) {
            body = kline(query.getOrDefault("param", ""));
        } else if (path.equals("/v5/stock/realtime/quotec.json")) {
            body = xueqiu(query.getOrDefault("symbol", ""));
        } else if (path.equals("/quote-stock-b-api/trade-tick")) {
            body = allTick(query.getOrDefault("token", ""), query.getOrDefault("query", ""));
        } else {
            status = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(charset);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** v_SYM="...~..."; per symbol; s_pkSYM gives the four order-flow values. */
    private String tencentQuotes(String symbols) {
        StringBuilder out = new StringBuilder();
        for (String symbol : symbols.split(",")) {
            boolean orderFlow = symbol.startsWith("s_pk");
            Quote q = find(orderFlow ? symbol.substring(4) : symbol);
            if (q == null) {
                out.append("v_pv_none_match=\"1\";\n");
            } else if (orderFlow) {
                out.append("v_").append(symbol).append("=\"").append(fmt(q.flow[0])).append('~').append(fmt(q.flow[1]))
                        .append('~').append(fmt(q.flow[2])).append('~').append(fmt(q.flow[3])).append("\";\n");
            } else {
                // Only these fields are filled and the rest of the 50 stay empty, whereas
                // Tencent's own quote reply has more fields and fills others too, such as the bid
                // and ask levels.
                String[] f = new String[50];
                Arrays.fill(f, "");
                double price = q.price();
                f[0] = q.market;
                f[1] = q.name;
                f[2] = q.code;
                f[3] = fmt(price);
                f[4] = fmt(q.prevClose);
                f[5] = fmt(q.open);
                f[6] = fmt(q.volume);
                f[31] = fmt(price - q.prevClose);
                f[32] = fmt(q.changePercent());
                f[33] = fmt(q.high);
                f[34] = fmt(q.low);
                f[36] = fmt(q.volume);
                f[37] = fmt(q.turnover);
                f[38] = fmt(q.turnoverRate);
                f[43] = fmt((q.high - q.low) / q.prevClose * 100);
                out.append("v_").append(symbol).append("=\"").append(String.join("~", f)).append("\";\n");
            }
        }
        return out.toString();
    }

    /** v_hint with the names in \\uXXXX escapes, for the stocks whose name or code holds the text. */
    private String search(String text) {
        StringBuilder out = new StringBuilder();
        String needle = text.trim().toUpperCase(Locale.ROOT);
        for (Quote q : quotes.values()) {
            if (q.name.toUpperCase(Locale.ROOT).contains(needle) || q.code.toUpperCase(Locale.ROOT).contains(needle)) {
                if (out.length() > 0) {
                    out.append('^');
                }
                out.append(q.market).append('~').append(q.code).append('~');
                for (char c : q.name.toCharArray()) {
                    out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                }
                out.append("~~").append(q.category);
            }
        }
        return "v_hint=\"" + (out.length() == 0 ? "N" : out) + "\"";
    }

    /** data.SYM.data.data: rows "HHMM price", from 09:30 with the lunch break skipped. */
    private String minutes(String symbol) {
        Quote q = find(symbol);
        if (q == null) {
            return "{\"code\":-1,\"data\":{}}";
        }
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < q.minutes.length; i++) {
            int minute = 9 * 60 + 30 + i + (i > 120 ? 90 : 0);
            rows.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT, "\"%02d%02d %s\"", minute / 60, minute % 60, fmt(q.minutes[i])));
        }
        return "{\"code\":0,\"data\":{\"" + symbol + "\":{\"data\":{\"data\":[" + rows + "]}}}}";
    }

    /**
     * data.SYM.qfqday: the last N daily rows [date, open, close, high, low, volume]; each day opens
     * at the close before it, and the dates are the weekdays up to yesterday.
     */
    private String kline(String param) {
        // Only the symbol and the count in the fifth field are read. The period and adjustment
        // fields are ignored, so every request gets daily rows, unlike Tencent's endpoint, which
        // also serves weekly and monthly bars.
        String[] parts = param.split(",");
        String symbol = parts[0];
        Quote q = find(symbol);
        if (q == null) {
            return "{\"code\":0,\"data\":{}}";
        }
        int count = Math.min(q.closes.length, Integer.parseInt(parts[4]));
        List<LocalDate> dates = new ArrayList<>();
        LocalDate day = LocalDate.now(ZoneId.of("Asia/Shanghai"));
        while (dates.size() < count) {
            day = day.minusDays(1);
            // Only weekends are skipped, so a public holiday gets a row here, although exchanges
            // don't trade then.
            if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY) {
                dates.add(0, day);
            }
        }
        StringBuilder rows = new StringBuilder();
        for (int i = q.closes.length - count; i < q.closes.length; i++) {
            double close = q.closes[i];
            // Each day opens at the previous close, and its high and low are just the larger and
            // smaller of open and close. Real daily bars carry their own open, and highs and lows
            // that can lie beyond both.
            double open = i == 0 ? close : q.closes[i - 1];
            rows.append(rows.length() == 0 ? "" : ",").append("[\"").append(dates.get(i - (q.closes.length - count)))
                    .append("\",\"").append(fmt(open)).append("\",\"").append(fmt(close))
                    .append("\",\"").append(fmt(Math.max(open, close))).append("\",\"").append(fmt(Math.min(open, close)))
                    .append("\",\"").append(fmt(q.volume)).append("\"]");
        }
        return "{\"code\":0,\"data\":{\"" + symbol + "\":{\"qfqday\":[" + rows + "]}}}";
    }

    /** data[] of {symbol, current, percent} for the symbols it knows. */
    private String xueqiu(String symbols) {
        StringBuilder rows = new StringBuilder();
        for (String symbol : symbols.split(",")) {
            Quote q = find(symbol);
            if (q != null) {
                rows.append(rows.length() == 0 ? "" : ",").append("{\"symbol\":\"").append(symbol)
                        .append("\",\"current\":").append(fmt(q.price()))
                        .append(",\"percent\":").append(fmt(q.changePercent())).append('}');
            }
        }
        return "{\"data\":[" + rows + "],\"error_code\":0}";
    }

    /** ret 401 for a token it does not accept, else data.tick_list[] of {code, price}. */
    private String allTick(String token, String queryJson) {
        if (!tokens.contains(token)) {
            return "{\"ret\":401,\"msg\":\"token invalid\"}";
        }
        StringBuilder rows = new StringBuilder();
        Matcher codes = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]+)\"").matcher(queryJson);
        while (codes.find()) {
            Quote q = find(codes.group(1));
            if (q != null) {
                rows.append(rows.length() == 0 ? "" : ",").append("{\"code\":\"").append(codes.group(1))
                        .append("\",\"price\":\"").append(fmt(q.price())).append("\"}");
            }
        }
        return "{\"ret\":200,\"msg\":\"ok\",\"data\":{\"tick_list\":[" + rows + "]}}";
    }

    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
