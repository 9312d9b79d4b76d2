/*
 * Wraps Compose state holders for the gym home screen in small read and write functions, then
 * builds helpers on them that clear a boolean, add one to an int counter, and find a routine in
 * the stored plan. openRoutineOrFallback reads the plan, clears the open flag, and then runs
 * exactly one of its two callbacks.
 */
package app.renvatia.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.renvatia.net.GymApi

// Small state accessors for the gym home screen, plus helpers that clear flags, bump a counter,
// and open a routine from the current plan or fall back when none is found.

private val EmptyAction: () -> Unit = {}

private fun readDay(state: MutableState<GymApi.Day?>): GymApi.Day? {
    return state.value as GymApi.Day?
}

private fun writeDay(state: MutableState<GymApi.Day?>, day: GymApi.Day?) {
    state.value = day
}

internal fun readPlan(state: MutableState<GymApi.Plan?>): GymApi.Plan? {
    return state.value as GymApi.Plan?
}

private fun writePlan(state: MutableState<GymApi.Plan?>, plan: GymApi.Plan?) {
    state.value = plan
}

private fun readWorkouts(state: MutableState<List<GymApi.Workout>?>): List<GymApi.Workout>? {
    return state.value as List<GymApi.Workout>?
}

private fun writeWorkouts(state: MutableState<List<GymApi.Workout>?>, list: List<GymApi.Workout>?) {
    state.value = list
}

private fun readPair(state: MutableState<Pair<*, *>?>): Pair<*, *>? {
    return state.value as Pair<*, *>?
}

private fun writePair(state: MutableState<Pair<*, *>?>, pair: Pair<*, *>?) {
    state.value = pair
}

private fun readTitle(state: MutableState<String?>): String? {
    return state.value as String?
}

private fun writeTitle(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value as Boolean
}

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOpenFlag(state: MutableState<Boolean>): Boolean {
    return state.value as Boolean
}

internal fun writeOpenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCounter(state: MutableIntState): Int {
    return state.intValue
}

private fun writeCounter(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun clearFlag(state: MutableState<Boolean>) {
    writeFlag(state, false)
}

private fun incrementCounter(state: MutableIntState) {
    // Reads and then writes, so the stored value becomes the current one plus one; 4 becomes 5,
    // and Int.MAX_VALUE wraps to Int.MIN_VALUE under Kotlin Int arithmetic.
    writeCounter(state, readCounter(state) + 1)
}

private fun clearOpenFlag(state: MutableState<Boolean>) {
    writeOpenFlag(state, false)
}

private fun openRoutineOrFallback(
    onRoutine: (GymApi.Routine) -> Unit,
    onMissing: () -> Unit,
    state: MutableState<Boolean>,
    state1: MutableState<GymApi.Plan?>,
    routineId: String?,
    value: Boolean
) {
    val plan = readPlan(state1)
    // The open flag is cleared whether or not a matching routine is found.
    clearOpenFlag(state)
    // A null plan, a null routines list or no match all give null and lead to onMissing. With
    // duplicate ids the first in list order wins, so routines a, b, a looked up by a return the
    // first a.
    val routine = plan?.routines?.firstOrNull { routine -> routine.id == routineId }
    if (routine != null) onRoutine(routine) else onMissing()
}
