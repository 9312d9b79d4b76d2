/*
 * Builds the Compose screens for account creation, the Google sign-up handle step and password
 * reset from shared pieces: a button, a text field, a birth-date row, a step guide and a language
 * menu. Each page keeps its form in remembered state. A button tap sets a busy flag, launches the
 * RenvaTiaAuth call in the composition's coroutine scope, shows the exception message on failure
 * and clears busy in finally. Handle fields feed rememberHandleCheck, whose HandleState drives
 * both the note under the field and whether the submit button is enabled. On the sign-up page an
 * ordered list of required steps decides which field is highlighted, what is listed as missing and
 * when the form is ready.
 */
package app.renvatia

import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.AppPrefs
import app.renvatia.ui.C
import app.renvatia.ui.Ink
import app.renvatia.ui.Txt
import app.renvatia.ui.pickerContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Language labels, each written in its own language. */
private val LANGUAGE_NAMES = mapOf(
    "en" to "English",
    "th" to "ไทย",
    "zh" to "中文",
    "ja" to "日本語",
    "ru" to "Русский",
    "de" to "Deutsch",
)

/**
 * Full-width submit button. The fill is blue while active or loading, but taps register only when
 * active and not loading, so a running request cannot be started twice. While loading, a small
 * spinner replaces the label.
 */
@Composable
fun AuthButton(label: String, active: Boolean, loading: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(52.dp)
            .background(if (active || loading) C.blue else C.border, RectangleShape)
            .clickable(enabled = active && !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = C.onBlue, strokeWidth = 2.dp)
        else Text(label, color = if (active) C.onBlue else C.muted, fontWeight = FontWeight.Bold, style = Txt.md)
    }
}

/**
 * Single-line labelled input with an optional fixed prefix, optional trailing content and an
 * optional step guide. The caller owns the value and every edit goes through onChange, so the
 * caller may rewrite the text before storing it.
 */
@Composable
fun AuthField(
    label: String,
    value: String,
    enabled: Boolean,
    onChange: (String) -> Unit,
    keyboard: KeyboardOptions,
    actions: KeyboardActions = KeyboardActions.Default,
    password: Boolean = false,
    prefix: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    guide: FieldGuide? = null,
) {
    // Focus is tracked locally so the border can react to it; it starts false whenever this field
    // enters composition.
    var focused by remember { mutableStateOf(false) }
    GuidedLabel(label, guide)
    Spacer(Modifier.height(6.dp))
    // The field is emphasised while it has focus or while its guide marks it as the current step,
    // giving a 2 dp blue border instead of a 1 dp grey one.
    val attend = focused || guide?.now == true
    val border = if (attend) C.blue else C.border
    // End padding shrinks to 2 dp when trailing content exists, leaving that content to supply its
    // own spacing.
    Row(
        Modifier.fillMaxWidth().height(50.dp)
            .background(C.bg, RectangleShape)
            .border(
                if (attend) 2.dp else 1.dp,
                border,
                RectangleShape,
            )
            .padding(start = 14.dp, end = if (trailing != null) 2.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The prefix is drawn before the editable text and is never part of value or of what
        // onChange receives.
        if (prefix != null) Text(prefix, color = C.muted, style = Txt.body)
        // Masking only changes what is drawn; the value passed to onChange stays the plain text.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            enabled = enabled,
            singleLine = true,
            textStyle = Txt.body.copy(color = C.ink),
            keyboardOptions = keyboard,
            keyboardActions = actions,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(C.blue),
            modifier = Modifier.weight(1f).onFocusChanged { focused = it.isFocused },
        )
        trailing?.invoke()
    }
}

/** Collapsible list of the signup steps. Starts open unless the forgot-password
 *  hint is to be shown, which then appears under the steps. */
