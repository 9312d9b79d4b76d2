/*
 * Holds the wrapper an application installs around every activity's content (the tablet app
 * installs its detached workspace here). Activities draw their content through [Render], which
 * uses the installed wrapper, or draws the content as it is when none was installed.
 */
package app.renvatia.ui

import androidx.compose.runtime.Composable

object WorkspaceActivityContent {
    private var wrapper: (@Composable (@Composable () -> Unit) -> Unit)? = null

    /** Installs [wrapper]; called once from Application.onCreate, before any activity starts. */
    fun install(wrapper: @Composable (@Composable () -> Unit) -> Unit) {
        this.wrapper = wrapper
    }

    /** Draws [content] inside the installed wrapper. */
    @Composable
    fun Render(content: @Composable () -> Unit) {
        val w = wrapper
        if (w != null) w(content) else content()
    }
}
