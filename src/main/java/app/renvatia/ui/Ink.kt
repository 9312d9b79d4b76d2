/*
 * Ink: the app's icon glyphs by plain name, each a Material rounded icon.
 */
package app.renvatia.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.*
import androidx.compose.material.icons.rounded.*
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Maps the plain names the screens use to Material rounded icons, so callers pick a glyph by its
 * role rather than by Material's own name. Each property is a getter that reads the library's
 * ImageVector on every access and keeps no state of its own. Several names share one glyph:
 * chevronRight and chevronR, chevronD and expandMore, star and starFilled, fileText and
 * description, edit and pencil, next and skipNext, prev and skipPrev, graphicEq and wave. Glyphs
 * that should flip in right-to-left layouts, such as back, list, send and reply, come from the
 * AutoMirrored set.
 */
object Ink {
    val play: ImageVector get() = Icons.Rounded.PlayArrow
    val pause: ImageVector get() = Icons.Rounded.Pause
    val close: ImageVector get() = Icons.Rounded.Close
    val back: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    val check: ImageVector get() = Icons.Rounded.Check
    val folder: ImageVector get() = Icons.Rounded.Folder
    val folderPlus: ImageVector get() = Icons.Rounded.CreateNewFolder
    val delete: ImageVector get() = Icons.Rounded.Delete
    val trash: ImageVector get() = Icons.Rounded.DeleteOutline
    val more: ImageVector get() = Icons.Rounded.MoreVert
    val menu: ImageVector get() = Icons.Rounded.Menu
    val search: ImageVector get() = Icons.Rounded.Search
    val add: ImageVector get() = Icons.Rounded.Add
    val chevronRight: ImageVector get() = Icons.Rounded.ChevronRight
    val chevronLeft: ImageVector get() = Icons.Rounded.ChevronLeft
    val chevronR: ImageVector get() = Icons.Rounded.ChevronRight
    val chevronD: ImageVector get() = Icons.Rounded.ExpandMore
    val expandMore: ImageVector get() = Icons.Rounded.ExpandMore
    val expandLess: ImageVector get() = Icons.Rounded.ExpandLess
    val map: ImageVector get() = Icons.Rounded.Map
    val star: ImageVector get() = Icons.Rounded.Star
    val starFilled: ImageVector get() = Icons.Rounded.Star
    val starOutline: ImageVector get() = Icons.Rounded.StarOutline
    val calendar: ImageVector get() = Icons.Rounded.CalendarMonth
    val shuffle: ImageVector get() = Icons.Rounded.Shuffle
    val share: ImageVector get() = Icons.Rounded.Share
    val file: ImageVector get() = Icons.AutoMirrored.Rounded.InsertDriveFile
    val fileText: ImageVector get() = Icons.Rounded.Description
    val description: ImageVector get() = Icons.Rounded.Description
    val fileZip: ImageVector get() = Icons.Rounded.FolderZip
    val lock: ImageVector get() = Icons.Rounded.Lock
    val edit: ImageVector get() = Icons.Rounded.Edit
    val pencil: ImageVector get() = Icons.Rounded.Edit
    val grid: ImageVector get() = Icons.Rounded.GridView
    val list: ImageVector get() = Icons.AutoMirrored.Rounded.List
    val movie: ImageVector get() = Icons.Rounded.Movie
    val video: ImageVector get() = Icons.Rounded.VideoFile
    val group: ImageVector get() = Icons.Rounded.Group
    val public: ImageVector get() = Icons.Rounded.Public
    val info: ImageVector get() = Icons.Rounded.Info
    val call: ImageVector get() = Icons.Rounded.Call
    val callEnd: ImageVector get() = Icons.Rounded.CallEnd
    val phoneInTalk: ImageVector get() = Icons.Rounded.PhoneInTalk
    val upload: ImageVector get() = Icons.Rounded.Upload
    val download: ImageVector get() = Icons.Rounded.Download
    val musicNote: ImageVector get() = Icons.Rounded.MusicNote
    val queueMusic: ImageVector get() = Icons.AutoMirrored.Rounded.QueueMusic
    val libraryMusic: ImageVector get() = Icons.Rounded.LibraryMusic
    val queue: ImageVector get() = Icons.AutoMirrored.Rounded.PlaylistPlay
    val playNext: ImageVector get() = Icons.AutoMirrored.Rounded.PlaylistAdd
    val radio: ImageVector get() = Icons.Rounded.Radio
    val next: ImageVector get() = Icons.Rounded.SkipNext
    val prev: ImageVector get() = Icons.Rounded.SkipPrevious
    val skipNext: ImageVector get() = Icons.Rounded.SkipNext
    val skipPrev: ImageVector get() = Icons.Rounded.SkipPrevious
    val repeat: ImageVector get() = Icons.Rounded.Repeat
    val repeatOne: ImageVector get() = Icons.Rounded.RepeatOne
    val rewind: ImageVector get() = Icons.Rounded.FastRewind
    val fastForward: ImageVector get() = Icons.Rounded.FastForward
    val stop: ImageVector get() = Icons.Rounded.Stop
    val pip: ImageVector get() = Icons.Rounded.PictureInPicture
    val graphicEq: ImageVector get() = Icons.Rounded.GraphicEq
    val error: ImageVector get() = Icons.Rounded.ErrorOutline
    val payments: ImageVector get() = Icons.Rounded.Payments
    val place: ImageVector get() = Icons.Rounded.Place
    val route: ImageVector get() = Icons.Rounded.Route
    val camera: ImageVector get() = Icons.Rounded.PhotoCamera
    val cameraSwitch: ImageVector get() = Icons.Rounded.Cameraswitch
    val videocam: ImageVector get() = Icons.Rounded.Videocam
    val videocamOff: ImageVector get() = Icons.Rounded.VideocamOff
    val volume: ImageVector get() = Icons.AutoMirrored.Rounded.VolumeUp
    val volumeOff: ImageVector get() = Icons.AutoMirrored.Rounded.VolumeOff
    val mic: ImageVector get() = Icons.Rounded.Mic
    val micOff: ImageVector get() = Icons.Rounded.MicOff
    val screenShare: ImageVector get() = Icons.AutoMirrored.Rounded.ScreenShare
    val stopScreenShare: ImageVector get() = Icons.AutoMirrored.Rounded.StopScreenShare
    val book: ImageVector get() = Icons.AutoMirrored.Rounded.MenuBook
    val inbox: ImageVector get() = Icons.Rounded.Inbox
    val taskAlt: ImageVector get() = Icons.Rounded.TaskAlt
    val waterDrop: ImageVector get() = Icons.Rounded.WaterDrop
    val refresh: ImageVector get() = Icons.Rounded.Refresh
    val restore: ImageVector get() = Icons.Rounded.Restore
    val history: ImageVector get() = Icons.Rounded.History
    val photo: ImageVector get() = Icons.Rounded.Photo
    val image: ImageVector get() = Icons.Rounded.Image
    val photoLibrary: ImageVector get() = Icons.Rounded.PhotoLibrary
    val slideshow: ImageVector get() = Icons.Rounded.Slideshow
    val send: ImageVector get() = Icons.AutoMirrored.Rounded.Send
    val inventory: ImageVector get() = Icons.Rounded.Inventory2
    val copy: ImageVector get() = Icons.Rounded.ContentCopy
    val fingerprint: ImageVector get() = Icons.Rounded.Fingerprint
    val sun: ImageVector get() = Icons.Rounded.WbSunny
    val fitness: ImageVector get() = Icons.Rounded.FitnessCenter
    val chat: ImageVector get() = Icons.AutoMirrored.Rounded.Chat
    val pie: ImageVector get() = Icons.Rounded.PieChart
    val wave: ImageVector get() = Icons.Rounded.GraphicEq
    val home: ImageVector get() = Icons.Rounded.Home
    val reply: ImageVector get() = Icons.AutoMirrored.Rounded.Reply
    val forward: ImageVector get() = Icons.AutoMirrored.Rounded.Forward
    val pin: ImageVector get() = Icons.Rounded.PushPin
    val visibility: ImageVector get() = Icons.Rounded.Visibility
    val visibilityOff: ImageVector get() = Icons.Rounded.VisibilityOff
    val backspace: ImageVector get() = Icons.AutoMirrored.Rounded.Backspace
    val shareLocation: ImageVector get() = Icons.Rounded.ShareLocation
    val myLocation: ImageVector get() = Icons.Rounded.MyLocation
    val settings: ImageVector get() = Icons.Rounded.Settings
    val emoji: ImageVector get() = Icons.Rounded.EmojiEmotions
    val car: ImageVector get() = Icons.Rounded.DirectionsCar
    val twoWheeler: ImageVector get() = Icons.Rounded.TwoWheeler
    val shield: ImageVector get() = Icons.Rounded.Shield
    val security: ImageVector get() = Icons.Rounded.Security
    val clock: ImageVector get() = Icons.Rounded.Schedule
    val link: ImageVector get() = Icons.Rounded.Link
    val move: ImageVector get() = Icons.AutoMirrored.Rounded.DriveFileMove
    val viewDay: ImageVector get() = Icons.Rounded.ViewDay
    val insights: ImageVector get() = Icons.Rounded.Insights
}
