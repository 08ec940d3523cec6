/*
 * Base for the Robolectric tests. Before each test it starts a QuoteServer on a free port with
 * replies from stubs/quotes.tsv, points the quote client at it through a system property and
 * resets the Shanghai clock. Helpers build and save stocks, fix the hour and read texts.
 */
package com.example.widgetstocks;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quoteserver.QuoteServer;

/** Shared set-up: the app's context, the quote stand-in on a free port, and small helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The same red and green as MainActivity, so tests can check text colours.
     */
    static final int GAIN = Color.rgb(255, 99, 99);
    static final int LOSS = Color.rgb(35, 196, 120);
    static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");
    static final String TOKEN = "demo-alltick-token";

    final Application context = RuntimeEnvironment.getApplication();
    private QuoteServer quotes;

    @Before
    public void startQuoteServer() throws Exception {
        // Port 0 lets the system choose a free port, which port() then reports.
        quotes = QuoteServer.start(0, Paths.get("stubs/quotes.tsv"));
        System.setProperty("widgetstocks.quote.server", "http://127.0.0.1:" + quotes.port());
        // Undoes any time fixed by at() in an earlier test, because clock is static and outlives
        // each test.
        RefreshScheduler.clock = Clock.system(CHINA);
    }

    @After
    public void stopQuoteServer() {
        // Cleared after each test so the address does not carry over into later tests.
        System.clearProperty("widgetstocks.quote.server");
        quotes.stop();
    }

    /** The app's plain preferences, for the stored values that no setter writes. */
    SharedPreferences plainPrefs() {
        // Mode 0 is MODE_PRIVATE.
        return context.getSharedPreferences("stock_prefs", 0);
    }

    static Stock stock(String symbol, String name, double buyPrice, double quantity, double price) {
        // Daily change 0 and no intraday series, for tests that care only about price and holding.
        return new Stock(symbol, name, buyPrice, quantity, price, 0, Collections.emptyList());
    }

    void save(Stock... stocks) {
        StockRepository.saveStocks(context, Arrays.asList(stocks));
    }

    /** Fixes the hour in Shanghai, e.g. "2026-12-16T10:00" (a Wednesday). */
    static void at(String localDateTime) {
        RefreshScheduler.clock = Clock.fixed(LocalDateTime.parse(localDateTime).atZone(CHINA).toInstant(), CHINA);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
