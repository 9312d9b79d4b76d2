/*
 * The app's activity, shared by its device builds: it applies the chosen language, sets
 * OnCreateContent as the content (inside the build's workspace wrapper), and owns the state of the
 * signed-in shell. Signed out it shows the auth pages; signed in, first use and the app-lock gate
 * wrap the shell (SignedInScreenContent → Frame → SignedInBody). A device build supplies
 * NowPlaying and may override Frame and BottomChrome.
 */
package app.renvatia

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.core.app.ActivityCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.renvatia.core.design.R
import app.renvatia.data.Repository
import app.renvatia.location.OdometerTracker
import app.renvatia.net.GpsWebApi
import app.renvatia.net.AppUpdate
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.travel.MapViewModel
import app.renvatia.travel.ui.nav.NavigatorStripContent
import app.renvatia.ui.AppPasskeyGate
import app.renvatia.ui.AppPrefs
import app.renvatia.ui.C
import app.renvatia.ui.FeatureNav
import app.renvatia.ui.TabRequests
import app.renvatia.ui.noticeDestination
import app.renvatia.ui.openDestination
import app.renvatia.ui.MiniPlayer
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.ChatOverlay
import app.renvatia.ui.VideoPlayerScreen
import app.renvatia.ui.kit.FullScreenLayer
import app.renvatia.player.VideoHost
import app.renvatia.ui.WorkspaceActivityContent
import app.renvatia.work.AdultSelection
import app.renvatia.work.ChatCapture
import app.renvatia.work.OriginalExports
import app.renvatia.ui.kit.LayerHost
import app.renvatia.ui.shell.AppBottomBar
import app.renvatia.ui.shell.AppTab
import app.renvatia.ui.shell.appEntries
import java.util.Locale
import org.json.JSONObject

abstract class RenvaTiaActivity : ComponentActivity(), ChatCapture.Host, AdultSelection.Host, OriginalExports.Host {
    /** The system camera a chat photo is taken with (ChatCapture). */
    private val chatCamera = registerForActivityResult(ActivityResultContracts.TakePicture()) { ChatCapture.receive(this, it) }

    override fun launchChatCamera(uri: Uri) = chatCamera.launch(uri)

    /** The system picker photos and videos are added to the private vault with (AdultSelection). */
    private val adultPicker = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { AdultSelection.receive(this, it) }