@Composable
fun AuthGuide(showForgotHint: Boolean) {
    // The card starts open only when there is no forgot-password hint. With the hint it starts
    // collapsed, and because the hint sits inside the open branch it appears only after the user
    // taps the card.
    var open by remember { mutableStateOf(!showForgotHint) }
    // The whole card is the click target, so a tap anywhere on it toggles it.
    Column(
        Modifier.fillMaxWidth()
            .background(C.raise, RectangleShape)
            .border(1.dp, C.border, RectangleShape)
            .clickable { open = !open }
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(22.dp).background(C.blue, RectangleShape),
                contentAlignment = Alignment.Center,
            ) { Text("?", color = C.onBlue, fontWeight = FontWeight.Bold, style = Txt.xs) }
            Spacer(Modifier.size(8.dp))
            Text(stringResource(R.string.onboard_guideTitle), color = C.ink,
                fontWeight = FontWeight.Bold, style = Txt.sm, modifier = Modifier.weight(1f))
            Icon(
                if (open) Ink.expandLess else Ink.expandMore, null,
                Modifier.size(20.dp), tint = C.muted,
            )
        }
        if (open) {
            // Badges are numbered from list position, so index 0 shows as 1; reordering this list
            // renumbers them.
            listOf(
                R.string.onboard_guideSignup,
                R.string.onboard_guideHandle,
                R.string.onboard_guideBirth,
                R.string.onboard_guidePin,
                R.string.onboard_guidePrivate,
            ).forEachIndexed { index, step ->
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.size(20.dp).border(1.dp, C.blue, RectangleShape),
                        contentAlignment = Alignment.Center) {
                        Text("${index + 1}", color = C.blueText, fontWeight = FontWeight.Bold, style = Txt.xs)
                    }
                    Spacer(Modifier.size(8.dp))
                    Text(stringResource(step), color = C.ink, style = Txt.sm, modifier = Modifier.weight(1f))
                }
            }
            if (showForgotHint) {
                Text(stringResource(R.string.onboard_forgotHint), color = C.muted,
                    style = Txt.xs, modifier = Modifier.padding(top = 10.dp))
            }
        }
    }
    Spacer(Modifier.height(14.dp))
}

/**
 * Back arrow and title row. The subtitle is indented 40 dp so it lines up under the title, past
 * the 40 dp back icon.
 */
@Composable
fun AuthHeader(title: String, subtitle: String?, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Size is applied before padding, so the whole 40 dp square is tappable while the arrow is
        // drawn in the inner 24 dp.
        Icon(Ink.back, null, Modifier.size(40.dp).clickable(onClick = onBack).padding(8.dp), tint = C.ink)
        Text(title, color = C.ink, fontWeight = FontWeight.Bold, style = Txt.h3)
    }
    if (subtitle != null) Text(subtitle, color = C.muted, style = Txt.sm, modifier = Modifier.padding(start = 40.dp, top = 2.dp))
    Spacer(Modifier.height(16.dp))
}

/** Field label with its step badge: a tick once done, otherwise the step number. */
@Composable
private fun GuidedLabel(label: String, guide: FieldGuide?) {
    // Without a guide only the plain label is drawn, with no badge or required marker.
    if (guide == null) {
        Text(label, color = C.muted, fontWeight = FontWeight.SemiBold, style = Txt.xs)
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Done takes priority over current, so a finished step stays green even when it is also
        // flagged as now.
        Box(
            Modifier.size(18.dp)
                .background(
                    if (guide.done) C.green else if (guide.now) C.blue else C.border,
                    RectangleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (guide.done) "✓" else guide.order.toString(),
                color = if (guide.done || guide.now) C.onBlue else C.muted,
                fontWeight = FontWeight.Bold,
                style = Txt.xs,
            )
        }
        Spacer(Modifier.size(6.dp))
        Text(label, color = if (guide.now) C.ink else C.muted,
            fontWeight = FontWeight.SemiBold, style = Txt.xs)
        // Required steps get a red marker and optional ones a muted marker.
        Text(" " + stringResource(
            if (guide.required) R.string.signup_wRequired else R.string.signup_wOptional),
            color = if (guide.required) C.redText else C.muted, style = Txt.xs)
        // The pointer appears only on the current step. A weight with fill false lets it shrink to
        // the remaining width instead of pushing the row wider.
        if (guide.now) {
            Text("  ← " + stringResource(R.string.signup_wFillThis),
                color = C.blueText, fontWeight = FontWeight.SemiBold, style = Txt.xs,
                modifier = Modifier.weight(1f, fill = false))
        }
    }
}

