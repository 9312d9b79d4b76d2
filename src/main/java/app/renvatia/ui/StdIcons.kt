/*
 * Translates kebab-case icon slugs into Material Compose vectors: `of` picks the filled or
 * outlined variant for each slug it carries and returns null for any other slug, and `fill` goes
 * the other way, turning an outlined vector into the filled variant of the same slug. `fill`
 * relies on a reverse map built lazily, on its first call, from `NAMES`, matching vectors by their
 * `name`. `NAMES` and the branches of `of` must carry the same slugs: any entry in `NAMES` that
 * `of` lacks makes that first build throw. A slug present only in `of` still resolves there, but
 * `fill` never finds it.
 */
package app.renvatia.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material.icons.outlined.*
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Maps kebab-case icon slugs to Material icons, in a filled and an outlined variant.
 *
 * Returns `null` for any slug not in [NAMES].
 */
object StdIcons {
  /** Every icon slug this object can return. */
  private val NAMES: List<String> = listOf(
      "address-book", "alarm", "arrow-bend-up-left", "arrow-bend-up-right", "arrow-left", "arrow-right", "arrow-u-up-left",
      "arrow-u-up-right", "arrows-clockwise", "arrows-left-right", "article", "backspace", "barbell", "battery-charging",
      "battery-full", "battery-high", "battery-warning", "bell", "bell-ringing", "bell-slash", "bicycle", "boat", "book-open",
      "book-open-text", "bookmark-simple", "cake", "calculator", "calendar-blank", "calendar-dots", "camera", "camera-plus",
      "camera-rotate", "car", "caret-down", "caret-left", "caret-right", "caret-up", "chart-line", "chart-line-up", "chart-pie",
      "chat-circle", "chat-circle-dots", "check", "check-circle", "circle", "clock", "clock-counter-clockwise", "cloud",
      "cloud-arrow-up", "cloud-fog", "cloud-lightning", "cloud-sun", "coins", "compass", "confetti", "copy", "credit-card",
      "crosshair", "currency-btc", "devices", "dots-nine", "dots-three-vertical", "download-simple", "drop", "drop-half",
      "envelope-simple", "eraser", "eye", "eye-slash", "file", "file-audio", "file-plus", "file-text", "film-slate", "film-strip",
      "fingerprint", "flag", "flag-checkered", "flower", "folder", "gas-can", "gas-pump", "gauge", "gear-six", "gift",
      "globe-hemisphere-east", "grid-four", "hand", "hand-pointing", "hard-drives", "headphones", "heart", "highlighter",
      "hourglass", "house", "identification-card", "image", "images", "info", "lasso", "lightbulb", "link", "list", "list-checks",
      "lock", "lock-open", "magnifying-glass", "map-pin", "map-pin-area", "map-trifold", "marker-circle", "microphone",
      "microphone-slash", "money", "monitor", "moon-stars", "motorcycle", "mountains", "music-note", "music-notes",
      "navigation-arrow", "note-blank", "note-pencil", "notebook", "package", "palette", "paper-plane-right", "path", "pause",
      "pen", "pen-nib", "pencil-simple", "person-simple-run", "person-simple-walk", "phone", "phone-call", "phone-disconnect",
      "piggy-bank", "play", "play-circle", "playlist", "plus", "plus-circle", "push-pin", "qr-code", "receipt", "repeat",
      "repeat-once", "rows", "screencast", "scribble-loop", "share-network", "shield", "shield-check", "shopping-cart", "shuffle",
      "sign-in", "sign-out", "skip-back", "skip-forward", "sliders-horizontal", "slideshow", "smiley", "speaker-high",
      "speaker-slash", "squares-four", "star", "stop", "storefront", "suitcase", "sun", "thermometer", "trash", "tray", "trophy",
      "umbrella", "upload-simple", "user-plus", "users-three", "vibrate", "video-camera", "video-camera-slash", "warning-circle",
      "waveform", "wrench", "x",
  )

