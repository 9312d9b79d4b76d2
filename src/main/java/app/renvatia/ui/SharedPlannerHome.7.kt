/*
 * Holds the state accessors and action callbacks behind the shared planner panel. Each
 * getter/setter pair wraps one Compose MutableState: the getter returns its value and the setter
 * replaces it, which notifies any composable that read it. The action callbacks open entries, send
 * reactions and answers, and save, delete or edit trips. Most of them take the same long list of
 * panel state, scope, context and ids, and hand it unchanged to sharedPlannerPanelSend141 together
 * with one JSON command; some also pass a lambda that clears the trip-editing state. The refresh
 * callback instead launches sharedPlannerPanelStep1 on the given scope.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedPlannerApi
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// State accessors and click/callback helpers for the shared planner panel.
private fun sharedPlannerPanelLambda106(dayVersion: androidx.compose.runtime.State<Long>): Long = dayVersion.value

/**
 * Despite the parameter name, day holds a nullable planner Summary, not a date; reading value
 * during composition subscribes the caller to later changes.
 */
private fun sharedPlannerPanelLambda108(day: androidx.compose.runtime.MutableState<SharedPlannerApi.Summary?>): SharedPlannerApi.Summary? = day.value

/**
 * Null is accepted, so callers can clear the summary as well as replace it.
 */
private fun sharedPlannerPanelLambda109(day: androidx.compose.runtime.MutableState<SharedPlannerApi.Summary?>, it: SharedPlannerApi.Summary?) {
    day.value = it
}

/**
 * Returns the entry list, which is nullable and so can be absent as well as empty.
 */
private fun sharedPlannerPanelLambda111(rows: androidx.compose.runtime.MutableState<List<SharedPlannerApi.Entry>?>): List<SharedPlannerApi.Entry>? = rows.value

/**
 * Replaces the entry list wholesale; there is no merge with the previous value.
 */
private fun sharedPlannerPanelLambda112(rows: androidx.compose.runtime.MutableState<List<SharedPlannerApi.Entry>?>, it: List<SharedPlannerApi.Entry>?) {
    rows.value = it
}

/**
 * Returns the activity list, which is nullable like the entry list.
 */
private fun sharedPlannerPanelLambda114(activities: androidx.compose.runtime.MutableState<List<SharedPlannerApi.Activity>?>): List<SharedPlannerApi.Activity>? = activities.value

/**
 * Replaces the activity list wholesale, null included.
 */
private fun sharedPlannerPanelLambda115(activities: androidx.compose.runtime.MutableState<List<SharedPlannerApi.Activity>?>, it: List<SharedPlannerApi.Activity>?) {
    activities.value = it
}

/**
 * Returns the trip list, which is nullable.
 */
private fun sharedPlannerPanelLambda117(trips: androidx.compose.runtime.MutableState<List<SharedPlannerApi.Trip>?>): List<SharedPlannerApi.Trip>? = trips.value

/**
 * Replaces the trip list; callers pass a complete new list each time.
 */
private fun sharedPlannerPanelLambda118(trips: androidx.compose.runtime.MutableState<List<SharedPlannerApi.Trip>?>, it: List<SharedPlannerApi.Trip>?) {
    trips.value = it
}

/**
 * Returns the suggestion list, which is nullable.
 */
private fun sharedPlannerPanelLambda120(suggestions: androidx.compose.runtime.MutableState<List<SharedPlannerApi.Suggestion>?>): List<SharedPlannerApi.Suggestion>? = suggestions.value

/**
 * Replaces the suggestion list wholesale, null included.
 */
private fun sharedPlannerPanelLambda121(suggestions: androidx.compose.runtime.MutableState<List<SharedPlannerApi.Suggestion>?>, it: List<SharedPlannerApi.Suggestion>?) {
    suggestions.value = it
}

/**
 * Unlike the list states, the error text is a non-null String, so readers never need a null check.
 */
private fun sharedPlannerPanelLambda123(panelError: androidx.compose.runtime.MutableState<String>): String = panelError.value

/**
 * Overwrites the panel error text with the given string.
 */
private fun sharedPlannerPanelLambda124(panelError: androidx.compose.runtime.MutableState<String>, it: String) {
    panelError.value = it
}

/**
 * This is internal rather than private, so other files in the module can also read the
 * delegateVisible flag.
 */
internal fun sharedPlannerPanelLambda126(delegateVisible: androidx.compose.runtime.MutableState<Boolean>): Boolean = delegateVisible.value

/**
 * Sets delegateVisible; it is a separate flag from delegationVisible below, and the two are never
 * tied together here.
 */
private fun sharedPlannerPanelLambda127(delegateVisible: androidx.compose.runtime.MutableState<Boolean>, it: Boolean) {
    delegateVisible.value = it
}