/**
 * Birth date as a tappable row that opens a date picker; days after today
 * cannot be picked. The value is an ISO date string.
 */
@Composable
fun BirthDateField(value: String?, enabled: Boolean, guide: FieldGuide? = null, onChange: (String) -> Unit) {
    val context = LocalContext.current
    GuidedLabel(stringResource(R.string.auth_birthDate), guide)
    Spacer(Modifier.height(6.dp))
    // Tapping opens the picker at the stored date, or at a fixed default when there is none or it
    // fails to parse. Android's DatePicker counts months from zero, so the dialog gets monthValue
    // − 1 and the callback adds 1 back: choosing March arrives as m = 2 and is stored as month 3.
    // Setting maxDate to the current time keeps future days out of reach, and the result is sent
    // back as a yyyy-MM-dd string.
    Row(
        Modifier.fillMaxWidth().height(50.dp)
            .background(C.bg, RectangleShape)
            .border(if (guide?.now == true) 2.dp else 1.dp,
                if (guide?.now == true) C.blue else C.border, RectangleShape)
            .clickable(
                enabled = enabled,
                onClick = {
                    val d = value?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.of(2000, 1, 1)
                    val dialog = DatePickerDialog(
                        pickerContext(context),
                        { _, y, m, day -> onChange(LocalDate.of(y, m + 1, day).toString()) },
                        d.year, d.monthValue - 1, d.dayOfMonth,
                    )
                    dialog.datePicker.maxDate = System.currentTimeMillis()
                    dialog.show()
                },
            )
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Reformats the stored yyyy-MM-dd value as dd/MM/yyyy; a value that fails to parse shows
        // the pick prompt instead.
        val pretty = value?.let { runCatching { LocalDate.parse(it).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) }.getOrNull() }
        Text(pretty ?: stringResource(R.string.onboard_birthPick), modifier = Modifier.weight(1f),
            color = if (value != null) C.ink else C.muted, style = Txt.body)
        Icon(Ink.calendar, null, Modifier.size(20.dp), tint = C.muted)
    }
    Text(stringResource(R.string.onboard_birthHint), color = C.muted,
        style = Txt.xs, modifier = Modifier.padding(top = 4.dp, bottom = 10.dp))
}

/** Availability note under a handle field; keeps a blank line when there is nothing to say. */
@Composable
private fun HandleNote(state: HandleState) {
    // Format and Taken use the error colour, Available uses green, and Checking and Empty stay
    // muted.
    val (message, color) = when (state) {
        HandleState.Empty -> null to C.muted
        HandleState.Format -> stringResource(R.string.auth_handleFormat) to C.redText
        HandleState.Checking -> stringResource(R.string.auth_handleChecking) to C.muted
        HandleState.Available -> stringResource(R.string.auth_handleAvailable) to C.green
        HandleState.Taken -> stringResource(R.string.auth_handleTaken) to C.redText
    }
    // A single space stands in when there is no message, so the line keeps its height and the form
    // does not jump as the state changes.
    Text(message ?: " ", color = color, style = Txt.xs, modifier = Modifier.padding(top = 4.dp, bottom = 10.dp))
}

/**
 * Language picker for the auth screens. Shows the current language by its own
 * name (the saved locale, else the device language, else English) and opens a
 * menu of the supported languages.
 */
