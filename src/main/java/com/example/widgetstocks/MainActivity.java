/*
 * Shows the stored market index, the portfolio totals and one row per stock, first from data
 * already stored and then again after a background refresh. render reads only what StockRepository
 * has stored, so the screen fills at once. The thread started in onCreate calls doGlobalRefresh
 * off the main thread and posts render back, which redraws with the new prices.
 */
package com.example.widgetstocks;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * The screen the widget opens: the market index, the portfolio totals and each stored stock.
 */
public class MainActivity extends Activity {
    /**
     * Rises are drawn red and falls green, and a change of zero counts as a rise everywhere on
     * this screen.
     */
    private static final int GAIN = Color.rgb(255, 99, 99);
    private static final int LOSS = Color.rgb(35, 196, 120);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // From Android 13 on, the price-alert notifications show only once the user allows them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // Drawn from stored data before the network refresh, so the screen has content while the
        // refresh runs.
        render();
        // The refresh fetches over the network, so it runs off the main thread and the screen is
        // redrawn on the main thread once it is done.
        new Thread(() -> {
            StockRepository.doGlobalRefresh(getApplicationContext());
            runOnUiThread(this::render);
        }).start();
    }

    private void render() {
        StockRepository.MarketIndexSnapshot index = StockRepository.getMarketIndexSnapshot(this);
        TextView indexView = findViewById(R.id.main_index);
        // A price of zero or less means no index snapshot is stored yet, so only the name and "--"
        // are shown.
        indexView.setText(index.price > 0
                ? String.format(Locale.getDefault(), "%s  %.2f  %+.2f%%", index.name, index.price, index.changePercent)
                : index.name + "  --");
        indexView.setTextColor(index.changePercent >= 0 ? GAIN : LOSS);

        List<Stock> stocks = StockRepository.getStocks(this);
        double cost = StockRepository.totalCost(stocks);
        double profit = StockRepository.totalProfit(stocks);
        TextView summary = findViewById(R.id.main_summary);
        // cost is zero when no stock is a holding, and then the percentage would divide by zero,
        // so the count is shown instead. Example: holdings costing 950 with a profit of 141 show
        // "+141.00  (+14.84%)".
        if (cost == 0) {
            summary.setText(String.format(Locale.getDefault(), "自选 %d 只", stocks.size()));
            summary.setTextColor(getColor(R.color.widget_text_main));
        } else {
            summary.setText(String.format(Locale.getDefault(), "累计盈亏 %+.2f  (%+.2f%%)", profit, profit / cost * 100));
            summary.setTextColor(profit >= 0 ? GAIN : LOSS);
        }

        LinearLayout list = findViewById(R.id.main_stocks);
        // Cleared first because render runs twice on each start, and the second pass would
        // otherwise add a duplicate set of rows.
        list.removeAllViews();
        for (Stock stock : stocks) {
            TextView row = new TextView(this);
            row.setPadding(0, 12, 0, 12);
            row.setTextSize(15);
            row.setText(String.format(Locale.getDefault(), "%s  %s\n%.2f  %+.2f%%  %s",
                    stock.name, stock.symbol, stock.currentPrice, stock.dailyChangePercent,
                    stock.isHolding() ? String.format(Locale.getDefault(), "%+.2f", stock.profit()) : "自选"));
            row.setTextColor(stock.dailyChangePercent >= 0 ? GAIN : LOSS);
            list.addView(row);
        }
    }
}
