/*
 * The app's start: a WebView on the home page or a notification's "url". The FCM token reaches
 * the page as a "galverexPushToken" event while shown and after each page load.
 */
package id.galverex.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class MainActivity extends Activity {
  public static final String HOME_URL = "https://galverex.id/";

  /**
   * Set in onStart and cleared in onStop, so the static notifyPushTokenChanged can reach only a
   * started activity from any thread; volatile makes that write visible across threads.
   */
  private static volatile MainActivity shown;
  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        // Runs after every page load, so a freshly loaded or navigated page also gets the saved
        // token; a token never saved reads as null and sendToken drops it.
        sendToken(getSharedPreferences(GalverexMessagingService.PREFS, MODE_PRIVATE)
            .getString(GalverexMessagingService.KEY_TOKEN, null));
      }
    });
    setContentView(webView);

    GalverexMessagingService.createChannels(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
    String url = getIntent().getStringExtra("url");
    // A launch without a "url" extra, such as from the launcher, opens HOME_URL.
    webView.loadUrl(url != null ? url : HOME_URL);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent current; an intent without "url" leaves the shown page as it is.
    setIntent(intent);
    String url = intent.getStringExtra("url");
    if (url != null) webView.loadUrl(url);
  }

  @Override
  protected void onStart() {
    super.onStart();
    shown = this;
  }

  @Override
  protected void onStop() {
    // Clears only its own entry, so a newer instance that started before this one stopped stays
    // registered.
    if (shown == this) shown = null;
    super.onStop();
  }

  static void notifyPushTokenChanged(String token) {
    MainActivity activity = shown;
    // The local copy is read once, so a concurrent onStop cannot null it between check and use;
    // evaluateJavascript runs on the UI thread.
    if (activity != null) activity.runOnUiThread(() -> activity.sendToken(token));
  }

  private void sendToken(String token) {
    if (token == null) return;
    // JSONObject.quote makes the token a quoted, escaped JavaScript string, so saved-token becomes
    // "saved-token" in the event detail.
    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('galverexPushToken', {detail: "
        + JSONObject.quote(token) + "}))", null);
  }
}