@Composable
fun LanguageChip(onPicked: (String) -> Unit, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    // The saved locale wins and a blank one falls back to the device language code. A code missing
    // from the map is labelled English.
    val current = AppPrefs.locale.ifBlank { Locale.getDefault().language }
    val label = LANGUAGE_NAMES[current] ?: LANGUAGE_NAMES.getValue("en")
    Box(modifier) {
        Text(
            label,
            color = C.ink,
            fontWeight = FontWeight.SemiBold,
            style = Txt.sm,
            modifier = Modifier
                .background(C.surface.copy(alpha = 0.88f), RectangleShape)
                .border(1.dp, C.border, RectangleShape)
                .clickable { open = true }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
        // Picking an item closes the menu and then reports the code; applying the language is left
        // to onPicked.
        DropdownMenu(open, { open = false }, containerColor = C.surface) {
            LANGUAGE_NAMES.forEach { (code, name) ->
                DropdownMenuItem(
                    text = {
                        Text(
                            name,
                            color = if (code == current) C.blue else C.ink,
                            fontWeight = if (code == current) FontWeight.Bold else FontWeight.Normal,
                            style = Txt.body,
                        )
                    },
                    onClick = { open = false; onPicked(code) },
                )
            }
        }
    }
}

/**
 * Horizontal rule split by the localised "or" word, with the two lines sharing the remaining width
 * equally.
 */
@Composable
fun OrDivider() {
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).height(1.dp).background(C.border, RectangleShape))
        Text("  " + stringResource(R.string.auth_or) + "  ", color = C.muted, style = Txt.xs)
        Box(Modifier.weight(1f).height(1.dp).background(C.border, RectangleShape))
    }
}

/**
 * Google sign-in button. While busy it ignores taps and shows a spinner instead of the mark and
 * label.
 */
@Composable
fun GoogleButton(busy: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(50.dp)
            .background(C.bg, RectangleShape)
            .border(1.dp, C.border, RectangleShape)
            .clickable(enabled = !busy, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = C.blue, strokeWidth = 2.dp)
        else {
            Text("G", color = C.blue, fontWeight = FontWeight.Bold, style = Txt.h3)
            Spacer(Modifier.size(10.dp))
            Text(stringResource(R.string.auth_continueGoogle), color = C.ink, fontWeight = FontWeight.SemiBold, style = Txt.body)
        }
    }
}

/**
 * Sign-up form. All fields are disabled while busy. The create button is enabled only when every
 * entry in path is done, and a successful signUp passes the handle and the returned word list to
 * onCreated.
 */
