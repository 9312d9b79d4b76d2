/*
 * The address book of Calendar › Records › Contacts: the searchable list (ContactsSheetContent) and
 * the form that makes or edits a contact, sets its photo (through the upload queue) or deletes it.
 */
package app.renvatia.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.work.Uploads
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/** The contacts tool: the list with its search, and a contact's form. */
@Composable
fun ContactsSheet(onDismiss: () -> Unit) {
    // The context is captured once, both for the contacts request and for the fallback error text.
    val ctx = LocalContext.current
    val list = remember { mutableStateOf(emptyList<ThingsApi.Contact>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val adding = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<ThingsApi.Contact?>(null) }
    // Bumping this counter re-keys the loading effect below, so the list is fetched again; only a
    // successful save or delete in the form bumps it.
    val reload = remember { mutableStateOf(0) }
    // The effect runs on first composition and again on every change of reload, and Compose
    // cancels the previous run when the key changes.
    LaunchedEffect(reload.value) {
        try {
            list.value = ThingsApi.contacts(ctx)
            // A successful load clears any earlier failure, so the error banner goes away after a
            // later reload works.
            error.value = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a run cancelled by a new reload key, or by the
            // sheet leaving composition, really stops; the generic catch below would otherwise
            // swallow it and show an error.
            throw e
        } catch (e: Exception) {
            // An exception with no message still shows the localized load-failed text.
            error.value = e.message ?: ctx.getString(R.string.mobile_loadFailed)
        }
    }
    // The query is trimmed first, so a query of only spaces counts as empty and shows the whole
    // list.
    val q = query.value.trim()
    // A contact matches when its name, nickname, company, email or any one of its phones contains
    // the query, ignoring case. Null fields give null from ?.contains and so never match. For
    // example, "ann" matches a contact named "Joanne".
    val shown = if (q.isEmpty()) list.value else list.value.filter { c ->
        (listOf(c.name, c.nickname, c.company, c.email) + c.phones).any { it?.contains(q, ignoreCase = true) == true }
    }
    SheetFrame(stringResource(R.string.tools_contacts), onDismiss) {
        // The content gets the raw states, so it can change the query and open the form by setting
        // adding or editing.
        ContactsSheetContent(error, query, adding, shown, ctx, editing)
        // The form is drawn inside the same frame while a new contact is being made or an existing
        // one is open.
        if (adding.value || editing.value != null) {
            // Closing resets both flags, and either one alone keeps the form shown.
            val close = { adding.value = false; editing.value = null }
            // After a save the form closes first, and then the reload counter makes the list fetch
            // again.
            ContactForm(editing.value, close) { close(); reload.value++ }
        }
    }
}

/** A new contact ([contact] null) or an existing one: its fields, photo and delete. */
@Composable
private fun ContactForm(contact: ThingsApi.Contact?, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Wraps a possibly null field as editable text, with null becoming an empty string.
    fun text(s: String?) = mutableStateOf(s.orEmpty())
    // The remember calls have no keys, so each field takes its starting text from contact only on
    // the form's first composition.
    val name = remember { text(contact?.name) }
    val nickname = remember { text(contact?.nickname) }
    val company = remember { text(contact?.company) }
    val email = remember { text(contact?.email) }
    val birthday = remember { text(contact?.birthday) }
    // List(3) calls remember three times in the same order on every composition, so each phone
    // slot keeps its own state. A contact with fewer phones gets empty slots through getOrNull,
    // and only its first three phones are loaded.
    val phones = List(3) { i -> remember { text(contact?.phones?.getOrNull(i)) } }
    val address = remember { text(contact?.address) }
    val notes = remember { text(contact?.notes) }
    val error = remember { mutableStateOf<String?>(null) }
    // The picker returns null when the user cancels, and nothing happens then. A picked image is
    // queued only for an existing contact, because the upload needs its id.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && contact != null) scope.launch { enqueueContactPhoto(ctx, uri, contact) }
    }
    // The photo shows once its upload is done.
    if (contact != null) LaunchedEffect(contact.id) {
        // The upload queue's finished flow for this contact's photo key is collected for as long
        // as the form shows. drop(1) skips its first value, so only later values call onSaved,
        // which closes the form and reloads the list.
        Uploads.finished(ctx, "contact-photo:${contact.id}").drop(1).collect { onSaved() }
    }
    // Save and delete share this path: success closes the form and reloads, and failure shows the
    // banner and leaves the form open with its text.
    fun save(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
                onSaved()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a save cut short when the form leaves
                // composition does not end up as an error banner.
                throw e
            } catch (e: Exception) {
                // An exception with no message still shows the localized save-failed text.
                error.value = e.message ?: ctx.getString(R.string.mobile_saveFailed)
            }
        }
    }
    // The title is the existing contact's name, or the new-contact label when contact is null.
    SheetFrame(contact?.name ?: stringResource(R.string.mobile_thNew), onDismiss) {
        error.value?.let { Banner(it, BannerTone.Danger) }
        // The avatar and photo button appear only for an existing contact, which matches the
        // picker callback's own null check.
        if (contact != null) Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
            ContactAvatar(contact)
            // The picker is limited to image MIME types.
            SecondaryButton(stringResource(R.string.mobile_thAddPhoto), { photo.launch("image/*") })
        }
        Field(name.value, { name.value = it }, stringResource(R.string.mobile_thName))
        Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
            Field(nickname.value, { nickname.value = it }, stringResource(R.string.chat_nickname), Modifier.weight(1f))
            Field(company.value, { company.value = it }, stringResource(R.string.things_company), Modifier.weight(1f))
        }
        // The labels number the slots from index + 1, so they read Phone 1, Phone 2 and Phone 3.
        phones.forEachIndexed { i, p -> Field(p.value, { p.value = it }, stringResource(R.string.things_catPhone) + " ${i + 1}") }
        Field(email.value, { email.value = it }, stringResource(R.string.auth_email))
        DateField(birthday.value, { birthday.value = it }, stringResource(R.string.mobile_spBirthday))
        Field(address.value, { address.value = it }, stringResource(R.string.mobile_thLocation), placeholder = "13.7563,100.5018")
        Field(notes.value, { notes.value = it }, stringResource(R.string.mobile_thNotes), minLines = 2)
        Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
            Box(Modifier.weight(1f)) {
                PrimaryButton(stringResource(R.string.common_save), {
                    save {
                        // A null id makes a new contact. Name and address are trimmed, and empty
                        // phone slots are dropped after trimming, so [" 0812 ", "", " "] is sent
                        // as ["0812"]. The other fields go as typed.
                        ThingsApi.saveContact(
                            ctx, contact?.id, name.value.trim(), nickname.value, company.value, email.value, birthday.value,
                            phones.map { it.value.trim() }.filter { it.isNotEmpty() }, address.value.trim(), notes.value,
                        )
                    }
                }, enabled = name.value.isNotBlank())
            }
            // Delete appears only for an existing contact. It goes through save, so it closes the
            // form, reloads, or shows an error like a save does.
            if (contact != null) Box(Modifier.weight(1f)) {
                DangerButton(stringResource(R.string.common_delete), { save { ThingsApi.deleteContact(ctx, contact.id) } })
            }
        }
    }
}
