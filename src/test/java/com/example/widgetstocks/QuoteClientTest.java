/*
 * Checks QuoteClient against the fixed replies of the local QuoteServer: batch quotes from each
 * provider, the error messages, search by name, market info for one stock, order flow and
 * daily-line averages. The expected numbers come from stubs/quotes.tsv, so a change to that file
 * changes them here.
 */
package com.example.widgetstocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

public class QuoteClientTest extends AppTest {
    /** The message of the exception that a call throws; fails when it throws none. */
    private static String failure(Callable<?> call) {
        // Any Exception counts, checked or not, and only its message is compared.
        try {
            call.call();
        } catch (Exception error) {
            return error.getMessage();
        }
        fail("no error");
        return null;
    }

    @Test
    public void tencentQuotesWithIntradaySeries() throws Exception {
        // Five symbols in mixed forms; sh999999 has no quote and is left out of the map instead of
        // failing the batch, so four entries come back.
        Map<String, QuoteClient.StockQuote> quotes = QuoteClient.fetchPrices("tencent", Arrays.asList("600000", "00700", "aapl", "600000.SS", "sh999999"));

        assertEquals(4, quotes.size());
        QuoteClient.StockQuote spdb = quotes.get("600000");
        assertEquals("浦发银行", spdb.name);
        assertEquals(10.36, spdb.price, 1e-9);
        assertEquals(3.6, spdb.changePercent, 1e-9);
        // 80 minute rows are read every second row (40 points), then the last row is added.
        assertEquals(41, spdb.intradayPrices.size());
        assertEquals(10.02, spdb.intradayPrices.get(0), 1e-9);
        assertEquals(10.36, spdb.intradayPrices.get(40), 1e-9);
        assertEquals("腾讯控股", quotes.get("00700").name);
        // Keys are upper-cased: "aapl" was asked for and is read back as "AAPL".
        assertEquals(187.80, quotes.get("AAPL").price, 1e-9);
        // fetchPrice accepts the "sh" prefixed form and returns the same price as "600000".
        assertEquals(10.36, QuoteClient.fetchPrice("tencent", "sh600000"), 1e-9);
    }

    @Test
    public void xueqiuAndAllTickQuotes() throws Exception {
        Map<String, QuoteClient.StockQuote> xueqiu = QuoteClient.fetchPrices("xueqiu", Arrays.asList("600000.SS", "AAPL", "hk00700"));
        assertEquals(10.36, xueqiu.get("600000.SS").price, 1e-9);
        // Xueqiu gives its own upper-case code as the name rather than a company name.
        assertEquals("SH600000", xueqiu.get("600000.SS").name);
        assertEquals(-1.16, xueqiu.get("AAPL").changePercent, 1e-9);
        assertEquals(386.40, xueqiu.get("HK00700").price, 1e-9);
        assertEquals(41, xueqiu.get("600000.SS").intradayPrices.size());

        List<String> six = Arrays.asList("sh600000", "000001.SZ", "000002", "00700", "AAPL.US", "02202");
        // The third argument carries the AllTick token; five of the six symbols come back.
        Map<String, QuoteClient.StockQuote> allTick = QuoteClient.fetchPrices("alltick", six, TOKEN);
        assertEquals(5, allTick.size());
        assertEquals("700.HK", allTick.get("00700").name);
        assertEquals(11.70, allTick.get("000001.SZ").price, 1e-9);
        // The AllTick quote carries no intraday series, unlike the Tencent and Xueqiu quotes
        // above.
        assertTrue(allTick.get("SH600000").intradayPrices.isEmpty());
    }

