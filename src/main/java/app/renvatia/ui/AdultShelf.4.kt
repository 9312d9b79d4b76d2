/*
 * Small readers and writers each wrap one Compose state holder, and event handlers compute a new
 * value from the current one and write it back through them. No handler keeps state of its own:
 * the caller creates every state object and passes it in, so one screen's handlers share a single
 * set of them. Toggle handlers clear a filter or folder when the value already chosen is picked
 * again. Handlers that change the vault first close their dialog state, then hand a lambda that
 * calls one AdultApi method to mutateVault, together with the shared scope, vault, busy, message
 * and version states.
 */
package app.renvatia.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.renvatia.net.AdultApi
import kotlinx.coroutines.CoroutineScope

/**
 * Reads longValue from the primitive-specialised holder, so the version is never boxed.
 */
private fun version(state: MutableLongState): Long = state.longValue

private fun setVersion(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun isToolsEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setToolsEnabled(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

/**
 * Passes the negation of the current flag to setTools, along with the preferences, so every call
 * flips the stored value.
 */
private fun onToggleTools(state: MutableState<Boolean>, preferences: SharedPreferences) {
    setTools(preferences, state, !isToolsEnabled(state))
}

/**
 * Kotlin Int addition does not throw, so at Int.MAX_VALUE the counter wraps to Int.MIN_VALUE.
 */
private fun onIncrementCounter(state: MutableIntState) {
    setCounter(state, counter(state) + 1)
}

private fun onOpenSheet(state: MutableState<Boolean>) {
    setSheetOpen(state, true)
}

private fun onOpenCurrentFolder(open: (String?) -> Unit, state: MutableState<String?>) {
    // A null id stays null, "legacy:7" becomes null, and any other id such as "f1" is passed on
    // unchanged.
    val folderId = folderId(state)
    // Folder ids with the "legacy:" prefix are passed on as no folder.
    open(if (folderId == null || folderId.startsWith("legacy:")) null else folderId)
}

private fun onOpenCreateFolder(state: MutableState<Boolean>) {
    setCreateFolderOpen(state, true)
}

private fun onOpenFolderManager(state: MutableState<Boolean>) {
    setFolderManagerOpen(state, true)
}

// The label's position in the list is the tab's position in VaultTab.entries.
private fun onSelectTab(
    labels: List<String>,
    tabState: MutableState<VaultTab>,
    folderState: MutableState<String?>,
    label: String,
) {
    // The label must be one of labels. Otherwise indexOf returns -1 and the entries lookup throws.
    // With duplicate labels the first match picks the tab.
    setTab(tabState, VaultTab.entries[labels.indexOf(label)])
    // The folder is cleared on every tab switch, so a folder chosen under one tab never carries
    // over to another.
    setFolderId(folderState, null)
}

private fun onQueryChange(state: MutableState<String>, query: String) {
    setQuery(state, query)
}

private fun onShowAllOut(state: MutableState<OutFilter>) {
    setOutFilter(state, OutFilter.All)
}

private fun onShowPendingOut(state: MutableState<OutFilter>) {
    setOutFilter(state, OutFilter.Pending)
}

private fun onShowAcceptedOut(state: MutableState<OutFilter>) {
    setOutFilter(state, OutFilter.Accepted)
}

private fun LazyListScope.grantItems(
    grants: List<AdultApi.Grant>,
    files: List<AdultApi.File>,
    selectedGrant: MutableState<AdultApi.Grant?>,
    folders: List<AdultApi.Folder>,
    previewFile: MutableState<AdultApi.File?>,
    confirmation: MutableState<Pair<*, *>?>,
    detailFile: MutableState<AdultApi.File?>,
    message: MutableState<String?>,
) {
    // Rows are keyed by grant id, so each row's remembered state follows its grant when the list
    // reorders. Compose requires these keys to be unique within the list.
    items(grants, key = ::grantKey) { grant ->
        GrantRow(grant, files, selectedGrant, folders, previewFile, confirmation, detailFile, message)
    }
}

/**
 * The return type is Any to match the key lambda that items expects.
 */
private fun grantKey(grant: AdultApi.Grant): Any = grant.id

private fun onClearTypeFilter(state: MutableState<String?>) {
    setTypeFilter(state, null)
}

private fun onToggleImageFilter(state: MutableState<String?>) {
    // This works as a toggle: when the filter is "image" it becomes null, and from null or "video"
    // it becomes "image".
    setTypeFilter(state, if (typeFilter(state) == "image") null else "image")
}

private fun onToggleVideoFilter(state: MutableState<String?>) {
    setTypeFilter(state, if (typeFilter(state) == "video") null else "video")
}

private fun onToggleSortDescending(state: MutableState<Boolean>) {
    // This flips the current order, so two calls restore the original direction.
    setSortDescending(state, !isSortDescending(state))
}

private fun onClearFolder(state: MutableState<String?>) {
    setFolderId(state, null)
}

private fun onToggleFolder(folder: AdultApi.Folder, state: MutableState<String?>) {
    // The comparison is by id, so choosing the selected folder a second time clears the selection
    // back to null.
    setFolderId(state, if (folderId(state) == folder.id) null else folder.id)
}

private fun onToggleFolderId(id: String, state: MutableState<String?>) {
    // This is the same toggle as onToggleFolder, for callers that hold only the id.
    setFolderId(state, if (folderId(state) == id) null else id)
}

private fun onLeaveFolder(state: MutableState<String?>) {
    setFolderId(state, null)
}

private fun onEnterFolder(folder: AdultApi.Folder, state: MutableState<String?>) {
    // Unlike onToggleFolder this always sets the id, even when that folder is already the current
    // one.
    setFolderId(state, folder.id)
}

private fun onCompactChange(state: MutableState<Boolean>, compact: Boolean) {
    setCompact(state, compact)
}

private fun onDismissPreview(state: MutableState<AdultApi.File?>) {
    setPreviewFile(state, null)
}

private fun onDismissCreateFolder(state: MutableState<Boolean>) {
    setCreateFolderOpen(state, false)
}

private fun onCreateFolder(
    dialogState: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    vaultState: MutableState<AdultApi.Vault?>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    versionState: MutableLongState,
    name: String,
) {
    // The dialog is closed before the mutation starts. The lambda captures name, so closing the
    // dialog does not lose the typed text.
    setCreateFolderOpen(dialogState, false)
    mutateVault(scope, vaultState, busyState, context, messageState, versionState) {
        AdultApi.createFolder(context, name)
    }
}

private fun onDismissRename(state: MutableState<AdultApi.File?>) {
    setRenameFile(state, null)
}

private fun onRenameFile(
    renameState: MutableState<AdultApi.File?>,
    context: Context,
    file: AdultApi.File,
    scope: CoroutineScope,
    vaultState: MutableState<AdultApi.Vault?>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    versionState: MutableLongState,
    name: String,
) {
    // The rename target is cleared first, but the file parameter is captured by the lambda, so the
    // call below still renames the right file.
    setRenameFile(renameState, null)
    mutateVault(scope, vaultState, busyState, context, messageState, versionState) {
        AdultApi.renameFile(context, file, name)
    }
}

private fun onDismissInfo(state: MutableState<AdultApi.File?>) {
    setInfoFile(state, null)
}

private fun onDismissFolderManager(state: MutableState<Boolean>) {
    setFolderManagerOpen(state, false)
}

private fun onRenameFolder(
    context: Context,
    scope: CoroutineScope,
    vaultState: MutableState<AdultApi.Vault?>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    versionState: MutableLongState,
    folder: AdultApi.Folder,
    name: String,
) {
    // No dialog flag is cleared here, so the folder manager stays open while the rename runs.
    mutateVault(scope, vaultState, busyState, context, messageState, versionState) {
        AdultApi.renameFolder(context, folder, name)
    }
}

private fun onDeleteFolder(
    context: Context,
    scope: CoroutineScope,
    vaultState: MutableState<AdultApi.Vault?>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    versionState: MutableLongState,
    folder: AdultApi.Folder,
) {
    // As with renaming, the manager state is left alone, and the folder to delete is captured in
    // the lambda.
    mutateVault(scope, vaultState, busyState, context, messageState, versionState) {
        AdultApi.deleteFolder(context, folder)
    }
}

private fun onDismissShare(state: MutableState<AdultApi.File?>) {
    setPendingFile(state, null)
}

private fun onShareFile(
    shareState: MutableState<AdultApi.File?>,
    context: Context,
    file: AdultApi.File,
    scope: CoroutineScope,
    vaultState: MutableState<AdultApi.Vault?>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    versionState: MutableLongState,
    handle: String,
) {
    // The pending share is cleared before the call is launched. The file and handle travel in the
    // lambda instead.
    setPendingFile(shareState, null)
    mutateVault(scope, vaultState, busyState, context, messageState, versionState) {
        // The handle string is passed straight to shareFile, without changes.
        AdultApi.shareFile(context, file, handle)
    }
}

private fun onDismissMove(state: MutableState<AdultApi.File?>) {
    setMoveFile(state, null)
}

private fun onDismissGrant(state: MutableState<AdultApi.Grant?>) {
    setSelectedGrant(state, null)
}

private fun onCloseSheet(state: MutableState<Boolean>) {
    setSheetOpen(state, false)
}

private fun onDismissConfirmation(state: MutableState<Pair<*, *>?>) {
    setConfirmation(state, null)
}

private fun onDismissDetail(state: MutableState<AdultApi.File?>) {
    setDetailFile(state, null)
}

/**
 * It is internal so that other files in the package can read the vault without owning the state.
 */
internal fun vault(state: MutableState<AdultApi.Vault?>): AdultApi.Vault? = state.value

private fun setVault(state: MutableState<AdultApi.Vault?>, vault: AdultApi.Vault?) {
    state.value = vault
}

/**
 * This read-only accessor is internal, while setBusy stays private to this file.
 */
internal fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

private fun isShared(state: MutableState<Boolean>): Boolean = state.value

private fun setShared(state: MutableState<Boolean>, shared: Boolean) {
    state.value = shared
}

private fun message(state: MutableState<String?>): String? = state.value

private fun setMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun counter(state: MutableIntState): Int = state.intValue

private fun setCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun isCompact(state: MutableState<Boolean>): Boolean = state.value

private fun setCompact(state: MutableState<Boolean>, compact: Boolean) {
    state.value = compact
}

private fun notice(state: MutableState<String?>): String? = state.value

internal fun setNotice(state: MutableState<String?>, notice: String?) {
    state.value = notice
}

/**
 * Each call builds a fresh holder that starts on the Mine tab, so tab state is not shared between
 * callers.
 */
private fun initialTabState(): MutableState<VaultTab> = mutableStateOf(VaultTab.Mine)

private fun tab(state: MutableState<VaultTab>): VaultTab = state.value

private fun setTab(state: MutableState<VaultTab>, tab: VaultTab) {
    state.value = tab
}

private fun typeFilter(state: MutableState<String?>): String? = state.value

private fun setTypeFilter(state: MutableState<String?>, filter: String?) {
    state.value = filter
}

/**
 * A null folder id stands for no folder. The clear and leave handlers return to this same value.
 */
private fun initialFolderState(): MutableState<String?> = mutableStateOf(null)

private fun folderId(state: MutableState<String?>): String? = state.value

private fun setFolderId(state: MutableState<String?>, folderId: String?) {
    state.value = folderId
}

private fun query(state: MutableState<String>): String = state.value

private fun setQuery(state: MutableState<String>, query: String) {
    state.value = query
}

private fun isSortDescending(state: MutableState<Boolean>): Boolean = state.value

private fun setSortDescending(state: MutableState<Boolean>, descending: Boolean) {
    state.value = descending
}

/**
 * The only values written in this file are All, Pending and Accepted, through the three show
 * handlers.
 */
private fun outFilter(state: MutableState<OutFilter>): OutFilter = state.value

private fun setOutFilter(state: MutableState<OutFilter>, filter: OutFilter) {
    state.value = filter
}

private fun previewFile(state: MutableState<AdultApi.File?>): AdultApi.File? = state.value

/**
 * It is internal so that rows elsewhere can open a preview. onDismissPreview closes it again by
 * writing null.
 */
internal fun setPreviewFile(state: MutableState<AdultApi.File?>, file: AdultApi.File?) {
    state.value = file
}

/**
 * The star projections allow a pair of any element types. Readers must check or cast the parts
 * before using them.
 */
private fun confirmation(state: MutableState<Pair<*, *>?>): Pair<*, *>? = state.value

/**
 * Null means no confirmation is showing, and onDismissConfirmation writes exactly that.
 */
private fun setConfirmation(state: MutableState<Pair<*, *>?>, pair: Pair<*, *>?) {
    state.value = pair
}

private fun detailFile(state: MutableState<AdultApi.File?>): AdultApi.File? = state.value

internal fun setDetailFile(state: MutableState<AdultApi.File?>, file: AdultApi.File?) {
    state.value = file
}

private fun isCreateFolderOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * It is internal so that other screens can open the create dialog. onCreateFolder and
 * onDismissCreateFolder both close it.
 */
internal fun setCreateFolderOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun isFolderManagerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setFolderManagerOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun renameFile(state: MutableState<AdultApi.File?>): AdultApi.File? = state.value

/**
 * A non-null file marks that file as the rename target. Both onRenameFile and onDismissRename
 * reset it to null.
 */
internal fun setRenameFile(state: MutableState<AdultApi.File?>, file: AdultApi.File?) {
    state.value = file
}

private fun infoFile(state: MutableState<AdultApi.File?>): AdultApi.File? = state.value

/**
 * The info target follows the same pattern, and onDismissInfo clears it.
 */
internal fun setInfoFile(state: MutableState<AdultApi.File?>, file: AdultApi.File?) {
    state.value = file
}

/**
 * This reads the file waiting to be shared, which onShareFile and onDismissShare reset through
 * setPendingFile.
 */
private fun pendingFile(state: MutableState<AdultApi.File?>): AdultApi.File? = state.value
