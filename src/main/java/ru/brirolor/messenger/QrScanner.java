/*
 * Shows a camera view that reads a single QR code and returns its text to the caller as the
 * "SCAN_RESULT" extra with RESULT_OK. The layout is built in code, with a back button above a
 * barcode view that fills the remaining space. Camera failures can come from setup, the preview's
 * error callback or resume; each leads to one dialog, and its button or cancel finishes the
 * activity. The finished and failed flags stop a late scan result and the error dialog from both
 * taking effect, and onResume and onPause start and stop the camera with the activity.
 */
package ru.brirolor.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Collections;

public class QrScanner extends Activity {
 private DecoratedBarcodeView camera;
 /**
  * finished is set once a code has been delivered; failed is set once the error dialog is shown,
  * after which scan results are dropped and onResume leaves the camera alone.
  */
 private boolean finished, failed;

 @Override public void onCreate(Bundle saved) {
  super.onCreate(saved);
  try {
   LinearLayout root = new LinearLayout(this);
   root.setOrientation(LinearLayout.VERTICAL);
   Button back = new Button(this);
   back.setText("Назад в чат");
   back.setOnClickListener(v -> finish());
   root.addView(back);
   camera = new DecoratedBarcodeView(this);
   camera.setStatusText("Наведите камеру на личный QR Контур Чат");
   // With only QR_CODE in the decoder's format list, other barcode types are never reported to the
   // callback.
   camera.getBarcodeView().setDecoderFactory(
    new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
   // Height 0 with weight 1 makes the camera take all vertical space left under the back button.
   root.addView(camera, new LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
   setContentView(root);
   // From API 30 the window draws edge to edge, so the root is padded by the system bar and cutout
   // insets to keep the back button out from under the status bar; returning CONSUMED keeps
   // children from applying the same insets again.
   if (Build.VERSION.SDK_INT >= 30) {
    getWindow().setDecorFitsSystemWindows(false);
    root.setOnApplyWindowInsetsListener((v, insets) -> {
     Insets bars = insets.getInsets(
      WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
     v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
     return WindowInsets.CONSUMED;
    });
    // Asks for insets now so the padding is in place at the first layout.
    root.requestApplyInsets();
   }
   camera.getBarcodeView().addStateListener(new CameraPreview.StateListener() {
    @Override public void cameraError(Exception error) { showError(); }
    @Override public void previewSized() {}
    @Override public void previewStarted() {}
    @Override public void previewStopped() {}
    @Override public void cameraClosed() {}
   });
   camera.decodeSingle(new BarcodeCallback() {
    @Override public void barcodeResult(BarcodeResult result) {
     // A result that arrives after a delivery or after the error dialog is ignored.
     if (finished || failed) return;
     finished = true;
     setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", result.getText()));
     finish();
    }
   });
  } catch (RuntimeException | LinkageError error) {
   showError();
  }
 }

 private void showError() {
  // Shows at most one dialog, and none once the activity is already finishing.
  if (failed || isFinishing()) return;
  failed = true;
  new AlertDialog.Builder(this)
   .setTitle("Камера недоступна")
   .setMessage("Закройте другое приложение, использующее камеру, и повторите сканирование. Контакт также можно найти по номеру телефона.")
   .setPositiveButton("Вернуться в чат", (dialog, value) -> finish())
   .setOnCancelListener(dialog -> finish())
   .show();
 }

 @Override protected void onResume() {
  super.onResume();
  // camera is null when setup failed before it was created; after a failure the camera is not
  // restarted behind the dialog.
  if (camera != null && !failed) {
   try { camera.resume(); } catch (RuntimeException error) { showError(); }
  }
 }

 @Override protected void onPause() {
  if (camera != null) {
   // Errors while pausing are swallowed so that super.onPause still runs.
   try { camera.pause(); } catch (RuntimeException ignored) {}
  }
  super.onPause();
 }
}