    @Test
    public void quoteErrors() {
        // A token of only spaces counts as missing; "refused" is a token the QuoteServer turns
        // away.
        assertEquals("请先在设置页填写 AllTick Token", failure(() -> QuoteClient.fetchPrices("alltick", Collections.singletonList("AAPL"), " ")));
        assertEquals("AllTick Token 无效或已过期", failure(() -> QuoteClient.fetchPrices("alltick", Collections.singletonList("AAPL"), "refused")));
        // Provider names are matched case-sensitively, so "Tencent" is unknown.
        assertEquals("Unknown quote provider: Tencent", failure(() -> QuoteClient.fetchPrices("Tencent", Collections.singletonList("AAPL"), "")));
        assertEquals("No price found for sh999999", failure(() -> QuoteClient.fetchPrice("tencent", "sh999999")));
    }

    @Test
    public void searchPicksBestMatch() throws Exception {
        // The HK listing comes first in the reply, but an A share scores better.
        QuoteClient.StockSearchResult wanke = QuoteClient.searchTencentStockByName("万科");
        assertEquals("000002", wanke.symbol);
        assertEquals("万科A", wanke.name);
        assertEquals("00700", QuoteClient.searchTencentStockByName("腾讯控股").symbol);
        // A single character finds nothing, and neither does an unknown name.
        assertNull(QuoteClient.searchTencentStockByName("万"));
        assertNull(QuoteClient.searchTencentStockByName("没有这只股票"));
    }

    @Test
    public void marketInfoOfOneStock() throws Exception {
        QuoteClient.MarketInfo info = QuoteClient.fetchTencentMarketInfo("600000");
        assertEquals("浦发银行", info.name);
        assertEquals("600000", info.code);
        assertEquals(10.36, info.currentPrice, 1e-9);
        assertEquals(10.00, info.yesterdayClose, 1e-9);
        assertEquals(10.02, info.todayOpen, 1e-9);
        // The change follows from the closes: (10.36 - 10.00) / 10.00 * 100 = 3.60.
        assertEquals(3.60, info.changePercent, 1e-9);
        assertEquals(10.02, info.low, 1e-9);
        assertEquals(523412, info.volumeHands, 1e-9);
        assertEquals(53654.2, info.turnoverWan, 1e-9);
        assertEquals(0.18, info.turnoverRate, 1e-9);
        assertEquals(3.40, info.amplitude, 1e-9);
        // A symbol without a quote throws here as well.
        assertEquals("腾讯行情未找到该股票", failure(() -> QuoteClient.fetchTencentMarketInfo("sh999999")));
    }

    @Test
    public void orderFlowOfOneStock() throws Exception {
        // The ".SZ" suffixed form is accepted here too.
        QuoteClient.OrderFlowInfo flow = QuoteClient.fetchTencentOrderFlowInfo("000001.SZ");
        assertEquals(0.18, flow.buyLarge, 1e-9);
        assertEquals(0.27, flow.sellSmall, 1e-9);
        assertEquals(-0.28, flow.netBuyBias(), 1e-9);
    }

    @Test
    public void klineMovingAverages() throws Exception {
        QuoteClient.KlineInfo spdb = QuoteClient.fetchTencentKlineInfo("600000", 5);
        assertEquals(9.92, spdb.ma5, 1e-9);
        assertEquals(9.83, spdb.ma10, 1e-9);
        assertEquals(9.68, spdb.ma20, 1e-9);
        // recentKline joins its entries with " -> "; with these rows it holds three, the last two
        // closing at 9.95 and 10.00.
        assertTrue(spdb.recentKline, spdb.recentKline.endsWith("(收:9.95) -> " + spdb.recentKline.split(" -> ")[2]));
        assertTrue(spdb.recentKline, spdb.recentKline.endsWith("(收:10.00)"));
        assertEquals(3, spdb.recentKline.split(" -> ").length);

        // Only eight closes: the 10 and 20 day averages stay 0.
        QuoteClient.KlineInfo pingan = QuoteClient.fetchTencentKlineInfo("000001.SZ", 60);
        // Eight closes are enough for the five-day average.
        assertTrue(pingan.ma5 > 0);
        assertEquals(0, pingan.ma10, 0);
        assertEquals(0, pingan.ma20, 0);
    }
}
