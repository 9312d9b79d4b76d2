/*
 * Which screen the GPS tab shows: its own root, or one of the full-screen GPS sub-screens (travel
 * navigation among them).
 */
package app.renvatia

enum class Screen { Main, RideMode, Workout, WorkoutSummary, Travel }