/**
 * Reads delegationVisible, which is independent of delegateVisible.
 */
private fun sharedPlannerPanelLambda129(delegationVisible: androidx.compose.runtime.MutableState<Boolean>): Boolean = delegationVisible.value

/**
 * Sets delegationVisible alone.
 */
private fun sharedPlannerPanelLambda130(delegationVisible: androidx.compose.runtime.MutableState<Boolean>, it: Boolean) {
    delegationVisible.value = it
}

/**
 * Returns the trip held in editingTrip; the callbacks below set it to null after a cancel, save or
 * delete, and to a trip when one is opened.
 */
private fun sharedPlannerPanelLambda132(editingTrip: androidx.compose.runtime.MutableState<SharedPlannerApi.Trip?>): SharedPlannerApi.Trip? = editingTrip.value

/**
 * All writes to editingTrip in this file go through this setter.
 */
private fun sharedPlannerPanelLambda133(editingTrip: androidx.compose.runtime.MutableState<SharedPlannerApi.Trip?>, it: SharedPlannerApi.Trip?) {
    editingTrip.value = it
}

/**
 * Reads editingItem, which also holds a Trip; it is reset separately from editingTrip.
 */
private fun sharedPlannerPanelLambda135(editingItem: androidx.compose.runtime.MutableState<SharedPlannerApi.Trip?>): SharedPlannerApi.Trip? = editingItem.value

/**
 * This setter is internal, so other files can also clear or set editingItem; here it is used for
 * cancel and delete.
 */
internal fun sharedPlannerPanelLambda136(editingItem: androidx.compose.runtime.MutableState<SharedPlannerApi.Trip?>, it: SharedPlannerApi.Trip?) {
    editingItem.value = it
}

/**
 * Opens a blank trip draft. The Trip is built from positional arguments: a fresh random UUID
 * string, an empty string, and the same date text twice.
 */
private fun sharedPlannerPanelLambda144Lambda143Lambda142(date: LocalDate, editingTrip: androidx.compose.runtime.MutableState<SharedPlannerApi.Trip?>) {
    // LocalDate.toString gives ISO yyyy-MM-dd text; it is computed once so both date arguments are
    // identical.
    val today = date.toString()
    sharedPlannerPanelLambda133(
        editingTrip,
        SharedPlannerApi.Trip(
            UUID.randomUUID().toString(),
            "",
            today,
            today
        )
    )
}

/**
 * Forwards source, id and on from the entry to onOpen in exactly that order; onOpen's three String
 * parameters must match it.
 */
private fun sharedPlannerPanelLambda153Lambda148Lambda147(onOpen: (String, String, String) -> Unit, entry: SharedPlannerApi.Entry) {
    onOpen(entry.source, entry.id, entry.on)
}

/**
 * Builds a reaction command from the entry's source and id plus emoji and add, passed through
 * unchanged, and forwards it with all panel state to the send helper.
 */
private fun sharedPlannerPanelLambda153Lambda150Lambda149(entry: SharedPlannerApi.Entry, scope: CoroutineScope, busy: MutableState<Boolean>, context: Context, space: SharedCalendarApi.Space, loading: MutableState<Boolean>, spaceId: String, memberId: String, day: LocalDate, onChanged: () -> Unit, summary: MutableState<SharedPlannerApi.Summary?>, rows: MutableState<List<SharedPlannerApi.Entry>?>, activities: MutableState<List<SharedPlannerApi.Activity>?>, trips: MutableState<List<SharedPlannerApi.Trip>?>, suggestions: MutableState<List<SharedPlannerApi.Suggestion>?>, panelError: MutableState<String>, userName: String, editingItem: MutableState<SharedPlannerApi.Trip?>, emoji: String, add: Boolean) {
    sharedPlannerPanelSend141(
        scope,
        busy,
        context,
        space,
        loading,
        spaceId,
        memberId,
        day,
        onChanged,
        summary,
        rows,
        activities,
        trips,
        suggestions,
        panelError,
        userName,
        editingItem,
        SharedPlannerApi.reaction(
            entry.source,
            entry.id,
            emoji,
            add
        )
    )
}

/**
 * Builds an answer command from only the entry's id and the chosen value (no source, unlike
 * reactions) and sends it with no completion lambda.
 */
