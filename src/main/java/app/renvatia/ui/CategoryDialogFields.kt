/*
 * Shows the body of a category dialog: an optional danger banner with the current error text,
 * above a row with an icon field and a name field. All three values are caller-owned MutableState,
 * so typing writes straight back to the caller, who also sets or clears the error.
 */
package app.renvatia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.fieldColors

@Composable
internal fun CategoryDialogFields(error: MutableState<String?>, icon: MutableState<String>, name: MutableState<String>) {
    androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(S.sm), horizontalAlignment = androidx.compose.ui.Alignment.Start) {
      // Reading error.value into a local lets the null check smart-cast it for the Banner call.
      val err = error.value
      if (err != null) Banner(err, BannerTone.Danger)
      androidx.compose.foundation.layout.Row(
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(S.sm),
        verticalAlignment = androidx.compose.ui.Alignment.Top
      ) {
        androidx.compose.material3.OutlinedTextField(
          value = icon.value,
          onValueChange = { icon.value = it.take(2) },
          modifier = androidx.compose.ui.Modifier.weight(1f),
          textStyle = Txt.body,
          label = { androidx.compose.material3.Text(Strings.calendar_category_icon) },
          singleLine = true,
          colors = fieldColors()
        )
        // With weights 1f and 2f, the name field gets two thirds of the row width.
        androidx.compose.material3.OutlinedTextField(
          value = name.value,
          onValueChange = { name.value = it },
          modifier = androidx.compose.ui.Modifier.weight(2f),
          textStyle = Txt.body,
          label = { androidx.compose.material3.Text(Strings.calendar_category_name) },
          singleLine = true,
          colors = fieldColors()
        )
      }
    }
}
