/*
 * What kind of dated thing a reminder row stands for, which picks its mark: a task to do, or a
 * date to keep in mind.
 */
package app.renvatia.core.kernel

enum class ReminderMark { Task, Pill }