@Composable
fun SignUpPage(onBack: () -> Unit, onCreated: (String, List<String>) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var birthDate by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The check reruns every time handle changes.
    val handleState = rememberHandleCheck(handle)
    // One @ with something on both sides and a dot after it.
    val emailOk = email.trim().matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
    // Exactly 10 characters pass; a 9-character password does not.
    val passwordOk = password.length >= 10

    // The required steps in order, each as (done, label). The first step not
    // yet done is the one the guide points at.
    val path = listOf(
        name.isNotBlank() to stringResource(R.string.auth_displayName),
        (handleState == HandleState.Available) to stringResource(R.string.auth_yourAddress),
        (birthDate != null) to stringResource(R.string.signup_wBirthFormat),
        emailOk to stringResource(R.string.auth_email),
        passwordOk to stringResource(R.string.signup_wPasswordShort),
    )
    // The result is −1 when every step is done, so no field is then marked as current.
    val firstUndone = path.indexOfFirst { !it.first }
    // Builds a field's guide from its step. The badge number is i + 1, done comes from path, and
    // now is true only for the first undone step.
    fun guide(i: Int) = FieldGuide(i + 1, path[i].first, firstUndone == i)
    // Missing steps are renumbered from 1 among themselves, not by field order. With name and
    // birth date filled but handle, email and password empty, the card lists those three labels as
    // 1, 2 and 3, while their field badges show 2, 4 and 5.
    val missing = path.filter { !it.first }.mapIndexed { i, (_, label) -> "${i + 1}. $label" }

    AuthHeader(stringResource(R.string.auth_createAccount), null, onBack)
    AuthGuide(showForgotHint = false)
    AuthField(stringResource(R.string.auth_displayName), name, !busy, { name = it }, KeyboardOptions(imeAction = ImeAction.Next), guide = guide(0))
    Spacer(Modifier.height(10.dp))
    // Input is lowercased, stripped to letters, digits, underscore and hyphen, and cut to 30
    // characters before it is stored, so typing "Jo.Doe!" stores "jodoe". isLetterOrDigit also
    // keeps non-ASCII letters, which the availability check's pattern then reports as Format.
    AuthField(stringResource(R.string.auth_yourAddress), handle, !busy, { handle = it.lowercase().filter { c -> c.isLetterOrDigit() || c == '_' || c == '-' }.take(30) }, KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next), prefix = "app.example/", guide = guide(1))
    HandleNote(handleState)
    // The general handle hint is shown only while the handle is empty.
    if (handleState == HandleState.Empty)
        Text(stringResource(R.string.onboard_handleHint), color = C.muted, style = Txt.xs,
            modifier = Modifier.padding(bottom = 10.dp))
    // Editing birth date, email or password clears the last error; editing name or handle leaves
    // it in place.
    BirthDateField(birthDate, !busy, guide(2)) { birthDate = it; error = null }
    AuthField(stringResource(R.string.auth_email), email, !busy, { email = it; error = null }, KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next), guide = guide(3))
    Spacer(Modifier.height(10.dp))
    AuthField(stringResource(R.string.auth_password), password, !busy, { password = it; error = null }, KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done), password = true, guide = guide(4))
    Text(stringResource(R.string.onboard_passwordHint),
        // Green only once it passes.
        color = if (passwordOk) C.green else C.muted,
        style = Txt.xs, modifier = Modifier.padding(top = 4.dp))
    // Copied to a local val so the null check smart-casts, which a delegated state property cannot
    // do.
    val err = error
    if (err != null) Text(err, color = C.redText, style = Txt.sm, modifier = Modifier.padding(top = 10.dp))

    // The missing steps, listed on a card.
    if (missing.isNotEmpty())
        // The test tag lets UI tests find this card.
        Text(
            stringResource(R.string.signup_wMissing, missing.joinToString(" → ")),
            color = C.ink, style = Txt.xs,
            modifier = Modifier.padding(top = 12.dp).fillMaxWidth()
                .testTag("signup-missing")
                .background(C.raise, RectangleShape)
                .border(1.dp, C.border, RectangleShape)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )

    Spacer(Modifier.height(14.dp))
    // Ready means every required step is done, which includes the asynchronous handle check having
    // reported Available.
    val ready = missing.isEmpty()
    AuthButton(
        stringResource(R.string.auth_createFreeAccount),
        ready, busy,
    ) {
        // busy is set before the launch, so the button stops taking taps and the fields lock at
        // once.
        busy = true
        scope.launch {
            try {
                // Email and name are sent trimmed. The handle is already normalised by its field,
                // and the password is sent exactly as typed.
                val words = RenvaTiaAuth.signUp(context, handle, email.trim(), password, name.trim(), birthDate)
                onCreated(handle, words)
            } catch (e: Exception) {
                // When the exception has no message, its string form is shown instead.
                error = e.message ?: e.toString()
            } finally { busy = false }
        }
    }
    Terms()
}

/** Live handle availability check, run 400 ms after the last edit. */
@Composable
private fun rememberHandleCheck(handle: String): HandleState {
    val context = LocalContext.current
    val state = remember { mutableStateOf(HandleState.Empty) }
    // The effect is keyed on handle, so each edit cancels the previous run. An edit during the 400
    // ms delay stops that run before any request, so only a pause of 400 ms lets a request
    // through.
    LaunchedEffect(handle) {
        // Blank and badly formed handles are settled locally without a request.
        if (handle.isBlank()) { state.value = HandleState.Empty; return@LaunchedEffect }
        // The pattern accepts 3 to 30 characters: a lowercase letter or digit first, then letters,
        // digits, underscore or hyphen. So "ab" and "_abc" give Format, while "abc" goes on to the
        // check.
        if (!Regex("^[a-z0-9][a-z0-9_-]{2,29}$").matches(handle)) { state.value = HandleState.Format; return@LaunchedEffect }
        state.value = HandleState.Checking
        delay(400)
        // By this point the handle has matched the pattern above, so only those characters reach
        // the query. Any exception, or a response without a true available flag, ends as Taken.
        val free = runCatching { ApiClient.public(context, "GET", "/api/auth/handle?handle=$handle") }
            .getOrNull()?.optBoolean("available") == true
        state.value = if (free) HandleState.Available else HandleState.Taken
    }
    // Reading the state value here makes the caller recompose whenever the effect updates it.
    return state.value
}

/**
 * Acceptance line with links to the terms and privacy pages, each opened through an ACTION_VIEW
 * intent.
 */
