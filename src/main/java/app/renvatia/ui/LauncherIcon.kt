/*
 * The launcher icons the app can show; each is an activity alias of the package that
 * LauncherIcons enables while the others stay disabled.
 */
package app.renvatia.ui

enum class LauncherIcon(val alias: String) {
    White("LauncherWhite"),
    Black("LauncherBlack"),
}
