/*
 * The outcome of a data call: its value, or the failure it met.
 */
package app.renvatia.data

sealed class Result<out T> {
    data class Success<T>(val value: T) : Result<T>()
    data class Failure(val error: Exception) : Result<Nothing>()
}