private fun sharedPlannerPanelLambda153Lambda152Lambda151(entry: SharedPlannerApi.Entry, scope: CoroutineScope, busy: MutableState<Boolean>, context: Context, space: SharedCalendarApi.Space, loading: MutableState<Boolean>, spaceId: String, memberId: String, day: LocalDate, onChanged: () -> Unit, summary: MutableState<SharedPlannerApi.Summary?>, rows: MutableState<List<SharedPlannerApi.Entry>?>, activities: MutableState<List<SharedPlannerApi.Activity>?>, trips: MutableState<List<SharedPlannerApi.Trip>?>, suggestions: MutableState<List<SharedPlannerApi.Suggestion>?>, panelError: MutableState<String>, userName: String, editingItem: MutableState<SharedPlannerApi.Trip?>, value: String) {
    sharedPlannerPanelSend141(
        scope, busy, context, space, loading, spaceId,
        memberId, day, onChanged, summary, rows,
        activities, trips, suggestions, panelError, userName,
        editingItem,
        SharedPlannerApi.answer(entry.id, value)
    )
}

/**
 * Does the same as the entry-open callback, but reads source, id and on from the activity's nested
 * entry.
 */
private fun sharedPlannerPanelLambda158Lambda155Lambda154(onOpen: (String, String, String) -> Unit, activity: SharedPlannerApi.Activity) {
    onOpen(activity.entry.source, activity.entry.id, activity.entry.on)
}

/**
 * Reacts to an activity by targeting its nested entry, so a reaction here and one on the same
 * entry in the entry list produce the same command.
 */
private fun sharedPlannerPanelLambda158Lambda157Lambda156(activity: SharedPlannerApi.Activity, scope: CoroutineScope, busy: MutableState<Boolean>, context: Context, space: SharedCalendarApi.Space, loading: MutableState<Boolean>, spaceId: String, memberId: String, day: LocalDate, onChanged: () -> Unit, summary: MutableState<SharedPlannerApi.Summary?>, rows: MutableState<List<SharedPlannerApi.Entry>?>, activities: MutableState<List<SharedPlannerApi.Activity>?>, trips: MutableState<List<SharedPlannerApi.Trip>?>, suggestions: MutableState<List<SharedPlannerApi.Suggestion>?>, panelError: MutableState<String>, userName: String, editingItem: MutableState<SharedPlannerApi.Trip?>, emoji: String, add: Boolean) {
    sharedPlannerPanelSend141(
        scope, busy, context, space, loading, spaceId,
        memberId, day, onChanged, summary, rows,
        activities, trips, suggestions, panelError, userName,
        editingItem,
        SharedPlannerApi.reaction(
            activity.entry.source,
            activity.entry.id,
            emoji,
            add
        )
    )
}

/**
 * Returns as soon as the coroutine is launched; sharedPlannerPanelStep1 runs later on scope. Its
 * argument order differs from the send helper (spaceId first, busy and editingItem last), so
 * callers must follow this signature.
 */
private fun sharedPlannerPanelLambda161Lambda160(scope: CoroutineScope, spaceId: String, context: Context, space: SharedCalendarApi.Space, memberId: String, day: LocalDate, onChanged: () -> Unit, loading: MutableState<Boolean>, summary: MutableState<SharedPlannerApi.Summary?>, rows: MutableState<List<SharedPlannerApi.Entry>?>, activities: MutableState<List<SharedPlannerApi.Activity>?>, trips: MutableState<List<SharedPlannerApi.Trip>?>, suggestions: MutableState<List<SharedPlannerApi.Suggestion>?>, panelError: MutableState<String>, userName: String, busy: MutableState<Boolean>, editingItem: MutableState<SharedPlannerApi.Trip?>) {
    scope.launch { sharedPlannerPanelStep1(spaceId, context, space, memberId, day, onChanged, loading, summary, rows, activities, trips, suggestions, panelError, userName, busy, editingItem) }
}

/**
 * Cancelling the trip editor only clears editingTrip; editingItem is left as it was.
 */
private fun sharedPlannerPanelLambda170Lambda163Lambda162(editingTrip: androidx.compose.runtime.MutableState<SharedPlannerApi.Trip?>) {
    sharedPlannerPanelLambda133(editingTrip, null)
}

/**
 * Sends the command the trip builds for itself and passes a lambda that clears editingTrip;
 * editingItem is not cleared here, unlike on delete.
 */
private fun sharedPlannerPanelLambda170Lambda166Lambda165(editingTrip: MutableState<SharedPlannerApi.Trip?>, scope: CoroutineScope, busy: MutableState<Boolean>, context: Context, space: SharedCalendarApi.Space, loading: MutableState<Boolean>, spaceId: String, memberId: String, day: LocalDate, onChanged: () -> Unit, summary: MutableState<SharedPlannerApi.Summary?>, rows: MutableState<List<SharedPlannerApi.Entry>?>, activities: MutableState<List<SharedPlannerApi.Activity>?>, trips: MutableState<List<SharedPlannerApi.Trip>?>, suggestions: MutableState<List<SharedPlannerApi.Suggestion>?>, panelError: MutableState<String>, userName: String, editingItem: MutableState<SharedPlannerApi.Trip?>, item: SharedPlannerApi.Trip) {
    sharedPlannerPanelSend141(
        scope, busy, context, space, loading, spaceId,
        memberId, day, onChanged, summary, rows,
        activities, trips, suggestions, panelError, userName,
        editingItem,
        item.command(),
        { sharedPlannerPanelLambda170Lambda166Lambda165Lambda164(editingTrip) }
    )
}

