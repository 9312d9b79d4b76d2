/*
 * Ph: the line-icon set of the planner, pen and money screens, each a Material outlined icon;
 * fill() gives the filled twin of one of these (or of an Ink outline), for a selected state.
 */
package app.renvatia.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material.icons.outlined.*
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.ui.graphics.vector.ImageVector

object Ph {
    val plus: ImageVector get() = Icons.Outlined.Add
    val x: ImageVector get() = Icons.Outlined.Close
    val close: ImageVector get() = Icons.Outlined.Close
    val check: ImageVector get() = Icons.Outlined.Check
    val caretDown: ImageVector get() = Icons.Outlined.KeyboardArrowDown
    val caretUp: ImageVector get() = Icons.Outlined.KeyboardArrowUp
    val caretLeft: ImageVector get() = Icons.Outlined.KeyboardArrowLeft
    val caretRight: ImageVector get() = Icons.Outlined.KeyboardArrowRight
    val arrowLeft: ImageVector get() = Icons.Outlined.ArrowBack
    val arrowUUpLeft: ImageVector get() = Icons.Outlined.Undo
    val arrowUUpRight: ImageVector get() = Icons.Outlined.Redo
    val arrowsClockwise: ImageVector get() = Icons.Outlined.Sync
    val calendarBlank: ImageVector get() = Icons.Outlined.CalendarToday
    val calendarDots: ImageVector get() = Icons.Outlined.CalendarMonth
    val clock: ImageVector get() = Icons.Outlined.Schedule
    val clockCounterClockwise: ImageVector get() = Icons.Outlined.History
    val alarm: ImageVector get() = Icons.Outlined.Alarm
    val heart: ImageVector get() = Icons.Outlined.FavoriteBorder
    val heartFill: ImageVector get() = Icons.Filled.Favorite
    val star: ImageVector get() = Icons.Outlined.StarOutline
    val trash: ImageVector get() = Icons.Outlined.Delete
    val piggyBank: ImageVector get() = Icons.Outlined.Savings
    val receipt: ImageVector get() = Icons.Outlined.Receipt
    val money: ImageVector get() = Icons.Outlined.Payments
    val coins: ImageVector get() = Icons.Outlined.MonetizationOn
    val calculator: ImageVector get() = Icons.Outlined.Calculate
    val qrCode: ImageVector get() = Icons.Outlined.QrCode
    val camera: ImageVector get() = Icons.Outlined.PhotoCamera
    val image: ImageVector get() = Icons.Outlined.Image
    val images: ImageVector get() = Icons.Outlined.PhotoLibrary
    val suitcase: ImageVector get() = Icons.Outlined.Luggage
    val listChecks: ImageVector get() = Icons.Outlined.Checklist
    val listBullets: ImageVector get() = Icons.Outlined.FormatListBulleted
    val rows: ImageVector get() = Icons.Outlined.TableRows
    val gridFour: ImageVector get() = Icons.Outlined.GridView
    val dotsNine: ImageVector get() = Icons.Outlined.Apps
    val dotsThreeVertical: ImageVector get() = Icons.Outlined.MoreVert
    val lock: ImageVector get() = Icons.Outlined.Lock
    val pencilSimple: ImageVector get() = Icons.Outlined.Edit
    val notePencil: ImageVector get() = Icons.Outlined.EditNote
    val noteBlank: ImageVector get() = Icons.Outlined.Note
    val pen: ImageVector get() = Icons.Outlined.Create
    val markerCircle: ImageVector get() = Icons.Outlined.BorderColor
    val highlighter: ImageVector get() = Icons.Outlined.Highlight
    val eraser: ImageVector get() = Icons.Outlined.CleaningServices
    val hand: ImageVector get() = Icons.Outlined.PanTool
    val handPointing: ImageVector get() = Icons.Outlined.TouchApp
    val gift: ImageVector get() = Icons.Outlined.CardGiftcard
    val shoppingCart: ImageVector get() = Icons.Outlined.ShoppingCart
    val usersThree: ImageVector get() = Icons.Outlined.Groups
    val bookmarkSimple: ImageVector get() = Icons.Outlined.BookmarkBorder
    val bookOpenText: ImageVector get() = Icons.Outlined.MenuBook
    val slidersHorizontal: ImageVector get() = Icons.Outlined.Tune
    val repeat: ImageVector get() = Icons.Outlined.Repeat
    val repeatOne: ImageVector get() = Icons.Outlined.RepeatOne
    val shuffle: ImageVector get() = Icons.Outlined.Shuffle
    val play: ImageVector get() = Icons.Outlined.PlayArrow
    val stop: ImageVector get() = Icons.Outlined.Stop
    val cake: ImageVector get() = Icons.Outlined.Cake
    val checkCircleFill: ImageVector get() = Icons.Filled.CheckCircle
    val packageIcon: ImageVector get() = Icons.Outlined.Inventory2
    val smiley: ImageVector get() = Icons.Outlined.SentimentSatisfied
    val magnifyingGlass: ImageVector get() = Icons.Outlined.Search
    val fingerprint: ImageVector get() = Icons.Outlined.Fingerprint
    val bicycle: ImageVector get() = Icons.Outlined.DirectionsBike
    val boat: ImageVector get() = Icons.Outlined.DirectionsBoat
    val tray: ImageVector get() = Icons.Outlined.Inbox
    val mapPin: ImageVector get() = Icons.Outlined.Place
    val mapTrifold: ImageVector get() = Icons.Outlined.Map
    val copy: ImageVector get() = Icons.Outlined.ContentCopy
    val cloud: ImageVector get() = Icons.Outlined.Cloud
    val moonStars: ImageVector get() = Icons.Outlined.Bedtime
    val eye: ImageVector get() = Icons.Outlined.Visibility
    val warningCircle: ImageVector get() = Icons.Outlined.ErrorOutline
    val lightbulb: ImageVector get() = Icons.Outlined.Lightbulb
    val flagCheckered: ImageVector get() = Icons.Outlined.SportsScore
    val flagCheckeredFill: ImageVector get() = Icons.Filled.SportsScore
    val storefront: ImageVector get() = Icons.Outlined.Storefront

