/*
 * Runs the real MainActivity under Robolectric and checks, through its Capacitor bridge, the
 * launch page, back handling, pairing links and the PairingScanner plugin's info, openUpgrade and
 * scan calls. Each test gets a fresh activity from the @Before method. Helpers then play the page,
 * which posts bridge messages, and the scanner, which returns a result. They idle the loopers and
 * read the reply from the WebView's last evaluated JavaScript, with double quotes turned into
 * single quotes so expectations can be written inline.
 */
package link.anyapis.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.JSExport;
import com.getcapacitor.MessageHandler;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// Starts the real MainActivity; plays the host's parts that Robolectric lacks.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowServiceWorkerController.class)
public class AppTest {
  /**
   * The page the launcher loads; pairing links are expected to load it again with their query
   * moved into the fragment.
   */
  static final String PAGE = "https://app.pairing-remote.example/remote/app";
  /**
   * Forty-three characters long; otherLinksChangeNothing shows that a challenge one character
   * shorter leaves the page unchanged.
   */
  static final String CHALLENGE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123456";
  ActivityController<MainActivity> controller;
  MainActivity activity;

  /**
   * Stands in for the service worker controller with one that returns no settings and ignores the
   * client, so activity setup can call it.
   */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  @Before
  public void startFromLauncher() {
    // A current WebView package is registered before the activity starts; the activity is then
    // launched with the launcher intent the manifest declares for this app.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("link.anyapis.remote"));
  }

  void start(Intent intent) {
    // setup() drives the activity through create, start and resume; idling the main looper
    // afterwards lets posted work such as the first page load run before any assertion.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  String lastUrl() {
    return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
  }

