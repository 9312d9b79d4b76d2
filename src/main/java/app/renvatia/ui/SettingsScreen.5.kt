package app.renvatia.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.renvatia.map.RoadRoute

/**
 * Draws the given icon through ThemeMark at a fixed size of 26 dp.
 */
@Composable
private fun Mark(icon: Int) {
    ThemeMark(icon = icon, sizeDp = 26)
}

private fun setStyleState(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun liveIntervalOf(state: MutableState<Int>): Int = state.value

private fun setLiveInterval(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun onRoadRouteToggled(
    context: Context,
    state: MutableState<Boolean>,
    checked: Boolean
) {
    // The UI state is updated first, then RoadRoute receives the same checked value, so both
    // always see one flag.
    setRouteState(state, checked)
    RoadRoute.setEnabled(context, checked)
}

// Styles are (key, label) pairs; a null key is stored by removing the preference.
private fun onMapStylePicked(
    styles: List<Pair<String?, String>>,
    preferences: SharedPreferences,
    state: MutableState<String?>,
    pickedLabel: String
) {
    // first() throws NoSuchElementException when no label matches; with duplicate labels the
    // earliest pair wins.
    val key = styles.first { it.second == pickedLabel }.first
    setStyleState(state, key)
    preferences.edit().apply {
        // The state is read back after being set, so it always holds the picked key; a null key
        // deletes "map_style".
        if (mapStyleOf(state) == null) remove("map_style")
        else putString("map_style", mapStyleOf(state))
    }.apply()
}

// Interval labels carry an "s" suffix, which is stripped before parsing the seconds.
private fun onLiveIntervalPicked(
    preferences: SharedPreferences,
    state: MutableState<Int>,
    pickedLabel: String
) {
    // For example "30s" becomes 30; a label that isn't an integer once the suffix is stripped
    // throws NumberFormatException.
    val seconds = pickedLabel.removeSuffix("s").toInt()
    setLiveInterval(state, seconds)
    preferences.edit().putInt("live_interval", liveIntervalOf(state)).apply()
}
