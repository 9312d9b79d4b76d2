package app.renvatia.ui

// Rethrows the given throwable unchanged, without wrapping it.
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException = throw thrown as T
