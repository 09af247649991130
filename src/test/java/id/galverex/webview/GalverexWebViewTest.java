/*
 * Robolectric tests feed hand-built RemoteMessage bundles to GalverexMessagingService and check
 * the notifications it posts: title, text, color, channel and replacement. They then start
 * MainActivity from a notification's saved content intent to check which URL the WebView loads.
 * Other tests check a plain start: the home page, the importance of both channels, and delivery of
 * the push token through onPageFinished and onNewToken. Each test instance shares one service and
 * the shadowed NotificationManager it reads from.
 */
package id.galverex.webview;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static id.galverex.webview.GalverexMessagingService.CHANNEL_ACCOUNT;
import static id.galverex.webview.GalverexMessagingService.CHANNEL_ORDERS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GalverexWebViewTest {
  private final GalverexMessagingService service = Robolectric.setupService(GalverexMessagingService.class);
  private final NotificationManager manager = service.getSystemService(NotificationManager.class);

  /**
   * Takes alternating keys and values, so "url", "x" sets url to x; it returns every notification
   * posted so far, not only the new one.
   */
  private List<Notification> receive(String... data) {
    Bundle bundle = new Bundle();
    for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
    service.onMessageReceived(new RemoteMessage(bundle));
    return shadowOf(manager).getAllNotifications();
  }

  @Test
  public void messageNotificationOpensItsUrl() {
    Notification n = receive("title", "Bayar", "body", "Diterima", "url", "https://galverex.id/a").get(0);
    assertEquals("Bayar", n.extras.getString(EXTRA_TITLE));
    assertEquals("Diterima", n.extras.getString(EXTRA_TEXT));
    assertEquals(service.getColor(R.color.galverex_blue), n.color);
    assertEquals(CHANNEL_ORDERS, n.getChannelId());
    var app = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
    var page = shadowOf((WebView) shadowOf(app.get()).getContentView());
    assertEquals("https://galverex.id/a", page.getLastLoadedUrl());

    // Clears earlier notifications so the next receive's get(0) is the one just posted.
    manager.cancelAll();
    app.newIntent(shadowOf(receive("url", "https://galverex.id/b").get(0).contentIntent).getSavedIntent());
    // An intent without "url" must not navigate, so the last loaded URL stays at /b.
    app.newIntent(new Intent());
    assertEquals("https://galverex.id/b", page.getLastLoadedUrl());
  }

  @Test
  public void startShowsHomePageWithChannelsAndHandsItTheToken() {
    // The token is saved before any activity is started, so it reaches the page only through the
    // onPageFinished path.
    service.onNewToken("saved-token");
    var webView = (WebView) shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getContentView();
    var page = shadowOf(webView);
    assertEquals(MainActivity.HOME_URL, page.getLastLoadedUrl());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(CHANNEL_ORDERS).getImportance());
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel(CHANNEL_ACCOUNT).getImportance());
    // The page-finished callback is invoked directly to run the token hand-off.
    page.getWebViewClient().onPageFinished(webView, MainActivity.HOME_URL);
    assertTrue(page.getLastEvaluatedJavascript().contains("\"saved-token\""));

    service.onNewToken("new-token");
    // Runs any work queued on the main looper before the last evaluated script is checked.
    ShadowLooper.idleMainLooper();
    assertTrue(page.getLastEvaluatedJavascript().contains("\"new-token\""));
  }

  @Test
  public void payloadBeforeDataBlankFallsBackTypeChoosesChannelSameUrlReplaces() {
    // With "gcm.n.e" set to "1" the bundle also carries a notification payload; its title
    // "Payload" wins over the data title, while the body "Isi" comes from data.
    Notification n = receive("gcm.n.e", "1", "gcm.n.title", "Payload", "title", "Data", "body", "Isi").get(0);
    assertEquals("Payload", n.extras.getString(EXTRA_TITLE));
    assertEquals("Isi", n.extras.getString(EXTRA_TEXT));
    for (String type : new String[] {"booking", "payment", "payout", "verification"}) {
      manager.cancelAll();
      // Each type sends a blank title; only "verification" maps to CHANNEL_ACCOUNT, and the other
      // three map to CHANNEL_ORDERS.
      n = receive("type", type, "title", " ", "url", "https://galverex.id/a").get(0);
      assertEquals(type.equals("verification") ? CHANNEL_ACCOUNT : CHANNEL_ORDERS, n.getChannelId());
    }
    // Here n is the "verification" notification, so its blank title falls back to "Galverex.id"
    // and its missing body to empty text.
    assertEquals("Galverex.id", n.extras.getString(EXTRA_TITLE));
    assertEquals("", n.extras.getString(EXTRA_TEXT));
    // The manager is not cleared after the loop, so a second notification for the same URL
    // replaces the first and the count stays at one.
    assertEquals(1, receive("url", "https://galverex.id/a").size());
  }

  @Test
  public void nothingIsPostedWhenNotificationsAreOff() {
    // With notifications switched off, the service posts nothing and creates no channels.
    shadowOf(manager).setNotificationsEnabled(false);
    assertTrue(receive().isEmpty());
    assertTrue(manager.getNotificationChannels().isEmpty());
  }
}
