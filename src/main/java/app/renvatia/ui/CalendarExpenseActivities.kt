/*
 * Builds per-day activity lists with expenses collapsed into one summary row per day, and reads
 * back how much each activity adds to spending.
 */
package app.renvatia.ui

import app.renvatia.net.CalendarApi

import org.json.JSONObject

/**
 * Calendar activities grouped by date: posted types are dropped (and the month's own expense
 * activities when [expenses] is given), and the expenses add one activity per day carrying the
 * day's total and line count.
 */
internal fun calendarDayActivities(
    monthData: CalendarApi.Month?,
    expenses: List<CalendarApi.Expense>?,
    expenseTitle: String,
): Map<String, List<CalendarApi.Activity>> {
    val base = (monthData?.activities ?: emptyList()).filter {
        // When an expense list is given, even an empty one, the month's own expense activities are
        // dropped, so the summary rows are the only expense entries.
        it.type !in POSTED && !(expenses != null && it.type == "expense")
    }
    // Two expenses of 12.5 and 7.5 on one day give a single row with total 20.0 and count 2.
    val rows = expenses?.groupBy { it.spentOn }?.map { (day, e) ->
        CalendarApi.Activity(
            "expense", "expense-$day", day, expenseTitle, null,
            JSONObject().put("total", e.sumOf { it.amount }).put("count", e.size),
        )
    } ?: emptyList()
    return (base + rows).groupBy { it.date }
}

/** The amount an activity adds to a day's spending total (expense rows and shared-money expenses). */
internal fun calendarSpending(activity: CalendarApi.Activity): Double = when {
    activity.type == "expense" -> activity.meta.optDouble("total", 0.0)
    // amountMinor is in hundredths, so 1250 gives 12.5, and a missing value gives 0.
    activity.type == "sharedmoney" && activity.meta.optString("kind") == "expense" ->
        activity.meta.optLong("amountMinor", 0) / 100.0
    else -> 0.0
}
