/*
 * Tablet activity that fills in the device-specific parts of the shared RenvaTiaActivity shell: the
 * frame around each tab, the bottom chrome and the now-playing view. Each override hands its work
 * to a tablet composable. BottomChrome reads composition locals set higher in the tree to decide
 * which pieces to show.
 */
package app.renvatia.tablet

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import app.renvatia.RenvaTiaActivity
import app.renvatia.tablet.ui.shell.LocalTabletNavigation
import app.renvatia.tablet.ui.shell.TabletNavigation
import app.renvatia.tablet.ui.shell.TabletWorkspace
import app.renvatia.tablet.ui.workspaces.TabletNowPlayingDialog
import app.renvatia.ui.LocalWorkspacePresentation
import app.renvatia.ui.MiniPlayer
import app.renvatia.ui.shell.AppBottomBar
import app.renvatia.ui.shell.AppTab

/**
 * Android activity for the tablet app.
 */
class MainActivity : RenvaTiaActivity() {
  override val googleWebClientId: String
    get() = ""

  @Composable
  override fun Frame(
    tab: AppTab,
    chromeVisible: Boolean,
    onSelect: (AppTab) -> Unit,
    onSettings: () -> Unit,
    bottomBarVisible: Boolean,
    content: @Composable (PaddingValues) -> Unit
  ) {
    // Forwards every argument unchanged to TabletWorkspace.
    TabletWorkspace(tab, chromeVisible, onSelect, onSettings, bottomBarVisible, content = content)
  }

  // The mini player is hidden while the music pane is already shown; the bottom bar only
  // appears when the tablet navigation is set to Bottom.
  @Composable
  override fun BottomChrome(tab: AppTab, onOpenNowPlaying: () -> Unit, onSelect: (AppTab) -> Unit) {
    // With no presentation provided the value is null, which is not true, so the mini player also
    // shows in that case.
    if (LocalWorkspacePresentation.current?.musicPaneVisible != true) {
      MiniPlayer(onOpenNowPlaying = onOpenNowPlaying)
    }
    if (LocalTabletNavigation.current == TabletNavigation.Bottom) {
      AppBottomBar(tab, onSelect)
    }
  }

  @Composable
  override fun NowPlaying(onDismiss: () -> Unit) {
    TabletNowPlayingDialog(onDismiss)
  }
}