@Composable
private fun Terms() {
    val context = LocalContext.current
    // runCatching swallows the failure when no app can handle the link, so the tap then does
    // nothing.
    fun open(path: String) = runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example$path"))) }
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.auth_accept) + " ", color = C.muted, style = Txt.xs)
        Text(stringResource(R.string.footer_terms), color = C.blueText, style = Txt.xs, modifier = Modifier.clickable { open("/terms") })
        Text(" · ", color = C.muted, style = Txt.xs)
        Text(stringResource(R.string.footer_privacy), color = C.blueText, style = Txt.xs, modifier = Modifier.clickable { open("/privacy") })
    }
}

/**
 * Finishes a Google sign-up that still needs a handle. The field starts with the suggested handle,
 * so the availability check runs at once, and the button is enabled only while that handle is
 * Available. On success, completeGoogleSignup is followed by onSignedIn.
 */
@Composable
fun GoogleHandlePage(outcome: RenvaTiaAuth.GoogleOutcome.NeedsHandle, onBack: () -> Unit, onSignedIn: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var handle by remember { mutableStateOf(outcome.suggestedHandle) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val handleState = rememberHandleCheck(handle)
    AuthHeader(stringResource(R.string.auth_createAccount), stringResource(R.string.auth_googleFinish, outcome.email), onBack)
    // Same normalisation as the sign-up handle field, with Done as the keyboard action.
    AuthField(stringResource(R.string.auth_yourAddress), handle, !busy, { handle = it.lowercase().filter { c -> c.isLetterOrDigit() || c == '_' || c == '-' }.take(30) }, KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done), prefix = "app.example/")
    HandleNote(handleState)
    val err = error
    if (err != null) Text(err, color = C.redText, style = Txt.sm, modifier = Modifier.padding(bottom = 10.dp))
    AuthButton(stringResource(R.string.auth_createAccountShort), handleState == HandleState.Available, busy) {
        busy = true
        scope.launch {
            try {
                RenvaTiaAuth.completeGoogleSignup(context, outcome.ticket, handle, outcome.displayName).getOrThrow()
                onSignedIn()
            } catch (e: Exception) { error = e.message ?: e.toString() } finally { busy = false }
        }
    }
    Terms()
}

/**
 * Password-reset request page. After a successful request the form is replaced by a confirmation
 * whose button runs onBack.
 */
@Composable
fun ForgotPage(initialEmail: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The initial value is kept only when it contains '@'; anything else starts the field empty.
    var email by remember { mutableStateOf(if (initialEmail.contains('@')) initialEmail else "") }
    var busy by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AuthHeader(stringResource(R.string.forgot_title), stringResource(R.string.forgot_description), onBack)
    // The early return skips the form once the request has succeeded, and nothing on this page
    // sets sent back to false.
    if (sent) {
        Text(stringResource(R.string.forgot_sent), color = C.ink, style = Txt.body, modifier = Modifier.padding(bottom = 16.dp))
        AuthButton(stringResource(R.string.header_signIn), true, false, onBack)
        return
    }
    AuthField(stringResource(R.string.forgot_accountEmail), email, !busy, { email = it; error = null }, KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done))
    val err = error
    if (err != null) Text(err, color = C.redText, style = Txt.sm, modifier = Modifier.padding(top = 10.dp))
    Spacer(Modifier.height(16.dp))
    // Sending is allowed as soon as the text contains '@'; this page applies no stricter email
    // check.
    AuthButton(stringResource(R.string.forgot_send), email.contains('@'), busy) {
        busy = true
        scope.launch {
            try {
                // sent is set only after the call returns, so a failure keeps the form visible
                // with the error shown.
                RenvaTiaAuth.requestPasswordReset(context, email.trim())
                sent = true
            } catch (e: Exception) { error = e.message ?: e.toString() } finally { busy = false }
        }
    }
}

/** A sign-up field's step: its number, whether it is done, whether it is the one to fill now. */
data class FieldGuide(val order: Int, val done: Boolean, val now: Boolean, val required: Boolean = true)

/** Where the live handle check stands. */
enum class HandleState { Empty, Format, Checking, Available, Taken }