    override fun launchAdultPicker() =
        adultPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))

    /** The document a file's original is saved to (OriginalExports). */
    private val originalDestination =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { OriginalExports.receive(this, it.data?.data) }

    override fun launchOriginalDestination(name: String, mime: String) = originalDestination.launch(
        Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, name),
    )

    /** Web client id for Google sign-in; the device build sets it. */
    open val googleWebClientId: String
        get() = ""

    /** The chosen app language (AppPrefs) replaces the device's for this activity. */
    override fun attachBaseContext(newBase: Context) {
        val tag = newBase.getSharedPreferences("app_prefs", MODE_PRIVATE).getString("locale", null)
        if (tag.isNullOrBlank()) return super.attachBaseContext(newBase)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale.forLanguageTag(tag))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ChatCapture.bind(this)
        AdultSelection.bind(this)
        OriginalExports.bind(this)
        openFrom(intent)
        val content = OnCreateContent(this)
        setContent { WorkspaceActivityContent.Render { content() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openFrom(intent)
    }

    /** A notification's notice (JSON) or a widget's destination code asks for a screen. */
    private fun openFrom(intent: Intent?) {
        val notice = intent?.getStringExtra("notice")?.let { runCatching { noticeDestination(JSONObject(it)) }.getOrNull() }
        (notice ?: intent?.getStringExtra("destination"))?.let { TabRequests.destination.value = it }
    }

    /** The frame around the signed-in body: a plain full-screen box on a phone. */
    @Composable
    open fun Frame(
        tab: AppTab,
        chromeVisible: Boolean,
        onSelect: (AppTab) -> Unit,
        onSettings: () -> Unit,
        bottomBarVisible: Boolean,
        content: @Composable (PaddingValues) -> Unit,
    ) {
        Box(Modifier.fillMaxSize().systemBarsPadding()) { content(PaddingValues()) }
    }

    /** Under the body: the mini player over the tab bar. */
    @Composable
    open fun BottomChrome(tab: AppTab, onOpenNowPlaying: () -> Unit, onSelect: (AppTab) -> Unit) {
        MiniPlayer(onOpenNowPlaying = onOpenNowPlaying)
        AppBottomBar(tab, onSelect)
    }

    /** The full now-playing view; the device build supplies it. */
    @Composable
    abstract fun NowPlaying(onDismiss: () -> Unit)

    /** Signed out: the auth pages; signed in: first use, the lock gate, then the shell. */
    @Composable
    fun MainScreen() {
        var signedIn by remember { mutableStateOf(RenvaTiaAuth.isSignedIn(this)) }
        // A session can end away from this screen (a refresh the server refused): look again on
        // every return to the activity.
        LifecycleResumeEffect(Unit) {
            signedIn = RenvaTiaAuth.isSignedIn(this@RenvaTiaActivity)
            onPauseOrDispose { }
        }
        val onSignedIn: () -> Unit = {
            signedIn = true
            appEntries.forEach { it.onSignedIn(this) }
        }
        if (!signedIn) {
            AuthScreen(this, onSignedIn)
            return
        }
        // The account's settings (time zone, birth date, language...) are synced on every signed-in start.
        LaunchedEffect(Unit) { RenvaTiaAuth.syncAccountSettings(this@RenvaTiaActivity) }
        // A new account starts with fresh shell state.
        key(RenvaTiaAuth.userId(this)) {
            FirstUse { AppPasskeyGate { SignedInScreen(onSignedIn, onSignedOut = { signedIn = false }) } }
        }
    }

    @Composable
    private fun SignedInScreen(onSignedIn: () -> Unit, onSignedOut: () -> Unit) {
        val tab = rememberSaveable { mutableStateOf(AppTab.Home) }
        val screen = rememberSaveable { mutableStateOf(Screen.Main) }
        val showSettings = rememberSaveable { mutableStateOf(false) }
        val showNowPlaying = remember { mutableStateOf(false) }
        val selectTab: (AppTab) -> Unit = remember { { t -> tab.value = t; screen.value = Screen.Main } }
        val featureNav = remember { FeatureNav(selectTab, { screen.value = it }, { showSettings.value = true }) }
        LaunchedEffect(TabRequests.destination.value) {
            TabRequests.destination.value?.let { openDestination(featureNav, it); TabRequests.destination.value = null }
        }
        val layers = remember { LayerHost() }
        val gps = remember { getSharedPreferences("gps_settings", MODE_PRIVATE) }
        val logLines = LogBus.lines.collectAsState()
        // The ingest address typed in Settings › Advanced is where the uploader reads it.
        val serverUrl = remember { mutableStateOf(gps.getString("server_url", null).orEmpty()) }
        LaunchedEffect(serverUrl.value) { gps.edit().putString("server_url", serverUrl.value).apply() }
        SignedInScreenContent(
            this, showSettings, selectTab,
            onTracking = LocationService.isRunning,
            layers = layers, tab = tab, screen = screen,
            onSignedIn = onSignedIn, onSignedOut = onSignedOut,
            closeSettings = { showSettings.value = false },
            featureNav = featureNav,
            returnToGps = { screen.value = Screen.Main; showSettings.value = false },
            playBrowseHolder = rememberSaveableStateHolder(),
            serverUrl = serverUrl,
            odometerKm = remember { mutableStateOf(OdometerTracker.totalMeters(this) / 1000.0) },
            showOemDialog = remember { mutableStateOf(false) },
            showLog = remember { mutableStateOf(false) },
            logLines = logLines,
            repo = remember { Repository(this) },
            summarySessionId = rememberSaveable { mutableStateOf<String?>(null) },
            isWorkoutRunning = remember { mutableStateOf(WorkoutService.isRunning) },
            workoutType = remember { mutableStateOf(gps.getString("workout_type", "run") ?: "run") },
            workoutDurationSec = remember { mutableStateOf(0L) },
            workoutDistanceKm = remember { mutableStateOf(0.0) },
            workoutPoints = remember { mutableStateOf(0) },
            workoutSpeedKmh = remember { mutableStateOf(0.0) },
            // The server's workouts, fetched each time the workout screen opens.
            workoutSessions = produceState(emptyList<GpsWebApi.Workout>(), screen.value) {
                if (screen.value == Screen.Workout) value = runCatching { GpsWebApi.workouts(this@RenvaTiaActivity) }.getOrDefault(value)
            },
            liveMapEnabled = remember { mutableStateOf(gps.getBoolean("live_map", true)) },
            showWorkoutPicker = remember { mutableStateOf(false) },
            showNowPlaying = showNowPlaying,
        )()
        if (showNowPlaying.value) NowPlaying { showNowPlaying.value = false }
        ChatOverlay(this, tab.value != AppTab.Chat) { selectTab(AppTab.Chat) }
        // The movie opened from the Play tab or a shared link plays over every tab.
        VideoHost.movie?.let { m -> FullScreenLayer({ VideoHost.movie = null }) { VideoPlayerScreen(m, { VideoHost.movie = null }) } }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        VideoHost.pip = isInPictureInPictureMode
    }

    override fun onDestroy() {
        ChatCapture.unbind(this, isFinishing)
        AdultSelection.unbind(this, abandonPending = isFinishing)
        OriginalExports.unbind(this, isFinishing)
        super.onDestroy()
    }

    /** The ground behind the signed-in frame. */
    @Composable
    fun BrandBackdrop() {
        Box(Modifier.fillMaxSize().background(C.bg))
    }

    /** A strip offering a newer published version of the app; tapping it opens Settings. */
    @Composable
    fun UpdateBar() {
        var newer by remember { mutableStateOf<String?>(null) }
        LaunchedEffect(Unit) {
            newer = runCatching { AppUpdate.published(this@RenvaTiaActivity) }.getOrNull()
                ?.takeIf { AppUpdate.isNewer(it.version, AppUpdate.installed(this@RenvaTiaActivity)) }?.version
        }
        val version = newer ?: return
        Row(
            Modifier.fillMaxWidth().background(C.blue).padding(horizontal = S.md, vertical = S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.mobile_setUpdateAvailable, version), color = C.onBlue, style = Txt.sm,
                fontWeight = FontWeight.SemiBold)
        }
    }

    /** The strip of a running travel navigation (the travel screen starts it); empty while none runs. */
    @Composable
    fun NavigatorStrip() {
        NavigatorStripContent(remember { MapViewModel.of(this) })
    }

    /** Asks for the runtime permissions the app's tracking and notices use. */
    fun requestPermissions() {
        val wanted = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= 29) add(Manifest.permission.ACTIVITY_RECOGNITION)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        ActivityCompat.requestPermissions(this, wanted.toTypedArray(), 1)
    }

    /** A GPS sub-screen: a header with back and [title] over [content]. */
    @Composable
    fun GpsSubScreen(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(end = S.md), verticalAlignment = Alignment.CenterVertically) {
                GpsSubScreenHeader(onBack)
                Text(title, color = C.ink, style = Txt.h3, fontWeight = FontWeight.Bold)
            }
            content()
        }
    }
}