/**
 * Clears editingTrip; it is the completion lambda handed over by the save callback.
 */
private fun sharedPlannerPanelLambda170Lambda166Lambda165Lambda164(editingTrip: androidx.compose.runtime.MutableState<SharedPlannerApi.Trip?>) {
    sharedPlannerPanelLambda133(editingTrip, null)
}

/**
 * Builds the delete command inline with action trip.delete, the trip's id and the version held
 * locally, and passes a lambda that clears both editing states.
 */
private fun sharedPlannerPanelLambda170Lambda169Lambda168(item: SharedPlannerApi.Trip, editingTrip: MutableState<SharedPlannerApi.Trip?>, editingItem: MutableState<SharedPlannerApi.Trip?>, scope: CoroutineScope, busy: MutableState<Boolean>, context: Context, space: SharedCalendarApi.Space, loading: MutableState<Boolean>, spaceId: String, memberId: String, day: LocalDate, onChanged: () -> Unit, summary: MutableState<SharedPlannerApi.Summary?>, rows: MutableState<List<SharedPlannerApi.Entry>?>, activities: MutableState<List<SharedPlannerApi.Activity>?>, trips: MutableState<List<SharedPlannerApi.Trip>?>, suggestions: MutableState<List<SharedPlannerApi.Suggestion>?>, panelError: MutableState<String>, userName: String) {
    sharedPlannerPanelSend141(
        scope,
        busy,
        context,
        space,
        loading,
        spaceId,
        memberId,
        day,
        onChanged,
        summary,
        rows,
        activities,
        trips,
        suggestions,
        panelError,
        userName,
        editingItem,
        JSONObject().put("action", "trip.delete").put("id", item.id).put("version", item.version),
        { sharedPlannerPanelLambda170Lambda169Lambda168Lambda167(editingTrip, editingItem) }
    )
}

/**
 * Clears editingTrip first, then editingItem, so after a delete no trip remains open in either
 * slot.
 */
private fun sharedPlannerPanelLambda170Lambda169Lambda168Lambda167(editingTrip: androidx.compose.runtime.MutableState<SharedPlannerApi.Trip?>, editingItem: androidx.compose.runtime.MutableState<SharedPlannerApi.Trip?>) {
    sharedPlannerPanelLambda133(editingTrip, null)
    sharedPlannerPanelLambda136(editingItem, null)
}

/**
 * Closes only editingItem, leaving any editingTrip untouched.
 */
private fun sharedPlannerPanelLambda177Lambda172Lambda171(editingItem: androidx.compose.runtime.MutableState<SharedPlannerApi.Trip?>) {
    sharedPlannerPanelLambda136(editingItem, null)
}

/**
 * Opens an existing trip for editing by placing that same trip object into editingTrip.
 */
private fun sharedPlannerPanelLambda177Lambda174Lambda173(trip: SharedPlannerApi.Trip, editingTrip: androidx.compose.runtime.MutableState<SharedPlannerApi.Trip?>) {
    sharedPlannerPanelLambda133(editingTrip, trip)
}

/**
 * Sends the already-built saved JSON as it is, with no completion lambda, so neither editing state
 * is reset by this callback.
 */
private fun sharedPlannerPanelLambda177Lambda176Lambda175(scope: CoroutineScope, busy: MutableState<Boolean>, context: Context, space: SharedCalendarApi.Space, loading: MutableState<Boolean>, spaceId: String, memberId: String, day: LocalDate, onChanged: () -> Unit, summary: MutableState<SharedPlannerApi.Summary?>, rows: MutableState<List<SharedPlannerApi.Entry>?>, activities: MutableState<List<SharedPlannerApi.Activity>?>, trips: MutableState<List<SharedPlannerApi.Trip>?>, suggestions: MutableState<List<SharedPlannerApi.Suggestion>?>, panelError: MutableState<String>, userName: String, editingItem: MutableState<SharedPlannerApi.Trip?>, saved: JSONObject) {
    sharedPlannerPanelSend141(
        scope, busy, context, space, loading, spaceId,
        memberId, day, onChanged, summary, rows,
        activities, trips, suggestions, panelError, userName,
        editingItem,
        saved
    )
}
