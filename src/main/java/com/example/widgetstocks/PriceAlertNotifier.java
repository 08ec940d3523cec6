/*
 * Turns the alerts that a refresh triggered into high-importance notifications on a single
 * channel, one per alert, each showing the last price, the target and, when given, the reason.
 */
package com.example.widgetstocks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;
import java.util.Locale;

/**
 * Posts one notification per price alert that a refresh triggered.
 */
final class PriceAlertNotifier {
    static final String CHANNEL_ID = "price_alerts";

    private PriceAlertNotifier() {
    }

    static void notifyTriggeredAlerts(Context context, List<StockRepository.PriceAlert> alerts) {
        // Returning early means no channel is created when nothing fired.
        if (alerts == null || alerts.isEmpty()) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Android ignores a request to create a channel that already exists with the same id, so
        // this runs on every call before posting.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "价格提醒", NotificationManager.IMPORTANCE_HIGH));
        for (StockRepository.PriceAlert alert : alerts) {
            // Any direction other than DIRECTION_BELOW is shown as a rise to the target.
            String direction = StockRepository.PriceAlert.DIRECTION_BELOW.equals(alert.direction) ? "跌破" : "涨到";
            String text = String.format(Locale.getDefault(), "现价 %.2f，目标%s %.2f", alert.lastPrice, direction, alert.targetPrice);
            // reason must not be null; an empty reason adds no second line.
            if (!alert.reason.isEmpty()) {
                text += "\n" + alert.reason;
            }
            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(alert.displayName() + " 价格提醒")
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .build();
            // Each alert gets its own id, so several alerts from one refresh all stay visible.
            manager.notify(alert.id.hashCode(), notification);
        }
    }
}