  static Intent link(String uri) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
  }

  void openLink(String uri) {
    // newIntent delivers the link to the already running activity, as happens when a link is
    // opened while the app is in use.
    controller.newIntent(link(uri));
    shadowOf(Looper.getMainLooper()).idle();
  }

  // The page's part: posts PairingScanner[method](options), returns the last answer with ' for ".
  String call(String method, String options) {
    ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
      .postMessage("{type:'message',callbackId:'1',pluginId:'PairingScanner',methodName:'" + method + "',options:" + options + "}");
    // Every looper is idled, not only the main one, so work posted to any of them has finished
    // before the answer is read.
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    return answer();
  }

  String answer() {
    shadowOf(Looper.getMainLooper()).idle();
    String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    // With no evaluated script yet, the empty string makes every contains() check fail instead of
    // throwing.
    return script == null ? "" : script.replace('"', '\'');
  }

  // The scanner's part: returns ZXing's result, or none when closed.
  String scanned(String content) {
    // Takes the intent started for a result and checks that it resolves to ZXing's
    // CaptureActivity. A null content replies RESULT_CANCELED with no data, as when the scanner is
    // closed. Any other content replies RESULT_OK with a SCAN_RESULT extra.
    Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(CaptureActivity.class.getName(), activity.getPackageManager().resolveActivity(scanner, 0).activityInfo.name);
    shadowOf(activity).receiveResult(scanner, content == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, content == null ? null : new Intent().putExtra("SCAN_RESULT", content));
    return answer();
  }

  void scanWithCamera() {
    // Granting the camera first makes scan open the scanner directly; the permission-request path
    // is covered by scanAsksForTheCameraAndDenialRejects.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    call("scan", "{}");
  }

  @Test
  public void launcherStartsTheBridgeOnTheConfiguredPage() throws Exception {
    assertNotNull(activity.getBridge().getPlugin("PairingScanner"));
    assertNotNull(JSExport.getBridgeJS(activity));
    assertEquals(PAGE, lastUrl());
  }

  @Test
  public void backGoesBackInTheWebHistoryThenMovesTheTaskToBack() {
    // The web engine's part: the history of the pages it has shown.
    shadowOf(activity.getBridge().getWebView()).pushEntryToHistory(PAGE);
    shadowOf(activity.getBridge().getWebView()).pushEntryToHistory(PAGE + "#desktop=D");
    // The first back pops the fragment entry to PAGE without leaving the task. The second, with no
    // earlier entry, moves the task to the back rather than finishing the activity.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(PAGE, activity.getBridge().getWebView().getUrl());
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void pairingLinkOpensThePairingPageAtLaunchAndWhileRunning() {
    Intent link = link("anyapis-remote://pair?desktop=Desk_1&challenge=" + CHALLENGE);
    // The manifest must route the custom scheme to MainActivity; both a link at launch and one
    // while running load PAGE with desktop and challenge as the fragment.
    assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
    start(link);
    assertEquals(PAGE + "#desktop=Desk_1&challenge=" + CHALLENGE, lastUrl());
    openLink("anyapis-remote://pair?desktop=d-2&challenge=" + CHALLENGE);
    assertEquals(PAGE + "#desktop=d-2&challenge=" + CHALLENGE, lastUrl());
  }

  @Test
  public void otherLinksChangeNothing() {
    // The cases rejected here are: wrong scheme, wrong host, missing desktop, a 42-character
    // challenge, and a desktop with a dot. Desk_1 and d-2 above are accepted.
    for (String uri : new String[] {
      "https://pair?desktop=D&challenge=" + CHALLENGE,
      "anyapis-remote://unpair?desktop=D&challenge=" + CHALLENGE,
      "anyapis-remote://pair?challenge=" + CHALLENGE,
      "anyapis-remote://pair?desktop=D&challenge=" + CHALLENGE.substring(1),
      "anyapis-remote://pair?desktop=D.1&challenge=" + CHALLENGE,
    }) {
      openLink(uri);
      assertEquals(uri, PAGE, lastUrl());
    }
  }

  @Test
  public void infoAnswersTheManifestVersion() {
    assertTrue(call("info", "{}").contains("'success':true,'data':{'version':'1.2.0'}"));
  }

  @Test
  public void openUpgradeViewsTheInstaller() {
    // The file name resolves against the page's directory, so /remote/app becomes /remote/
    // followed by the name.
    assertTrue(call("openUpgrade", "{filename:'anyapis-remote-1.2.0-android-debug.apk'}").contains("'success':true"));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://app.pairing-remote.example/remote/anyapis-remote-1.2.0-android-debug.apk"), view.getData());
  }

  @Test
  public void openUpgradeRejectsOtherNames() {
    // A missing filename and a name followed by /../ both answer invalid, and no activity is
    // started.
    for (String options : new String[] {"{}", "{filename:'anyapis-remote-1.2.0-android-debug.apk/../x'}"}) {
      assertTrue(call("openUpgrade", options).contains("'code':'invalid'"));
      assertNull(shadowOf(activity).getNextStartedActivity());
    }
  }

  @Test
  public void scanResolvesTheScannedContent() {
    scanWithCamera();
    assertTrue(scanned("pair:Desk_1").contains("'data':{'cancelled':false,'content':'pair:Desk_1'}"));
  }

  @Test
  public void scanClosedIsCancelledAndTooLongIsRejected() {
    scanWithCamera();
    assertTrue(scanned(null).contains("'data':{'cancelled':true}"));
    // A cancelled scan clears the busy state, so a second scan can open; 2049 characters of
    // content are answered as invalid.
    call("scan", "{}");
    assertTrue(scanned("x".repeat(2049)).contains("'code':'invalid'"));
  }

  @Test
  public void secondScanWhileOpenIsBusy() {
    scanWithCamera();
    // The first scanner never returned a result, so it is still open and the second call answers
    // busy.
    assertTrue(call("scan", "{}").contains("'code':'busy'"));
  }

  @Test
  public void scanAsksForTheCameraAndDenialRejects() {
    // Without the camera granted, scan requests CAMERA; feeding a denied result back answers
    // camera-denied.
    call("scan", "{}");
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(answer().contains("'code':'camera-denied'"));
  }
}
