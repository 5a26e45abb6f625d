/*
 * Gives the web app three calls: the installed version name, opening a matching debug installer
 * download in an external viewer, and a QR code scan. A scan sets the scanning flag, asks for
 * camera permission when needed, then launches the scanner activity. The flag is cleared on
 * permission denial, on launch failure, or when the result returns, so only one scan runs at a
 * time.
 */
package link.anyapis.remote;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

@CapacitorPlugin(name = "PairingScanner", permissions = {
  @Permission(alias = "camera", strings = { Manifest.permission.CAMERA })
})
public class PairingScannerPlugin extends Plugin {
  // True from scan() until scanned() or a failure reject, so a second scan() in that span is
  // rejected as busy.
  private boolean scanning;

  @PluginMethod
  public void info(PluginCall call) {
    try {
      String version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
      JSObject object = new JSObject();
      object.put("version", version);
      call.resolve(object);
    } catch (Exception error) {
      call.reject("Version unavailable", "version", error);
    }
  }

  @PluginMethod
  public void openUpgrade(PluginCall call) {
    String filename = call.getString("filename");
    // Only names like anyapis-remote-1.2.3-android-debug.apk pass; the version part allows only
    // digits and dots, so no slash or query can reach the URL.
    if (filename == null || !filename.matches("anyapis-remote-[0-9.]+-android-debug\\.apk")) {
      call.reject("Invalid installer", "invalid");
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.pairing-remote.example/remote/" + filename));
      // When no app can handle the link, startActivity throws an ActivityNotFoundException, which
      // is a RuntimeException and is reported here as "download".
      getActivity().startActivity(intent);
      call.resolve();
    } catch (RuntimeException error) {
      call.reject("Download unavailable", "download", error);
    }
  }

  @PluginMethod
  public void scan(PluginCall call) {
    if (scanning) {
      call.reject("Scanner already open", "busy");
      return;
    }
    scanning = true;
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      // The call is held and handed to cameraPermission once the user answers.
      requestPermissionForAlias("camera", call, "cameraPermission");
    } else {
      launch(call);
    }
  }

  @PermissionCallback
  private void cameraPermission(PluginCall call) {
    if (getPermissionState("camera") == PermissionState.GRANTED) {
      launch(call);
    } else {
      scanning = false;
      call.reject("Camera permission denied", "camera-denied");
    }
  }

  private void launch(PluginCall call) {
    ScanOptions options = new ScanOptions();
    options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
    options.setPrompt("扫描电脑 AnyApis 的配对二维码；按返回取消");
    options.setBeepEnabled(false);
    options.setOrientationLocked(false);
    options.setBarcodeImageEnabled(false);
    try {
      // "scanned" names the callback method that receives the scanner's result.
      startActivityForResult(call, options.createScanIntent(getContext()), "scanned");
    } catch (RuntimeException error) {
      scanning = false;
      call.reject("Camera unavailable", "camera-unavailable", error);
    }
  }

  @ActivityCallback
  private void scanned(PluginCall call, ActivityResult result) {
    scanning = false;
    // The flag is cleared before this check so a lost call cannot block later scans.
    if (call == null) return;
    ScanIntentResult scan = ScanIntentResult.parseActivityResult(result.getResultCode(), result.getData());
    String text = scan.getContents();
    JSObject value = new JSObject();
    // Null contents means the user backed out, which resolves as {cancelled: true} with no content
    // key.
    value.put("cancelled", text == null);
    if (text != null) {
      // A payload longer than 2048 characters rejects the whole call instead of being cut short.
      if (text.length() > 2048) {
        call.reject("QR payload too long", "invalid");
        return;
      }
      value.put("content", text);
    }
    call.resolve(value);
  }
}
