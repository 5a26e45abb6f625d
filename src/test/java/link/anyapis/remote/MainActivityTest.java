package link.anyapis.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.JSExport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {
  static final String CHALLENGE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123456";

  static Intent link(String uri) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
  }

  @Test
  public void launcherStartsTheBridgeOnTheConfiguredPage() throws Exception {
    MainActivity activity = start(launcher()).get();
    assertNotNull(activity.getBridge().getPlugin("PairingScanner"));
    assertNotNull(JSExport.getBridgeJS(activity));
    assertEquals(PAGE, lastUrl(activity));
  }

  @Test
  public void pairingLinkOpensThePairingPageAtLaunchAndWhileRunning() {
    Intent first = link("anyapis-remote://pair?desktop=Desk_1&challenge=" + CHALLENGE);
    assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(first, 0).activityInfo.name);
    ActivityController<MainActivity> controller = start(first);
    assertEquals(PAGE + "#desktop=Desk_1&challenge=" + CHALLENGE, lastUrl(controller.get()));
    controller.newIntent(link("anyapis-remote://pair?desktop=d-2&challenge=" + CHALLENGE));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(PAGE + "#desktop=d-2&challenge=" + CHALLENGE, lastUrl(controller.get()));
  }

  @Test
  public void otherLinksChangeNothing() {
    ActivityController<MainActivity> controller = start(launcher());
    for (String uri : new String[] {
      "https://pair?desktop=D&challenge=" + CHALLENGE,
      "anyapis-remote://unpair?desktop=D&challenge=" + CHALLENGE,
      "anyapis-remote://pair?challenge=" + CHALLENGE,
      "anyapis-remote://pair?desktop=D&challenge=" + CHALLENGE.substring(1),
      "anyapis-remote://pair?desktop=D.1&challenge=" + CHALLENGE,
    }) {
      controller.newIntent(link(uri));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(uri, PAGE, lastUrl(controller.get()));
    }
  }

  @Test
  public void backGoesBackInTheWebHistoryThenMovesTheTaskToBack() {
    MainActivity activity = start(launcher()).get();
    // The web engine's part: the history of the pages it has shown.
    shadowOf(activity.getBridge().getWebView()).pushEntryToHistory(PAGE);
    shadowOf(activity.getBridge().getWebView()).pushEntryToHistory(PAGE + "#desktop=D&challenge=" + CHALLENGE);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(PAGE, activity.getBridge().getWebView().getUrl());
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());
  }
}
