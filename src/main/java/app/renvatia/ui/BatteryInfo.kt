package app.renvatia.ui

// pct is -1 when unknown; phoneTemperatureC is null when not available.
data class BatteryInfo(val pct: Int = -1, val charging: Boolean = false, val phoneTemperatureC: Double? = null)
