/*
 * Immutable record of one stock's purchase data, last quote and intraday series, with cost and
 * profit derived from them and a JSON form for reading and writing. fromJson and toJson use the
 * same field names, so a written stock reads back with the same values.
 */
package com.example.widgetstocks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stock in the portfolio or watchlist. A zero buy price or quantity marks a watchlist entry,
 * which has no cost and so no profit.
 */
final class Stock {
    final String symbol;
    final String name;
    final double buyPrice;
    final double quantity;
    final double currentPrice;
    final double dailyChangePercent;
    /**
     * Held as passed in, not copied; it may be empty.
     */
    final List<Double> intradayPrices;

    Stock(String symbol, String name, double buyPrice, double quantity, double currentPrice,
          double dailyChangePercent, List<Double> intradayPrices) {
        this.symbol = symbol;
        this.name = name;
        this.buyPrice = buyPrice;
        this.quantity = quantity;
        this.currentPrice = currentPrice;
        this.dailyChangePercent = dailyChangePercent;
        this.intradayPrices = intradayPrices;
    }

    double cost() {
        return buyPrice * quantity;
    }

    boolean isHolding() {
        // Both must be positive, so a negative price or quantity also counts as a watchlist entry.
        return buyPrice > 0 && quantity > 0;
    }

    double profit() {
        if (!isHolding()) {
            return 0;
        }
        // Example: bought at 9, 100 shares, now at 10.36 gives (10.36 - 9) * 100 = 136.
        return (currentPrice - buyPrice) * quantity;
    }

    /**
     * A zero cost gives 0 rather than a division by zero.
     */
    double profitPercent() {
        double cost = cost();
        // Example: a profit of 136 on a cost of 900 gives 136 / 900 * 100 = 15.11 percent.
        return cost == 0 ? 0 : profit() / cost * 100;
    }

    /**
     * Missing fields read as "", 0 or an empty list, so older or partial files still load.
     */
    static Stock fromJson(JSONObject object) {
        List<Double> prices = new ArrayList<>();
        JSONArray array = object.optJSONArray("intradayPrices");
        for (int i = 0; array != null && i < array.length(); i++) {
            // A non-numeric entry reads as 0 rather than failing the load.
            prices.add(array.optDouble(i, 0));
        }
        return new Stock(
                object.optString("symbol"),
                object.optString("name"),
                object.optDouble("buyPrice", 0),
                object.optDouble("quantity", 0),
                object.optDouble("currentPrice", 0),
                object.optDouble("dailyChangePercent", 0),
                prices
        );
    }

    JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("symbol", symbol);
        object.put("name", name);
        object.put("buyPrice", buyPrice);
        object.put("quantity", quantity);
        object.put("currentPrice", currentPrice);
        object.put("dailyChangePercent", dailyChangePercent);
        JSONArray prices = new JSONArray();
        // Written in order, so fromJson reads the series back in the same order.
        for (double price : intradayPrices) {
            prices.put(price);
        }
        object.put("intradayPrices", prices);
        return object;
    }
}
