/*
 * Shows a full-screen image with a close button above it, as an object called like a no-argument
 * composable lambda. The image sources and the state to clear are fixed at construction. Pressing
 * close writes null into that shared state, and showing or hiding the preview is left to whoever
 * reads it.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.kit.SmallButton
import coil.compose.AsyncImage

internal class SharedPhotoPreview(
    private val original: String?,
    private val preview: String?,
    private val photo: MutableState<Pair<String, String?>?>,
) {
  @Composable
  operator fun invoke() {
    Column(
      Modifier.fillMaxSize().background(C.bg).padding(S.md),
      verticalArrangement = Arrangement.spacedBy(S.sm),
      horizontalAlignment = Alignment.Start,
    ) {
      val closeLabel = stringResource(R.string.common_close)
      SmallButton(closeLabel, { photo.value = null }, icon = Ph.x)
      // Uses original when it is non-null, else preview. weight(1f) gives the image all the height
      // the button leaves, and Fit scales it without cropping.
      AsyncImage(
        model = original ?: preview,
        contentDescription = stringResource(R.string.mobile_bfPhotoView),
        modifier = Modifier.fillMaxWidth().weight(1f),
        contentScale = ContentScale.Fit,
      )
    }
  }
}
