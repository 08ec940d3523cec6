/*
 * Renders a home-screen widget that summarises a stock list and handles refresh broadcasts. On an
 * update or an options change it rebuilds RemoteViews from StockRepository data. The view has a
 * header with the overall profit, then up to six rows, each with a small drawn trend bitmap; the
 * row count depends on the widget's minimum height. Refresh-button taps and user-present
 * broadcasts arrive through onReceive. It stops early when the interval is disabled, only
 * reschedules and redraws outside trading time, and otherwise runs doGlobalRefresh on a background
 * thread held open by goAsync.
 */
package com.example.widgetstocks;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StockWidgetProvider extends AppWidgetProvider {

    /**
     * Action carried by the refresh button's PendingIntent; onReceive matches it to start a
     * refresh.
     */
    static final String ACTION_REFRESH = "com.sampledev.weestock.ACTION_REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The schedule is reapplied before drawing each time the host requests an update.
        RefreshScheduler.apply(context);
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions
    ) {
        // Only the resized instance is redrawn, using the new options so its row count follows the
        // new height.
        appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, newOptions));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first keeps the standard widget broadcasts dispatching to onUpdate and
        // onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (ACTION_REFRESH.equals(action)
                || Intent.ACTION_USER_PRESENT.equals(action)) {
            int minutes = StockRepository.getWidgetRefreshMinutes(context);
            // A non-positive interval means refreshing is disabled, so both actions are ignored
            // and nothing is redrawn.
            if (minutes <= 0) return;

            // Outside trading time no refresh runs; the schedule is reapplied and the stored data
            // is redrawn as is.
            if (!RefreshScheduler.isTradingTimeNow()) {
                RefreshScheduler.apply(context);
                updateAllWidgets(context);
                return;
            }

            // Unlocking refreshes only once the last refresh is older than the interval: with 5
            // minutes and a refresh 3 minutes ago, 180000 < 300000, so it returns. Button taps
            // skip this check.
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                long lastMs = StockRepository.getLastRefreshTime(context);
                // The 60L literal makes the product long, so it cannot overflow int for large
                // minute values.
                if (System.currentTimeMillis() - lastMs < minutes * 60L * 1000L) {
                    return;
                }
            }

            // goAsync keeps the broadcast alive after onReceive returns; finish sits in finally so
            // it is released even if the refresh throws. This method does not redraw after the
            // refresh itself.
            final PendingResult pendingResult = goAsync();
            new Thread(() -> {
                try {
                    StockRepository.doGlobalRefresh(context);
                } finally {
                    pendingResult.finish();
                }
            }).start();
        }
    }

    /**
     * Static so other code can redraw every placed instance of this provider without a provider
     * object.
     */
    static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(
                new ComponentName(context, StockWidgetProvider.class));
        updateWidgets(context, manager, ids);
    }

    private static void updateWidgets(
            Context context,
            AppWidgetManager manager,
            int[] appWidgetIds
    ) {
        for (int appWidgetId : appWidgetIds) {
            manager.updateAppWidget(appWidgetId, buildViews(context, manager.getAppWidgetOptions(appWidgetId)));
        }
    }

    /**
     * Reads the stock list on every call and produces one of three states: empty, watchlist only
     * (total cost zero), or holdings with profit figures.
     */
    private static RemoteViews buildViews(Context context, Bundle options) {
        List<Stock> items = StockRepository.getStocks(context);
        int maxRows = maxRowsFor(options);
        // At two rows or fewer the secondary header line is hidden to save space.
        boolean compactHeader = maxRows <= 2;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_stock);
        // The refresh button sends ACTION_REFRESH back to this provider; a tap anywhere else on
        // the root opens MainActivity.
        views.setOnClickPendingIntent(R.id.widget_refresh, refreshPendingIntent(context));
        views.setOnClickPendingIntent(R.id.widget_root, openAppPendingIntent(context));

        long lastMs = StockRepository.getLastRefreshTime(context);
        // A non-positive time means no refresh has been recorded, so the time text keeps its
        // layout default.
        if (lastMs > 0L) {
            views.setTextViewText(R.id.widget_time, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(lastMs)));
        }

        // Empty list: placeholder texts are shown, the rows container is hidden, and the method
        // returns before any totals are computed.
        if (items.isEmpty()) {
            views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_title_empty));
            views.setTextViewText(R.id.widget_profit_percent, "--");
            views.setTextViewText(R.id.widget_profit_amount, context.getString(R.string.widget_empty_hint));
            views.setViewVisibility(R.id.widget_profit_amount, compactHeader ? View.GONE : View.VISIBLE);
            views.setViewVisibility(R.id.widget_stock_lines, View.GONE);
            return views;
        }

        double cost = StockRepository.totalCost(items);
        double profit = StockRepository.totalProfit(items);
        // Guards against dividing by zero; for example, cost 1000 and profit 50 give 5.0, shown as
        // +5.00%.
        double profitPercent = cost == 0.0 ? 0.0 : (profit / cost) * 100.0;
        views.setViewVisibility(R.id.widget_stock_lines, View.VISIBLE);

        // A zero total cost is treated as a pure watchlist, so the header shows the item count
        // instead of a profit.
        boolean watchlistOnly = cost == 0.0;
        int mainColor;
        if (watchlistOnly) {
            views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_watchlist_title));
            views.setTextViewText(R.id.widget_profit_percent, String.format(Locale.getDefault(), "%d 只", items.size()));
            views.setTextViewText(R.id.widget_profit_amount, context.getString(R.string.widget_watchlist_hint));
            views.setViewVisibility(R.id.widget_profit_amount, compactHeader ? View.GONE : View.VISIBLE);
            mainColor = context.getColor(R.color.widget_text_main);
            views.setTextColor(R.id.widget_profit_percent, mainColor);
            views.setTextColor(R.id.widget_profit_amount, context.getColor(R.color.widget_text_secondary));
        } else {
            // Non-negative total profit is drawn red and a loss green.
            mainColor = profit >= 0 ? Color.rgb(255, 99, 99) : Color.rgb(35, 196, 120);
            views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_title));
            // %+ always prints a sign, for example +5.00% or -3.10%, and %% is a literal percent
            // sign.
            views.setTextViewText(R.id.widget_profit_percent, String.format(Locale.getDefault(), "%+.2f%%", profitPercent));
            views.setTextViewText(R.id.widget_profit_amount, String.format(Locale.getDefault(), "累计盈亏 %+.2f", profit));
            views.setViewVisibility(R.id.widget_profit_amount, compactHeader ? View.GONE : View.VISIBLE);
            views.setTextColor(R.id.widget_profit_percent, mainColor);
            views.setTextColor(R.id.widget_profit_amount, mainColor);
        }

        // Four parallel arrays address the layout's six fixed row slots; the same index refers to
        // the same row.
        int[] rows = {R.id.widget_row_1, R.id.widget_row_2, R.id.widget_row_3, R.id.widget_row_4, R.id.widget_row_5, R.id.widget_row_6};
        int[] names = {R.id.widget_name_1, R.id.widget_name_2, R.id.widget_name_3, R.id.widget_name_4, R.id.widget_name_5, R.id.widget_name_6};
        int[] values = {R.id.widget_val_1, R.id.widget_val_2, R.id.widget_val_3, R.id.widget_val_4, R.id.widget_val_5, R.id.widget_val_6};
        int[] trends = {R.id.widget_chart_1, R.id.widget_chart_2, R.id.widget_chart_3, R.id.widget_chart_4, R.id.widget_chart_5, R.id.widget_chart_6};
        for (int i = 0; i < rows.length; i++) {
            // A row appears only when a stock exists for it and the height allows it: 3 stocks
            // with maxRows 2 show rows 1–2 and hide 3–6. Hidden rows also hide their chart views.
            if (i < items.size() && i < maxRows) {
                Stock stock = items.get(i);
                views.setViewVisibility(rows[i], View.VISIBLE);
                // The value colour follows the stock's total profit, while the chart colour
                // follows the daily change, so the two can differ.
                int stockColor = stock.profit() >= 0 ? Color.rgb(255, 99, 99) : Color.rgb(35, 196, 120);
                views.setTextViewText(names[i], nameWithChange(stock));
                views.setTextViewText(values[i], rowProfitText(stock));
                views.setImageViewBitmap(trends[i], miniTodayLine(stock));
                views.setViewVisibility(trends[i], View.VISIBLE);
                views.setTextColor(values[i], stockColor);
            } else {
                views.setViewVisibility(rows[i], View.GONE);
                views.setViewVisibility(trends[i], View.GONE);
            }
        }
        return views;
    }

    private static String nameWithChange(Stock stock) {
        return String.format(Locale.getDefault(), "%s  %+.2f%%", stock.name, stock.dailyChangePercent);
    }

    private static String rowProfitText(Stock stock) {
        // Entries that are not holdings show a fixed label instead of a profit figure.
        if (!stock.isHolding()) return "自选";
        return String.format(Locale.getDefault(), "%+.2f", stock.profit());
    }

    /**
     * Draws a 92×36 bitmap: a faint midline, then a line through the prices scaled into 4–32 px
     * vertically and 4–88 px horizontally, with a translucent fill under each segment.
     */
    private static Bitmap miniTodayLine(Stock stock) {
        int w = 92;
        int h = 36;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        grid.setColor(Color.argb(34, 128, 144, 160));
        grid.setStrokeWidth(1f);
        canvas.drawLine(0, h / 2f, w, h / 2f, grid);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2.2f);

        // Without intraday data the current price is the only point; the loop then draws no
        // segment, leaving just the midline.
        List<Double> points = stock.intradayPrices.isEmpty()
                ? Collections.singletonList(stock.currentPrice)
                : stock.intradayPrices;

        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double price : points) {
            min = Math.min(min, price);
            max = Math.max(max, price);
        }

        int color = stock.dailyChangePercent >= 0 ? Color.rgb(255, 99, 99) : Color.rgb(35, 196, 120);
        line.setColor(color);
        fill.setColor(Color.argb(36, Color.red(color), Color.green(color), Color.blue(color)));
        float lastX = 0f;
        float lastY = 0f;
        for (int i = 0; i < points.size(); i++) {
            // Points spread evenly across the 84 px between the margins; 3 points land at x 4, 46
            // and 88.
            float x = points.size() == 1 ? w / 2f : 4f + i * ((w - 8f) / (points.size() - 1));
            float y = yFor(points.get(i), min, max, 4, h - 4);
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, line);
                // Each fill rectangle runs from the higher endpoint of the segment down to the
                // bottom margin, building a stepped area under the line.
                canvas.drawRect(lastX, Math.min(lastY, y), x, h - 4, fill);
            }
            lastX = x;
            lastY = y;
        }
        return bitmap;
    }

    /**
     * Maps the reported minimum height to a row count: below 130 gives 2, 130–169 gives 4, and 170
     * or more gives 6. A missing bundle gives 2, and a missing key defaults to 96, also giving 2.
     */
    private static int maxRowsFor(Bundle options) {
        if (options == null) return 2;
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 96);
        if (minHeight < 130) return 2;
        if (minHeight < 170) return 4;
        return 6;
    }

    private static PendingIntent refreshPendingIntent(Context context) {
        Intent intent = new Intent(context, StockWidgetProvider.class);
        intent.setAction(ACTION_REFRESH);
        // Request code 2001 differs from the open-app intent's 2002; FLAG_IMMUTABLE stops the host
        // from altering the intent.
        return PendingIntent.getBroadcast(
                context,
                2001,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static PendingIntent openAppPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        return PendingIntent.getActivity(
                context,
                2002,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    // Maps a price into the [top, bottom] pixel range; higher prices sit nearer the top.
    private static float yFor(double price, double min, double max, int top, int bottom) {
        // A flat series, including a single point, would divide by zero, so it is drawn at the
        // vertical middle.
        if (max <= min) return (top + bottom) / 2f;
        return (float) (bottom - ((price - min) / (max - min)) * (bottom - top));
    }
}