  /**
   * Outlined vector name → icon slug. Derived once from [of] so [fill] can find the filled
   * variant of an outlined icon.
   */
  private val filledByOutlined: Map<String, String> by lazy {
      // Each slug is resolved once to its outlined vector, whose `name` becomes the key and the
      // slug the value. For example, "alarm" maps the name of `Icons.Outlined.Alarm` to "alarm",
      // so `fill(Icons.Outlined.Alarm)` returns `Icons.Filled.Alarm`. `associateBy` keeps the last
      // slug when two share an outlined name, so the later entry in `NAMES` wins. Lookups compare
      // name strings, not vector identity.
      NAMES.associateBy({ of(it, false)!!.name }, { it })
  }

  /** The filled variant of the outlined icon [of], or `null` when it is unknown. */
  fun fill(of: ImageVector): ImageVector? = filledByOutlined[of.name]?.let { StdIcons.of(it, true) }

  /**
   * The icon for [name] in its filled or outlined variant, or `null` when this set
   * doesn't carry that name.
   */
  fun of(name: String, filled: Boolean): ImageVector? = when (name) {
    "address-book" -> if (filled) Icons.Filled.Contacts else Icons.Outlined.Contacts
    "alarm" -> if (filled) Icons.Filled.Alarm else Icons.Outlined.Alarm
    "arrow-bend-up-left" -> if (filled) Icons.Filled.Reply else Icons.Outlined.Reply
    "arrow-bend-up-right" -> if (filled) Icons.Filled.Forward else Icons.Outlined.Forward
    "arrow-left" -> if (filled) Icons.Filled.ArrowBack else Icons.Outlined.ArrowBack
    "arrow-right" -> if (filled) Icons.Filled.ArrowForward else Icons.Outlined.ArrowForward
    "arrow-u-up-left" -> if (filled) Icons.Filled.Undo else Icons.Outlined.Undo
    "arrow-u-up-right" -> if (filled) Icons.Filled.Redo else Icons.Outlined.Redo
    "arrows-clockwise" -> if (filled) Icons.Filled.Refresh else Icons.Outlined.Refresh
    "arrows-left-right" -> if (filled) Icons.Filled.CurrencyExchange else Icons.Outlined.CurrencyExchange
    "article" -> if (filled) Icons.Filled.Article else Icons.Outlined.Article
    "backspace" -> if (filled) Icons.Filled.Backspace else Icons.Outlined.Backspace
    "barbell" -> if (filled) Icons.Filled.FitnessCenter else Icons.Outlined.FitnessCenter
    "battery-charging" -> if (filled) Icons.Filled.BatteryChargingFull else Icons.Outlined.BatteryChargingFull
    "battery-full" -> if (filled) Icons.Filled.BatteryFull else Icons.Outlined.BatteryFull
    "battery-high" -> if (filled) Icons.Filled.BatteryStd else Icons.Outlined.BatteryStd
    "battery-warning" -> if (filled) Icons.Filled.BatteryAlert else Icons.Outlined.BatteryAlert
    "bell" -> if (filled) Icons.Filled.Notifications else Icons.Outlined.Notifications
    "bell-ringing" -> if (filled) Icons.Filled.NotificationsActive else Icons.Outlined.NotificationsActive
    "bell-slash" -> if (filled) Icons.Filled.NotificationsOff else Icons.Outlined.NotificationsOff
    "bicycle" -> if (filled) Icons.Filled.DirectionsBike else Icons.Outlined.DirectionsBike
    "boat" -> if (filled) Icons.Filled.DirectionsBoat else Icons.Outlined.DirectionsBoat
    "book-open" -> if (filled) Icons.Filled.MenuBook else Icons.Outlined.MenuBook
    "book-open-text" -> if (filled) Icons.Filled.AutoStories else Icons.Outlined.AutoStories
    "bookmark-simple" -> if (filled) Icons.Filled.Bookmark else Icons.Outlined.Bookmark
    "cake" -> if (filled) Icons.Filled.Cake else Icons.Outlined.Cake
    "calculator" -> if (filled) Icons.Filled.Calculate else Icons.Outlined.Calculate
    "calendar-blank" -> if (filled) Icons.Filled.CalendarMonth else Icons.Outlined.CalendarMonth
    "calendar-dots" -> if (filled) Icons.Filled.EventRepeat else Icons.Outlined.EventRepeat
    "camera" -> if (filled) Icons.Filled.PhotoCamera else Icons.Outlined.PhotoCamera
    "camera-plus" -> if (filled) Icons.Filled.AddPhotoAlternate else Icons.Outlined.AddPhotoAlternate
    "camera-rotate" -> if (filled) Icons.Filled.Cameraswitch else Icons.Outlined.Cameraswitch
    "car" -> if (filled) Icons.Filled.DirectionsCar else Icons.Outlined.DirectionsCar
    "caret-down" -> if (filled) Icons.Filled.ExpandMore else Icons.Outlined.ExpandMore
    "caret-left" -> if (filled) Icons.Filled.KeyboardArrowLeft else Icons.Outlined.KeyboardArrowLeft
    "caret-right" -> if (filled) Icons.Filled.KeyboardArrowRight else Icons.Outlined.KeyboardArrowRight
    "caret-up" -> if (filled) Icons.Filled.ExpandLess else Icons.Outlined.ExpandLess
    "chart-line" -> if (filled) Icons.Filled.ShowChart else Icons.Outlined.ShowChart
    "chart-line-up" -> if (filled) Icons.Filled.Insights else Icons.Outlined.Insights
    "chart-pie" -> if (filled) Icons.Filled.PieChart else Icons.Outlined.PieChart
    "chat-circle" -> if (filled) Icons.Filled.ChatBubbleOutline else Icons.Outlined.ChatBubbleOutline
    "chat-circle-dots" -> if (filled) Icons.Filled.Chat else Icons.Outlined.Chat
    "check" -> if (filled) Icons.Filled.Check else Icons.Outlined.Check
    "check-circle" -> if (filled) Icons.Filled.TaskAlt else Icons.Outlined.TaskAlt
    "circle" -> if (filled) Icons.Filled.Circle else Icons.Outlined.Circle
    "clock" -> if (filled) Icons.Filled.Schedule else Icons.Outlined.Schedule
    "clock-counter-clockwise" -> if (filled) Icons.Filled.History else Icons.Outlined.History
    "cloud" -> if (filled) Icons.Filled.Cloud else Icons.Outlined.Cloud
    "cloud-arrow-up" -> if (filled) Icons.Filled.CloudUpload else Icons.Outlined.CloudUpload
    "cloud-fog" -> if (filled) Icons.Filled.Dehaze else Icons.Outlined.Dehaze
    "cloud-lightning" -> if (filled) Icons.Filled.Thunderstorm else Icons.Outlined.Thunderstorm
    "cloud-sun" -> if (filled) Icons.Filled.FilterDrama else Icons.Outlined.FilterDrama
    "coins" -> if (filled) Icons.Filled.Toll else Icons.Outlined.Toll
    "compass" -> if (filled) Icons.Filled.Explore else Icons.Outlined.Explore
    "confetti" -> if (filled) Icons.Filled.Celebration else Icons.Outlined.Celebration
    "copy" -> if (filled) Icons.Filled.ContentCopy else Icons.Outlined.ContentCopy
    "credit-card" -> if (filled) Icons.Filled.CreditCard else Icons.Outlined.CreditCard
    "crosshair" -> if (filled) Icons.Filled.MyLocation else Icons.Outlined.MyLocation
    "currency-btc" -> if (filled) Icons.Filled.CurrencyBitcoin else Icons.Outlined.CurrencyBitcoin
    "devices" -> if (filled) Icons.Filled.Devices else Icons.Outlined.Devices
    "dots-nine" -> if (filled) Icons.Filled.Grain else Icons.Outlined.Grain
    "dots-three-vertical" -> if (filled) Icons.Filled.MoreVert else Icons.Outlined.MoreVert
    "download-simple" -> if (filled) Icons.Filled.Download else Icons.Outlined.Download
    "drop" -> if (filled) Icons.Filled.WaterDrop else Icons.Outlined.WaterDrop
    "drop-half" -> if (filled) Icons.Filled.LocalCarWash else Icons.Outlined.LocalCarWash
    "envelope-simple" -> if (filled) Icons.Filled.Email else Icons.Outlined.Email
    "eraser" -> if (filled) Icons.Filled.AutoFixNormal else Icons.Outlined.AutoFixNormal
    "eye" -> if (filled) Icons.Filled.Visibility else Icons.Outlined.Visibility
    "eye-slash" -> if (filled) Icons.Filled.VisibilityOff else Icons.Outlined.VisibilityOff
    "file" -> if (filled) Icons.Filled.InsertDriveFile else Icons.Outlined.InsertDriveFile
    "file-audio" -> if (filled) Icons.Filled.AudioFile else Icons.Outlined.AudioFile
    "file-plus" -> if (filled) Icons.Filled.NoteAdd else Icons.Outlined.NoteAdd
    "file-text" -> if (filled) Icons.Filled.Description else Icons.Outlined.Description
    "film-slate" -> if (filled) Icons.Filled.VideoLibrary else Icons.Outlined.VideoLibrary
    "film-strip" -> if (filled) Icons.Filled.Movie else Icons.Outlined.Movie
    "fingerprint" -> if (filled) Icons.Filled.Fingerprint else Icons.Outlined.Fingerprint
    "flag" -> if (filled) Icons.Filled.Flag else Icons.Outlined.Flag
    "flag-checkered" -> if (filled) Icons.Filled.SportsScore else Icons.Outlined.SportsScore
    "flower" -> if (filled) Icons.Filled.LocalFlorist else Icons.Outlined.LocalFlorist
    "folder" -> if (filled) Icons.Filled.Folder else Icons.Outlined.Folder
    "gas-can" -> if (filled) Icons.Filled.OilBarrel else Icons.Outlined.OilBarrel
    "gas-pump" -> if (filled) Icons.Filled.LocalGasStation else Icons.Outlined.LocalGasStation
    "gauge" -> if (filled) Icons.Filled.Speed else Icons.Outlined.Speed
    "gear-six" -> if (filled) Icons.Filled.Settings else Icons.Outlined.Settings
    "gift" -> if (filled) Icons.Filled.CardGiftcard else Icons.Outlined.CardGiftcard
    "globe-hemisphere-east" -> if (filled) Icons.Filled.Public else Icons.Outlined.Public
    "grid-four" -> if (filled) Icons.Filled.GridOn else Icons.Outlined.GridOn
    "hand" -> if (filled) Icons.Filled.PanTool else Icons.Outlined.PanTool
    "hand-pointing" -> if (filled) Icons.Filled.TouchApp else Icons.Outlined.TouchApp
    "hard-drives" -> if (filled) Icons.Filled.Storage else Icons.Outlined.Storage
    "headphones" -> if (filled) Icons.Filled.Headphones else Icons.Outlined.Headphones
    "heart" -> if (filled) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder
    "highlighter" -> if (filled) Icons.Filled.Highlight else Icons.Outlined.Highlight
    "hourglass" -> if (filled) Icons.Filled.HourglassEmpty else Icons.Outlined.HourglassEmpty
    "house" -> if (filled) Icons.Filled.Home else Icons.Outlined.Home
    "identification-card" -> if (filled) Icons.Filled.Badge else Icons.Outlined.Badge
    "image" -> if (filled) Icons.Filled.Image else Icons.Outlined.Image
    "images" -> if (filled) Icons.Filled.PhotoLibrary else Icons.Outlined.PhotoLibrary
    "info" -> if (filled) Icons.Filled.Info else Icons.Outlined.Info
    "lasso" -> if (filled) Icons.Filled.HighlightAlt else Icons.Outlined.HighlightAlt
    "lightbulb" -> if (filled) Icons.Filled.Lightbulb else Icons.Outlined.Lightbulb
    "link" -> if (filled) Icons.Filled.Link else Icons.Outlined.Link
    "list" -> if (filled) Icons.Filled.List else Icons.Outlined.List
    "list-checks" -> if (filled) Icons.Filled.Checklist else Icons.Outlined.Checklist
    "lock" -> if (filled) Icons.Filled.Lock else Icons.Outlined.Lock
    "lock-open" -> if (filled) Icons.Filled.LockOpen else Icons.Outlined.LockOpen
    "magnifying-glass" -> if (filled) Icons.Filled.Search else Icons.Outlined.Search
    "map-pin" -> if (filled) Icons.Filled.LocationOn else Icons.Outlined.LocationOn
    "map-pin-area" -> if (filled) Icons.Filled.PinDrop else Icons.Outlined.PinDrop
    "map-trifold" -> if (filled) Icons.Filled.Map else Icons.Outlined.Map
    "marker-circle" -> if (filled) Icons.Filled.BorderColor else Icons.Outlined.BorderColor
    "microphone" -> if (filled) Icons.Filled.Mic else Icons.Outlined.Mic
    "microphone-slash" -> if (filled) Icons.Filled.MicOff else Icons.Outlined.MicOff
    "money" -> if (filled) Icons.Filled.Payments else Icons.Outlined.Payments
    "monitor" -> if (filled) Icons.Filled.StopScreenShare else Icons.Outlined.StopScreenShare
    "moon-stars" -> if (filled) Icons.Filled.Bedtime else Icons.Outlined.Bedtime
    "motorcycle" -> if (filled) Icons.Filled.TwoWheeler else Icons.Outlined.TwoWheeler
    "mountains" -> if (filled) Icons.Filled.Terrain else Icons.Outlined.Terrain
    "music-note" -> if (filled) Icons.Filled.MusicNote else Icons.Outlined.MusicNote
    "music-notes" -> if (filled) Icons.Filled.LibraryMusic else Icons.Outlined.LibraryMusic
    "navigation-arrow" -> if (filled) Icons.Filled.ShareLocation else Icons.Outlined.ShareLocation
    "note-blank" -> if (filled) Icons.Filled.StickyNote2 else Icons.Outlined.StickyNote2
    "note-pencil" -> if (filled) Icons.Filled.EditNote else Icons.Outlined.EditNote
    "notebook" -> if (filled) Icons.Filled.Book else Icons.Outlined.Book
    "package" -> if (filled) Icons.Filled.Inventory2 else Icons.Outlined.Inventory2
    "palette" -> if (filled) Icons.Filled.Wallpaper else Icons.Outlined.Wallpaper
    "paper-plane-right" -> if (filled) Icons.Filled.Send else Icons.Outlined.Send
    "path" -> if (filled) Icons.Filled.Route else Icons.Outlined.Route
    "pause" -> if (filled) Icons.Filled.Pause else Icons.Outlined.Pause
    "pen" -> if (filled) Icons.Filled.Create else Icons.Outlined.Create
    "pen-nib" -> if (filled) Icons.Filled.Draw else Icons.Outlined.Draw
    "pencil-simple" -> if (filled) Icons.Filled.Edit else Icons.Outlined.Edit
    "person-simple-run" -> if (filled) Icons.Filled.DirectionsRun else Icons.Outlined.DirectionsRun
    "person-simple-walk" -> if (filled) Icons.Filled.DirectionsWalk else Icons.Outlined.DirectionsWalk
    "phone" -> if (filled) Icons.Filled.Call else Icons.Outlined.Call
    "phone-call" -> if (filled) Icons.Filled.PhoneInTalk else Icons.Outlined.PhoneInTalk
    "phone-disconnect" -> if (filled) Icons.Filled.CallEnd else Icons.Outlined.CallEnd
    "piggy-bank" -> if (filled) Icons.Filled.Savings else Icons.Outlined.Savings
    "play" -> if (filled) Icons.Filled.PlayArrow else Icons.Outlined.PlayArrow
    "play-circle" -> if (filled) Icons.Filled.PlayCircle else Icons.Outlined.PlayCircle
    "playlist" -> if (filled) Icons.Filled.QueueMusic else Icons.Outlined.QueueMusic
    "plus" -> if (filled) Icons.Filled.Add else Icons.Outlined.Add
    "plus-circle" -> if (filled) Icons.Filled.AddCircleOutline else Icons.Outlined.AddCircleOutline
    "push-pin" -> if (filled) Icons.Filled.PushPin else Icons.Outlined.PushPin
    "qr-code" -> if (filled) Icons.Filled.QrCode else Icons.Outlined.QrCode
    "receipt" -> if (filled) Icons.Filled.Receipt else Icons.Outlined.Receipt
    "repeat" -> if (filled) Icons.Filled.Repeat else Icons.Outlined.Repeat
    "repeat-once" -> if (filled) Icons.Filled.RepeatOne else Icons.Outlined.RepeatOne
    "rows" -> if (filled) Icons.Filled.ViewAgenda else Icons.Outlined.ViewAgenda
    "screencast" -> if (filled) Icons.Filled.ScreenShare else Icons.Outlined.ScreenShare
    "scribble-loop" -> if (filled) Icons.Filled.Gesture else Icons.Outlined.Gesture
    "share-network" -> if (filled) Icons.Filled.Share else Icons.Outlined.Share
    "shield" -> if (filled) Icons.Filled.Shield else Icons.Outlined.Shield
    "shield-check" -> if (filled) Icons.Filled.VerifiedUser else Icons.Outlined.VerifiedUser
    "shopping-cart" -> if (filled) Icons.Filled.ShoppingCart else Icons.Outlined.ShoppingCart
    "shuffle" -> if (filled) Icons.Filled.Shuffle else Icons.Outlined.Shuffle
    "sign-in" -> if (filled) Icons.Filled.Login else Icons.Outlined.Login
    "sign-out" -> if (filled) Icons.Filled.Logout else Icons.Outlined.Logout
    "skip-back" -> if (filled) Icons.Filled.SkipPrevious else Icons.Outlined.SkipPrevious
    "skip-forward" -> if (filled) Icons.Filled.SkipNext else Icons.Outlined.SkipNext
    "sliders-horizontal" -> if (filled) Icons.Filled.Tune else Icons.Outlined.Tune
    "slideshow" -> if (filled) Icons.Filled.Slideshow else Icons.Outlined.Slideshow
    "smiley" -> if (filled) Icons.Filled.EmojiEmotions else Icons.Outlined.EmojiEmotions
    "speaker-high" -> if (filled) Icons.Filled.VolumeUp else Icons.Outlined.VolumeUp
    "speaker-slash" -> if (filled) Icons.Filled.VolumeOff else Icons.Outlined.VolumeOff
    "squares-four" -> if (filled) Icons.Filled.Apps else Icons.Outlined.Apps
    "star" -> if (filled) Icons.Filled.Star else Icons.Outlined.Star
    "stop" -> if (filled) Icons.Filled.Stop else Icons.Outlined.Stop
    "storefront" -> if (filled) Icons.Filled.Storefront else Icons.Outlined.Storefront
    "suitcase" -> if (filled) Icons.Filled.Luggage else Icons.Outlined.Luggage
    "sun" -> if (filled) Icons.Filled.LightMode else Icons.Outlined.LightMode
    "thermometer" -> if (filled) Icons.Filled.Thermostat else Icons.Outlined.Thermostat
    "trash" -> if (filled) Icons.Filled.Delete else Icons.Outlined.Delete
    "tray" -> if (filled) Icons.Filled.Inbox else Icons.Outlined.Inbox
    "trophy" -> if (filled) Icons.Filled.EmojiEvents else Icons.Outlined.EmojiEvents
    "umbrella" -> if (filled) Icons.Filled.Umbrella else Icons.Outlined.Umbrella
    "upload-simple" -> if (filled) Icons.Filled.Upload else Icons.Outlined.Upload
    "user-plus" -> if (filled) Icons.Filled.PersonAdd else Icons.Outlined.PersonAdd
    "users-three" -> if (filled) Icons.Filled.Group else Icons.Outlined.Group
    "vibrate" -> if (filled) Icons.Filled.Vibration else Icons.Outlined.Vibration
    "video-camera" -> if (filled) Icons.Filled.Videocam else Icons.Outlined.Videocam
    "video-camera-slash" -> if (filled) Icons.Filled.VideocamOff else Icons.Outlined.VideocamOff
    "warning-circle" -> if (filled) Icons.Filled.ErrorOutline else Icons.Outlined.ErrorOutline
    "waveform" -> if (filled) Icons.Filled.GraphicEq else Icons.Outlined.GraphicEq
    "wrench" -> if (filled) Icons.Filled.Build else Icons.Outlined.Build
    "x" -> if (filled) Icons.Filled.Close else Icons.Outlined.Close
    else -> null
  }
}
