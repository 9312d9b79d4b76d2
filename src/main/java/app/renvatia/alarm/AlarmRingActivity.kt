/*
 * Draws the screen shown while an alarm rings: a clock that refreshes every second, the alarm's
 * label or a fallback string, and buttons that pass snooze and dismiss back to the caller through
 * callbacks. The only state it holds itself is the displayed time. The caller decides what
 * snoozing or dismissing does. The snooze button appears only when an alarm is given and its
 * snooze length is positive. AlarmRingActivity shows it over the lock screen for the alarm that
 * AlarmRinging plays, and its buttons stop or snooze that ringing.
 */
package app.renvatia.alarm

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.C
import app.renvatia.ui.Ph
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.GameButton
import app.renvatia.ui.kit.GameTone
import kotlinx.coroutines.delay
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** Full-screen ringing UI: a live clock, the alarm label, and snooze/dismiss buttons. */
@Composable
fun RingScreen(
    alarm: Alarm?,
    onSnooze: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts at the current time so the first frame is correct before the ticking effect runs, and
    // remember keeps the value across recompositions.
    var now by remember { mutableStateOf(LocalTime.now()) }
    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // at delay when it leaves. Only minutes are shown, so a minute change can appear up to a
    // second late.
    LaunchedEffect(Unit) {
        while (true) { now = LocalTime.now(); delay(1000) }
    }
    // In the terminal style the alarm icon is tinted yellow instead of blue.
    val isHud = C.style.terminal

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(C.bg)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = S.xl, vertical = S.xxl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            Icon(
                Ph.alarm,
                contentDescription = null,
                tint = if (isHud) C.yellow else C.blueText,
                modifier = Modifier.size(56.dp),
            )
            Spacer(Modifier.height(S.lg))
            // Uses a 24-hour pattern at twice the display size, for example 07:05 rather than 7:05
            // AM.
            Text(
                text = now.format(DateTimeFormatter.ofPattern("HH:mm")),
                style = Txt.display,
                fontSize = Txt.display.fontSize * 2,
                color = C.ink,
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
            )
            // A null alarm, null label or blank label such as "  " makes ifBlank or the safe calls
            // yield null, so the alarm_ringing string is shown instead.
            Text(
                text = alarm?.label?.ifBlank { null } ?: stringResource(R.string.alarm_ringing),
                style = Txt.h3,
                color = C.muted,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = S.sm),
            )

            // The weighted spacer takes all the leftover height, which pins the button row to the
            // bottom.
            Spacer(Modifier.weight(1f))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(S.md),
                verticalAlignment = Alignment.Top,
            ) {
                val a = alarm
                // A null alarm or a snoozeMinutes of zero or less hides the snooze button, and
                // dismiss then fills the whole row.
                if (a != null && a.snoozeMinutes > 0) {
                    // The text joins the snooze string and the alarm_m string filled with the
                    // minute count, for example snooze plus a 10-minute label.
                    GameButton(
                        text = stringResource(R.string.alarm_snooze) + " " +
                            stringResource(R.string.alarm_m, a.snoozeMinutes.toString()),
                        onClick = onSnooze,
                        tone = GameTone.Soft,
                        icon = Ph.moonStars,
                        modifier = Modifier.weight(1f),
                        height = 64.dp,
                    )
                }
                // With weight 1f on both buttons, they share the row width equally when snooze is
                // shown.
                GameButton(
                    text = stringResource(R.string.alarm_dismiss),
                    onClick = onDismiss,
                    tone = GameTone.Primary,
                    icon = Ph.alarm,
                    modifier = Modifier.weight(1f),
                    height = 64.dp,
                )
            }
        }
    }
}

/** Full-screen ring screen, opened by the alarm notification's full-screen intent. */
class AlarmRingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val id = intent.getIntExtra(AlarmScheduler.EXTRA_ID, 0)
        // The ringing alarm when it is this one; otherwise the stored alarm (for example when the
        // system's next-alarm entry opened the screen before the alarm rang).
        val alarm = AlarmRinging.current?.takeIf { it.id == id } ?: AlarmStore.list(this).firstOrNull { it.id == id }
        setContent {
            RingScreen(
                alarm = alarm,
                onSnooze = { alarm?.let { AlarmRinging.snooze(this, it) }; finish() },
                onDismiss = { AlarmRinging.stop(this); finish() },
            )
        }
    }

    companion object {
        fun intent(ctx: Context, id: Int): Intent = Intent(ctx, AlarmRingActivity::class.java)
            .putExtra(AlarmScheduler.EXTRA_ID, id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
    }
}
