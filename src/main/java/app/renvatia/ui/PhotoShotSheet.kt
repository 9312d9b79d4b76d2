/*
 * Shows a bottom sheet that asks for camera permission, previews the back camera and writes one
 * photo to a fresh destination uri. The permission flag decides the UI: without it only a grant
 * button appears, and once granted an AndroidView hosts a PreviewView whose factory binds Preview
 * and the shared ImageCapture to the lifecycle owner. The primary button runs shoot, and the
 * capturing flag disables both buttons and blocks dismissal until a save callback fires. Errors
 * from binding or capture go into one shared message shown as a danger banner.
 */
package app.renvatia.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

import app.renvatia.core.design.R
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.work.ChatCapture

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoShotSheet(
    title: String,
    onDismiss: () -> Unit,
    onShot: (Uri) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var permitted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // The result writes permitted, which recomposes the sheet from the grant button to the live
    // preview.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permitted = it }
    // Keyed on Unit, so the request is made at most once per entry into composition; later
    // attempts come from the grant button.
    LaunchedEffect(Unit) {
        if (!permitted) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    // A single remembered instance is both bound in the preview factory and used by shoot, so the
    // picture comes from the same camera session the user sees.
    val imageCapture = remember { ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build() }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val previewView = remember { mutableStateOf<PreviewView?>(null) }
    var capturing by remember { mutableStateOf(false) }
    // Release the camera when the sheet leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            // The provider is fetched again here because the one in the preview factory is local
            // to it; unbindAll runs on the main executor and any exception is swallowed.
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                runCatching { future.get().unbindAll() }
            }, ContextCompat.getMainExecutor(context))
        }
    }

    // Saves one photo into a new media entry and hands its uri to onShot.
    fun shoot() {
        // Ignores repeat taps while a capture is still being written.
        if (capturing) return
        val uri = runCatching { ChatCapture.destination(context) }.getOrElse {
            errorMessage.value = it.message
            return
        }
        // If the stream cannot be opened, the new uri is handed to ChatCapture.deleteSource and
        // the method returns before capturing is set, so the button stays enabled.
        val opened = runCatching { context.contentResolver.openOutputStream(uri) }
        val fd = opened.getOrNull()
        if (fd == null) {
            errorMessage.value = opened.exceptionOrNull()?.let { it.message ?: it.toString() }
            ChatCapture.deleteSource(context, uri)
            return
        }
        // capturing is raised only after the stream exists, so the earlier returns never leave the
        // sheet locked.
        capturing = true
        errorMessage.value = null
        // The preview view's display rotation sets the capture rotation; if the view has not been
        // created yet, ImageCapture keeps its current target rotation.
        val display = previewView.value?.display
        if (display != null) {
            imageCapture.targetRotation = display.rotation
        }
        imageCapture.takePicture(
            ImageCapture.OutputFileOptions.Builder(fd).build(),
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                // These progress and start callbacks have empty bodies; only the saved and error
                // results change state.
                override fun onCaptureProcessProgressed(progress: Int) {}
                override fun onPostviewBitmapAvailable(postview: Bitmap) {}

                override fun onCaptureStarted() {}

                // On failure the stream is closed, the uri is passed to ChatCapture.deleteSource,
                // the buttons are re-enabled and the exception text is shown.
                override fun onError(exception: ImageCaptureException) {
                    runCatching { fd.close() }
                    ChatCapture.deleteSource(context, uri)
                    capturing = false
                    errorMessage.value = exception.message
                }

                // The stream is closed before onShot receives the uri; the sheet does not dismiss
                // itself here.
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    runCatching { fd.close() }
                    capturing = false
                    onShot(uri)
                }
            },
        )
    }

    // Swipe or outside-tap dismissal is ignored while a capture is in flight, matching the
    // disabled Cancel button.
    ModalBottomSheet(
        onDismissRequest = { if (!capturing) onDismiss() },
        containerColor = C.bg,
        contentColor = C.ink,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = S.md)
                    .padding(bottom = S.xl)
                    .testTag("photo-shot"),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            Text(title, style = Txt.h3, color = C.ink)
            errorMessage.value?.let { message ->
                Banner(message, BannerTone.Danger)
            }
            if (!permitted) {
                SecondaryButton(
                    text = stringResource(R.string.mobile_filesGrant),
                    onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                )
            } else {
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(3f / 4f)
                            .clip(Radii.lg),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The factory runs when the view is created, and it stores the view in
                    // previewView so shoot can read its display. The camera provider arrives
                    // asynchronously and is bound on the main executor.
                    AndroidView(
                        factory = { viewContext ->
                            val view = PreviewView(viewContext)
                            previewView.value = view
                            val future = ProcessCameraProvider.getInstance(viewContext)
                            future.addListener({
                                val provider = future.get()
                                val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                                runCatching {
                                    // Everything is unbound before binding, so only this Preview
                                    // and ImageCapture stay attached; a binding failure is shown
                                    // in the banner instead of crashing.
                                    provider.unbindAll()
                                    provider.bindToLifecycle(
                                        lifecycleOwner,
                                        CameraSelector.DEFAULT_BACK_CAMERA,
                                        preview,
                                        imageCapture,
                                    )
                                }.onFailure { errorMessage.value = it.message }
                            }, ContextCompat.getMainExecutor(viewContext))
                            view
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // The button reuses the sheet title as its label and shows a loading state while
                // capturing.
                PrimaryButton(
                    text = title,
                    loading = capturing,
                    enabled = !capturing,
                    onClick = ::shoot,
                    modifier = Modifier.fillMaxWidth().testTag("photo-shot-take"),
                )
            }
            SecondaryButton(
                text = stringResource(R.string.common_cancel),
                enabled = !capturing,
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
