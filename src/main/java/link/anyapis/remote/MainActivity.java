package link.anyapis.remote;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate builds the bridge so the web layer can reach
    // this plugin.
    registerPlugin(PairingScannerPlugin.class);
    super.onCreate(savedInstanceState);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        if (getBridge().getWebView().canGoBack()) {
          getBridge().getWebView().goBack();
        } else {
          // With no web history left, the task is sent to the background instead of finishing the
          // activity.
          moveTaskToBack(true);
        }
      }
    });
    openPairing(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent keeps later getIntent() calls in step with the newest link.
    setIntent(intent);
    openPairing(intent);
  }

  // Loads the pairing page for validated anyapis-remote://pair links.
  private void openPairing(Intent intent) {
    Uri uri = intent == null ? null : intent.getData();
    if (uri == null || !"anyapis-remote".equals(uri.getScheme()) || !"pair".equals(uri.getHost())) return;
    String desktop = uri.getQueryParameter("desktop");
    String challenge = uri.getQueryParameter("challenge");
    // Both values are limited to letters, digits, underscore and hyphen, so they cannot add extra
    // & or # parts to the fragment; the challenge must be exactly 43 such characters and the
    // desktop id 1 to 80.
    if (desktop == null || challenge == null || !desktop.matches("[A-Za-z0-9_-]{1,80}") || !challenge.matches("[A-Za-z0-9_-]{43}")) return;
    String url = "https://app.pairing-remote.example/remote/app#desktop=" + desktop + "&challenge=" + challenge;
    // Posting queues the load on the WebView's own thread rather than calling it directly from the
    // lifecycle callback.
    getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(url));
  }
}
