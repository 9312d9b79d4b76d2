/*
 * Shows a device's display name, adding " · " and the age label only when agoLabel returns
 * non-null.
 */
package app.renvatia.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.renvatia.net.GpsApi

private class MapTabDeviceLabel(private val device: GpsApi.Device) {
  @Composable
  operator fun invoke() {
    val name = device.displayName
    val ago = agoLabel(device.lastSeenAt)
    Text(text = name + if (ago != null) " · $ago" else "")
  }
}
