package app.renvatia.ui

/**
 * What a GPS track should draw: the kept segments, the bridges joining
 * consecutive segments, and the gap ranges.
 */
data class TrackPlot(
  val segments: List<List<TrackSample>>,
  val bridges: List<TrackBridge>,
  val gaps: List<LongRange>,
)
