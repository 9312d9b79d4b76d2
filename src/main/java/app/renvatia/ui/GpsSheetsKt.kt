/*
 * Shows a trip card preview from PNG bytes held in caller-owned state, with controls for card
 * style and paper or night mode and buttons to share the card. This composable only reads png,
 * loading and error, and only writes style and night, so whatever renders the card must watch
 * those two states and refill png. The preview area shows a loading indicator first, then an
 * error, then the image. Sharing writes the bytes to a cache file and hands them out through a
 * FileProvider URI.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import app.renvatia.core.design.R
import app.renvatia.map.ThaiDate
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.Segmented
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ColumnScope.TripCardSheetContent(
    day: String?,
    session: String?,
    png: MutableState<ByteArray?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    style: MutableState<String>,
    night: MutableState<Boolean>,
    ctx: Context,
    scope: CoroutineScope,
) {
    Column(verticalArrangement = Arrangement.spacedBy(S.sm),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = S.md, end = S.md, bottom = S.xl),
    ) {
      // The title falls back from the formatted day to the raw session and then to an empty
      // string, so a null day with session "abc" gives "abc".
      Text(stringResource(R.string.gps_tripCardTitle, day?.let { ThaiDate.formatDay(it) } ?: session ?: ""),
          color = C.ink, style = Txt.h3)
      // The fixed aspect ratio keeps the preview the same size whether it is loading, showing an
      // error or empty: height is width divided by 1.9047619.
      Box(modifier = Modifier
          .fillMaxWidth()
          .aspectRatio(1.9047619f)
          .background(C.surface, Radii.lg)
          .border(1.dp, C.border, Radii.lg),
          contentAlignment = Alignment.Center,
      ) {
        val img = png.value
        // Loading wins even while an old png or error is still set, and an error hides any image.
        if (loading.value) {
          GameLoading()
        }else if (error.value != null) {
          Text(text = error.value!!, modifier = Modifier.padding(S.md), color = C.muted,
              style = Txt.sm)
        } else if (img != null) {
          // Decoding is keyed on the array instance, so recomposition reuses the bitmap and only a
          // new array decodes again; undecodable bytes give null and leave the box empty.
          val bmp = remember(img) { android.graphics.BitmapFactory.decodeByteArray(img, 0, img.size) }
          if (bmp != null) {
            Image(bitmap = bmp.asImageBitmap(), contentDescription = null,
                contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth())
          }
        }
      }
      Text(stringResource(R.string.gps_tripCardStyle), color = C.muted, style = Txt.label)
      val styles = CARD_STYLES
      Segmented(options = styles, selected = style.value, onSelect = { style.value = it })
      val paper = stringResource(R.string.mobile_gpCardPaper)
      val nightLabel = stringResource(R.string.mobile_gpCardNight)
      val isNight = night.value
      // The choice is stored as a boolean and mapped back by comparing the picked label to
      // nightLabel, so any other label sets night to false.
      Segmented(options = listOf(paper, nightLabel
          ), selected = if (isNight) nightLabel else paper,
          onSelect = { it -> night.value = it == nightLabel })
      Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top,
      ) {
        // The two boxes have equal weight, so each button gets half of the row.
        Box(modifier = Modifier.weight(1f),contentAlignment = Alignment.TopStart
        ) {
          // The button is enabled only while png is set, and the click checks again because the
          // state can change before the tap.
          PrimaryButton(stringResource(R.string.shares_send), enabled = png.value != null,
              onClick = {
            val bytes = png.value ?: return@PrimaryButton
            // Hand the rendered card to other apps through the app's FileProvider.
            val f = File(ctx.cacheDir, "trip-card.png")
            f.writeBytes(bytes)
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
            val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM,
                uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(Intent.createChooser(send, ctx.getString(R.string.mobile_shareTo)))
          })
        }
        Box(modifier = Modifier.weight(1f),contentAlignment = Alignment.TopStart
        ) {
          // Enabled under the same png rule as the send button.
          SecondaryButton(stringResource(R.string.gps_tripCardSave), enabled =
              png.value != null, onClick = {
            if (png.value == null) return@SecondaryButton
            val bytes = png.value ?: return@SecondaryButton
            scope.launch {
              // Written to the gallery off the main thread; a failure shows in the preview.
              runCatching { withContext(Dispatchers.IO) { saveCard(ctx, bytes, cardFileName(day, session)) } }
                  .onFailure { error.value = it.message }
            }
          })
        }
      }
    }
}
