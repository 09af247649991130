/*
 * Turns Firebase Cloud Messaging events into app behaviour: a new registration token is saved to
 * private preferences and passed to MainActivity, and each incoming message becomes a local
 * notification. The title and body come from the notification payload when present, otherwise from
 * the data map. Tapping the notification opens MainActivity with the optional "url".
 * showNotification calls createChannels before each post, and createChannels is static so it can
 * run without a service instance.
 */
package id.galverex.webview;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GalverexMessagingService extends FirebaseMessagingService {
  public static final String PREFS = "galverex_push";
  public static final String KEY_TOKEN = "fcm_token";
  public static final String CHANNEL_ORDERS = "galverex_orders";
  public static final String CHANNEL_ACCOUNT = "galverex_account";

  @Override
  public void onNewToken(String token) {
    // The token is kept under KEY_TOKEN in PREFS; apply() writes to disk asynchronously.
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply();
    MainActivity.notifyPushTokenChanged(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    RemoteMessage.Notification notification = message.getNotification();

    String title = notification != null && notification.getTitle() != null
        ? notification.getTitle()
        : data.get("title");
    String body = notification != null && notification.getBody() != null
        ? notification.getBody()
        : data.get("body");
    String url = data.get("url");
    String type = data.get("type");

    // A missing or blank title becomes "Galverex.id" and a null body becomes empty text, so the
    // builder never receives null text.
    showNotification(title == null || title.trim().isEmpty() ? "Galverex.id" : title, body == null ? "" : body, url, type);
  }

  private void showNotification(String title, String body, String url, String type) {
    NotificationManagerCompat manager = NotificationManagerCompat.from(this);
    // When the user has turned notifications off, nothing is posted and the channels are not
    // created.
    if (!manager.areNotificationsEnabled()) return;

    createChannels(this);

    Intent intent = new Intent(this, MainActivity.class);
    intent.setAction("OPEN_GALVEREX_URL");
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (url != null && !url.isEmpty()) {
      intent.setData(Uri.parse(url));
      intent.putExtra("url", url);
    }

    // The url, or the title when there is no url, gives both the PendingIntent request code and
    // the notification id. Repeated messages for the same url therefore replace one notification,
    // and FLAG_UPDATE_CURRENT refreshes its intent extras.
    int requestCode = Math.abs((url == null || url.isEmpty() ? title : url).hashCode());
    PendingIntent pendingIntent = PendingIntent.getActivity(
        this,
        requestCode,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    String channel = isOrderType(type) ? CHANNEL_ORDERS : CHANNEL_ACCOUNT;

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setColor(getColor(R.color.galverex_blue))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent);

    // A hash of zero is mapped to id 1001.
    manager.notify(requestCode == 0 ? 1001 : requestCode, builder.build());
  }

  private boolean isOrderType(String type) {
    // A message without a type goes to the orders channel. Any other type, such as "verification",
    // goes to the account channel.
    if (type == null) return true;
    return type.equals("booking") || type.equals("payment") || type.equals("payout");
  }

  public static void createChannels(Context context) {
    // Channels exist only from API 26 (O). Creating an existing channel again keeps the user's
    // changed settings.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;

    NotificationChannel orders = new NotificationChannel(
        CHANNEL_ORDERS,
        "Pesanan & pembayaran",
        NotificationManager.IMPORTANCE_HIGH);
    orders.setDescription("Pembaruan pesanan, pembayaran, dan penarikan saldo.");
    orders.enableVibration(true);
    manager.createNotificationChannel(orders);

    NotificationChannel account = new NotificationChannel(
        CHANNEL_ACCOUNT,
        "Akun & verifikasi",
        NotificationManager.IMPORTANCE_DEFAULT);
    account.setDescription("Verifikasi akun, pertanyaan, dan informasi akun.");
    manager.createNotificationChannel(account);
  }
}
