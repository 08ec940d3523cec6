package com.example.widgetstocks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void widgetShowsPortfolio() {
        Context context = RuntimeEnvironment.getApplication();
        StockRepository.saveStocks(context, Arrays.asList(
                new Stock("600000", "浦发银行", 10, 100, 11, 2.5, Collections.emptyList())));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(StockWidgetProvider.class, R.layout.widget_stock);
        View view = widgets.getViewFor(id);
        assertEquals("+10.00%", ((TextView) view.findViewById(R.id.widget_profit_percent)).getText().toString());
        assertEquals("浦发银行  +2.50%", ((TextView) view.findViewById(R.id.widget_name_1)).getText().toString());
    }
}