    private val fills: Map<ImageVector, ImageVector> by lazy {
        mapOf(
            Icons.Outlined.Add to Icons.Filled.Add,
            Icons.Outlined.Close to Icons.Filled.Close,
            Icons.Outlined.Check to Icons.Filled.Check,
            Icons.Outlined.KeyboardArrowDown to Icons.Filled.KeyboardArrowDown,
            Icons.Outlined.KeyboardArrowUp to Icons.Filled.KeyboardArrowUp,
            Icons.Outlined.KeyboardArrowLeft to Icons.Filled.KeyboardArrowLeft,
            Icons.Outlined.KeyboardArrowRight to Icons.Filled.KeyboardArrowRight,
            Icons.Outlined.ArrowBack to Icons.Filled.ArrowBack,
            Icons.Outlined.Undo to Icons.Filled.Undo,
            Icons.Outlined.Redo to Icons.Filled.Redo,
            Icons.Outlined.Sync to Icons.Filled.Sync,
            Icons.Outlined.CalendarToday to Icons.Filled.CalendarToday,
            Icons.Outlined.CalendarMonth to Icons.Filled.CalendarMonth,
            Icons.Outlined.Schedule to Icons.Filled.Schedule,
            Icons.Outlined.History to Icons.Filled.History,
            Icons.Outlined.Alarm to Icons.Filled.Alarm,
            Icons.Outlined.FavoriteBorder to Icons.Filled.Favorite,
            Icons.Outlined.StarOutline to Icons.Filled.Star,
            Icons.Outlined.Delete to Icons.Filled.Delete,
            Icons.Outlined.Savings to Icons.Filled.Savings,
            Icons.Outlined.Receipt to Icons.Filled.Receipt,
            Icons.Outlined.Payments to Icons.Filled.Payments,
            Icons.Outlined.MonetizationOn to Icons.Filled.MonetizationOn,
            Icons.Outlined.Calculate to Icons.Filled.Calculate,
            Icons.Outlined.QrCode to Icons.Filled.QrCode,
            Icons.Outlined.PhotoCamera to Icons.Filled.PhotoCamera,
            Icons.Outlined.Image to Icons.Filled.Image,
            Icons.Outlined.PhotoLibrary to Icons.Filled.PhotoLibrary,
            Icons.Outlined.Luggage to Icons.Filled.Luggage,
            Icons.Outlined.Checklist to Icons.Filled.Checklist,
            Icons.Outlined.FormatListBulleted to Icons.Filled.FormatListBulleted,
            Icons.Outlined.TableRows to Icons.Filled.TableRows,
            Icons.Outlined.GridView to Icons.Filled.GridView,
            Icons.Outlined.Apps to Icons.Filled.Apps,
            Icons.Outlined.MoreVert to Icons.Filled.MoreVert,
            Icons.Outlined.Lock to Icons.Filled.Lock,
            Icons.Outlined.Edit to Icons.Filled.Edit,
            Icons.Outlined.EditNote to Icons.Filled.EditNote,
            Icons.Outlined.Note to Icons.Filled.Note,
            Icons.Outlined.Create to Icons.Filled.Create,
            Icons.Outlined.BorderColor to Icons.Filled.BorderColor,
            Icons.Outlined.Highlight to Icons.Filled.Highlight,
            Icons.Outlined.CleaningServices to Icons.Filled.CleaningServices,
            Icons.Outlined.PanTool to Icons.Filled.PanTool,
            Icons.Outlined.TouchApp to Icons.Filled.TouchApp,
            Icons.Outlined.CardGiftcard to Icons.Filled.CardGiftcard,
            Icons.Outlined.ShoppingCart to Icons.Filled.ShoppingCart,
            Icons.Outlined.Groups to Icons.Filled.Groups,
            Icons.Outlined.BookmarkBorder to Icons.Filled.Bookmark,
            Icons.Outlined.MenuBook to Icons.Filled.MenuBook,
            Icons.Outlined.Tune to Icons.Filled.Tune,
            Icons.Outlined.Repeat to Icons.Filled.Repeat,
            Icons.Outlined.RepeatOne to Icons.Filled.RepeatOne,
            Icons.Outlined.Shuffle to Icons.Filled.Shuffle,
            Icons.Outlined.PlayArrow to Icons.Filled.PlayArrow,
            Icons.Outlined.Stop to Icons.Filled.Stop,
            Icons.Outlined.Cake to Icons.Filled.Cake,
            Icons.Outlined.Inventory2 to Icons.Filled.Inventory2,
            Icons.Outlined.SentimentSatisfied to Icons.Filled.SentimentSatisfied,
            Icons.Outlined.Search to Icons.Filled.Search,
            Icons.Outlined.Fingerprint to Icons.Filled.Fingerprint,
            Icons.Outlined.DirectionsBike to Icons.Filled.DirectionsBike,
            Icons.Outlined.DirectionsBoat to Icons.Filled.DirectionsBoat,
            Icons.Outlined.Inbox to Icons.Filled.Inbox,
            Icons.Outlined.Place to Icons.Filled.Place,
            Icons.Outlined.Map to Icons.Filled.Map,
            Icons.Outlined.ContentCopy to Icons.Filled.ContentCopy,
            Icons.Outlined.Cloud to Icons.Filled.Cloud,
            Icons.Outlined.Bedtime to Icons.Filled.Bedtime,
            Icons.Outlined.Visibility to Icons.Filled.Visibility,
            Icons.Outlined.ErrorOutline to Icons.Filled.ErrorOutline,
            Icons.Outlined.Lightbulb to Icons.Filled.Lightbulb,
            Icons.Outlined.SportsScore to Icons.Filled.SportsScore,
            Icons.Outlined.Storefront to Icons.Filled.Storefront,
            Icons.Rounded.StarOutline to Icons.Rounded.Star,
        )
    }

    /** The filled twin of [icon]; icons without one come back unchanged. */
    fun fill(icon: ImageVector): ImageVector = fills[icon] ?: icon
}
