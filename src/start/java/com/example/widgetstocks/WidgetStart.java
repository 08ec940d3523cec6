package com.example.widgetstocks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Starts the app with Robolectric as its Android host, doing only the host's part: it imports the
 * backup given as -Dwidgetstocks.backup (if any), places a widget tall enough for six rows, taps
 * its refresh button and then the widget itself, and prints and draws what each shows. Its name
 * keeps surefire from taking it for a test; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String backup = System.getProperty("widgetstocks.backup", "");
        if (!backup.isEmpty()) {
            StockRepository.ImportPreview imported = StockRepository.importDataJson(
                    app, new String(Files.readAllBytes(Paths.get(backup)), StandardCharsets.UTF_8));
            System.out.println("imported " + imported.stockCount + " stocks from " + backup);
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int id = widgets.createWidget(StockWidgetProvider.class, R.layout.widget_stock);
        resize(app, id, 220);
        shadowOf(Looper.getMainLooper()).idle();
        show("widget", widgets.getViewFor(id), "target/widget.png");

        runAndWait(() -> widgets.getViewFor(id).findViewById(R.id.widget_refresh).performClick());
        show("widget after the refresh button (" + (RefreshScheduler.isTradingTimeNow()
                ? "trading hours: prices fetched" : "outside trading hours: redrawn from stored data") + ")",
                widgets.getViewFor(id), "target/widget-refreshed.png");

        widgets.getViewFor(id).findViewById(R.id.widget_root).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        MainActivity[] activity = new MainActivity[1];
        runAndWait(() -> activity[0] = Robolectric.buildActivity(MainActivity.class, open).setup().get());
        show("main screen after its refresh", activity[0].findViewById(android.R.id.content), "target/main.png");
        // The app's refresh redraws the widget too.
        show("widget after the app's refresh", widgets.getViewFor(id), "target/widget-final.png");
    }

    /**
     * Resizes as the launcher does: the widget's new options, then the options broadcast that
     * reports them. The tests resize the same way.
     */
    static void resize(Context context, int id, int minHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(id, options);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(context, StockWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    /**
     * Runs an action, then waits for the refresh threads it started and runs what they posted to
     * the main thread. The tests wait the same way.
     */
    static void runAndWait(Runnable action) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(30_000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String title, View view, String png) throws Exception {
        System.out.println("== " + title + " ==");
        print(view);
        int width = (int) (360 * view.getResources().getDisplayMetrics().density);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(drawn to " + png + ")");
    }

    /** Prints the visible texts, the children of a horizontal row on one line. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                    line.append(line.length() == 0 ? "" : "   ").append(((TextView) child).getText());
                } else if (child instanceof ViewGroup) {
                    print(child);
                }
            }
            System.out.println(line);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
    }
}
