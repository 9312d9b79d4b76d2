/*
 * QR codes with ZXing: paymentQrBitmap draws text as a QR code (a friend invite, a payment), and
 * ScanSheet reads one through the back camera (CameraX preview plus frame analysis), handing the
 * first code it decodes to its caller.
 */
package app.renvatia.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.renvatia.core.design.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** [text] as a black-on-white QR code of [px] × [px] pixels. */
fun paymentQrBitmap(text: String, px: Int): Bitmap {
    // The writer returns a px × px bit matrix, and set bits are the dark modules.
    val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px)
    // The index runs row by row: column i % px, row i / px. With px = 200, i = 201 is column 1,
    // row 1. This order matches the stride of px used by setPixels below.
    val pixels = IntArray(px * px) { i -> if (bits[i % px, i / px]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
    // Offset 0 and stride px copy the whole array, row after row, into the bitmap.
    return Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, px, 0, 0, px, px) }
}

/** A sheet that scans a QR code with the back camera; [onResult] gets its text once. */
@Composable
fun ScanSheet(onDismiss: () -> Unit, onResult: (String) -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The state starts from the permission held at first composition, and only the launcher's
    // callback changes it afterwards.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // This asks once when the sheet enters composition. If the user refuses, the else branch shows
    // the permission text instead of the preview.
    LaunchedEffect(Unit) { if (!granted) ask.launch(Manifest.permission.CAMERA) }
    // Analysis runs one frame after another. This flag is shared by all frames and lets only the
    // first decoded text through to onResult.
    val done = remember { AtomicBoolean(false) }
    // Analysis runs on this one remembered thread, off the main thread. It is shut down both when
    // the effect is disposed and when the sheet is dismissed.
    val worker = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(worker) { onDispose { worker.shutdown() } }
    ModalBottomSheet(onDismissRequest = { worker.shutdown(); onDismiss() }, containerColor = C.bg) {
        Column(Modifier.fillMaxWidth().padding(S.lg)) {
            Text(stringResource(R.string.friends_scan), color = C.ink, style = Txt.h3)
            if (granted) AndroidView(
                factory = { c ->
                    PreviewView(c).also { view ->
                        val future = ProcessCameraProvider.getInstance(c)
                        // The listener runs on the main executor once the camera provider is
                        // ready, and all binding happens inside it.
                        future.addListener({
                            // With KEEP_ONLY_LATEST, frames that arrive while a decode is still
                            // running are dropped rather than queued.
                            val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                            analysis.setAnalyzer(worker) { image ->
                                image.use {
                                    // Only the first plane is read, which holds the Y luminance
                                    // that QR decoding needs.
                                    val plane = it.planes[0]
                                    val bytes = ByteArray(plane.buffer.remaining()).also { b -> plane.buffer.get(b) }
                                    // The row stride is used as the data width, and the crop is
                                    // the image width, so any padding at the end of each row is
                                    // skipped. For example, with width 640 and stride 704, the
                                    // source is 704 wide and cropped to 640.
                                    val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, it.height, 0, 0, it.width, it.height, false)
                                    // A frame with no readable code throws inside the reader.
                                    // runCatching turns that into null, and the frame is ignored.
                                    runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
                                        ?.takeIf { done.compareAndSet(false, true) }
                                        ?.let { text -> ContextCompat.getMainExecutor(c).execute { onResult(text) } }
                                }
                            }
                            val preview = Preview.Builder().build().also { p -> p.surfaceProvider = view.surfaceProvider }
                            // Unbinding first removes use cases left bound to the provider, for
                            // example from an earlier preview, before the new pair is bound.
                            future.get().unbindAll()
                            // The preview and analysis follow the owner's lifecycle, and onRelease
                            // unbinds them when the view is removed.
                            future.get().bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                        }, ContextCompat.getMainExecutor(c))
                    }
                },
                modifier = Modifier.fillMaxWidth().aspectRatio(1f).padding(top = S.md),
                onRelease = { runCatching { ProcessCameraProvider.getInstance(it.context).get().unbindAll() } },
            ) else Text(stringResource(R.string.mobile_filesPermission), color = C.muted, style = Txt.sm)
        }
    }
}
