package link.anyapis.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.getcapacitor.JSExport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {
  @Test
  public void launcherStartsTheBridgeOnTheConfiguredPage() throws Exception {
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("link.anyapis.remote");
    MainActivity activity = start(launcher).get();
    assertNotNull(activity.getBridge().getPlugin("PairingScanner"));
    assertNotNull(JSExport.getBridgeJS(activity));
    assertEquals(PAGE, lastUrl(activity));
  }
}