/** Signed in: the signed-in frame in a column, so its body can take the height left. */
@Composable
fun SignedInBody(
    activity: RenvaTiaActivity,
    onTracking: Boolean,
    selectTab: (AppTab) -> Unit,
    onSignedIn: () -> Unit,
    onSignedOut: () -> Unit,
    closeSettings: () -> Unit,
    featureNav: FeatureNav,
    returnToGps: () -> Unit,
    playBrowseHolder: SaveableStateHolder,
    showSettings: MutableState<Boolean>,
    tab: MutableState<AppTab>,
    serverUrl: MutableState<String>,
    odometerKm: MutableState<Double>,
    showOemDialog: MutableState<Boolean>,
    showLog: MutableState<Boolean>,
    screen: MutableState<Screen>,
    logLines: State<List<LogLine>>,
    repo: Repository,
    summarySessionId: MutableState<String?>,
    isWorkoutRunning: MutableState<Boolean>,
    workoutType: MutableState<String>,
    workoutDurationSec: MutableState<Long>,
    workoutDistanceKm: MutableState<Double>,
    workoutPoints: MutableState<Int>,
    workoutSpeedKmh: MutableState<Double>,
    workoutSessions: State<List<GpsWebApi.Workout>>,
    liveMapEnabled: MutableState<Boolean>,
    showWorkoutPicker: MutableState<Boolean>,
    showNowPlaying: MutableState<Boolean>,
) {
    val frame = SignedInFrame(
        activity, onTracking, selectTab, onSignedIn, onSignedOut, closeSettings, featureNav, returnToGps,
        playBrowseHolder, showSettings, tab, serverUrl, odometerKm, showOemDialog, showLog, screen, logLines,
        repo, summarySessionId, isWorkoutRunning, workoutType, workoutDurationSec, workoutDistanceKm,
        workoutPoints, workoutSpeedKmh, workoutSessions, liveMapEnabled, showWorkoutPicker, showNowPlaying,
    )
    Column(Modifier.fillMaxSize()) { with(frame) { Frame() } }
}
