package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsEndWidth
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.windowInsetsStartWidth
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.focus.nonFocusable
import ua.fenvovan.mp.common.ui.graphics.ensureReadableOn
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.workspace_bible_add_window
import ua.fenvovan.mp.shared.generated.resources.workspace_empty_no_windows
import ua.fenvovan.mp.workspace.model.WorkspaceWindow

@Composable
private fun EmptyWorkspace(modifier: Modifier = Modifier, onAddBibleWindow: () -> Unit) {
    val colors = interfaceStyleColors()

    Column(
        modifier = modifier.padding(WorkspaceDimensions.emptyWorkspacePadding),
        verticalArrangement = Arrangement.spacedBy(WorkspaceDimensions.emptyWorkspaceWindowSpacing),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(Res.string.workspace_empty_no_windows),
            color = colors.foreground,
            style = MaterialTheme.typography.titleMedium,
        )
        // This button is kept out of focus traversal. Its link colour is passed through
        // ensureReadableOn against the background.
        TextButton(
            onClick = onAddBibleWindow,
            modifier = Modifier.nonFocusable(),
            colors = ButtonDefaults.textButtonColors(
                contentColor = colors.hyperlink.ensureReadableOn(colors.background),
            ),
        ) {
            WorkspaceText(Res.string.workspace_bible_add_window)
        }
    }
}

/**
 * Declared on BoxScope so the overlays can align to the host box edges.
 */
@Composable
private fun BoxScope.WorkspaceSystemAreaChrome() {
    // Black overlays over the status bar area and the side display cutout areas.
    val overlayColor = Color.Black

    // The height follows the status-bar inset, so this overlay collapses to nothing when no status
    // bar is reported. The zIndex keeps it drawn above the workspace content.
    Box(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .fillMaxWidth()
            .windowInsetsTopHeight(WindowInsets.statusBars)
            .zIndex(UiDimensions.systemAreaOverlayZIndex)
            .background(overlayColor),
    )

    // Left overlay: its width is the start display-cutout inset, so it is zero when there is no
    // cutout on that side. The top status-bar and bottom navigation-bar padding keeps it from
    // overlapping the top overlay and the navigation bar.
    Box(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .fillMaxHeight()
            .windowInsetsPadding(
                WindowInsets.statusBars.only(WindowInsetsSides.Top)
                    .union(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)),
            )
            .windowInsetsStartWidth(WindowInsets.displayCutout)
            .zIndex(UiDimensions.systemAreaOverlayZIndex)
            .background(overlayColor),
    )

    // Right overlay: mirrors the left one using the end cutout inset, with the same vertical
    // padding.
    Box(
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .fillMaxHeight()
            .windowInsetsPadding(
                WindowInsets.statusBars.only(WindowInsetsSides.Top)
                    .union(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)),
            )
            .windowInsetsEndWidth(WindowInsets.displayCutout)
            .zIndex(UiDimensions.systemAreaOverlayZIndex)
            .background(overlayColor),
    )
}

@Composable
private fun workspaceHostWindowInsets(edgeToEdge: Boolean = false): WindowInsets =
    if (edgeToEdge) {
        // Edge-to-edge: only the IME insets apply, so the layout still sizes to the keyboard.
        WindowInsets.ime
    } else {
        // The union takes the larger inset on each side, so a raised keyboard replaces the bottom
        // bar inset instead of adding to it.
        WindowInsets.safeDrawing.union(WindowInsets.ime)
    }

/**
 * Host size: the content size grown by the IME insets on each side.
 */
fun workspaceLayoutHostSize(
    contentSize: IntSize,
    imeLeftPx: Int,
    imeTopPx: Int,
    imeRightPx: Int,
    imeBottomPx: Int,
): IntSize = IntSize(
    width = contentSize.width + imeLeftPx + imeRightPx,
    height = contentSize.height + imeTopPx + imeBottomPx,
)

/**
 * The anchor button and the owning window are stored together, so the menu state names both the
 * button it hangs from and the window it acts on.
 */
private fun openBibleTtsLongPressMenu(
    anchorButtonId: String,
    window: WorkspaceWindow,
    bibleTtsLongPressAnchorButtonId: MutableState<String?>,
    bibleTtsLongPressMenuWindowId: MutableState<String?>,
) {
    bibleTtsLongPressAnchorButtonId.value = anchorButtonId
    bibleTtsLongPressMenuWindowId.value = window.id
}
