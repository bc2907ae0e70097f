package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

// Private helper functions that hold the bodies of lambdas for the window frame, the dictionary
// window host, the follow-system-dark-mode menu and the navigation history menu.
@Composable
private fun windowFrameLambda5_1(
    content: @Composable () -> Unit,
) {
    content()
}

private fun Density.windowFrameLambda3_0(x: Int, y: Int): IntOffset = IntOffset(x, y)

private fun windowFrameLambda5_3_0(
    onResizeActivity: () -> Unit,
    onResize: (Offset, FreeformResizeAnchors) -> Unit,
    delta: Offset,
    anchors: FreeformResizeAnchors,
) {
    // Activity is reported before the resize is applied, and it is reported for every drag delta.
    onResizeActivity()
    onResize(delta, anchors)
}

private fun windowFrameLambda5_5_0(
    freeformWindowMove: FreeformWindowMoveCallbacks,
    delta: Offset,
) {
    // With no move handler set, the drag delta is dropped and the window stays where it is.
    freeformWindowMove.onMove?.invoke(delta)
}

private fun workspaceDictionaryWindowHostLambda0_0(it: Int?) = Unit

private fun workspaceDictionaryWindowHostLambda1_0(it: Int) = Unit

private fun workspaceDictionaryWindowHostLambda2_0(it: String) = Unit

private fun workspaceDictionaryWindowHostLambda3_0(it: String) = Unit

private fun workspaceDictionaryWindowHostLambda4_0(
    text: String,
    start: Rect?,
) = Unit

private fun workspaceDictionaryWindowHostLambda10_0(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    cellPlacement: ControlPanelPlacement,
) {
    // Only the control panel placement changes; every other profile and workspace setting is
    // copied through unchanged in the new prefs.
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            profilePrefs = profilePrefs.copy(
                workspace = profilePrefs.workspace.copy(
                    controlPanel = profilePrefs.workspace.controlPanel.copy(
                        placement = cellPlacement,
                    ),
                ),
            ),
        ),
    )
}

private fun workspaceDictionaryWindowHostLambda11_0(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    reference: BibleReference,
) {
    onEvent(
        WorkspaceUiEvent.FootnoteBibleHyperlinkActivated(
            windowId = window.id,
            reference = reference,
        ),
    )
}

private fun workspaceDictionaryWindowHostLambda12_0(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    topic: String,
    pushHistory: Boolean,
) {
    onEvent(
        WorkspaceUiEvent.DictionaryOpenTopic(
            windowId = window.id,
            topicId = topic,
            pushHistory = pushHistory,
        ),
    )
}

private fun workspaceDictionaryWindowHostLambda13_0(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    topic: String,
    activation: ModuleHtmlWordActivation?,
) {
    // The activation goes through as the link rectangle and may be null when no word geometry is
    // known.
    onEvent(
        WorkspaceUiEvent.OpenDictionaryTopic(
            topicId = topic,
            targetWindowId = window.id,
            linkRect = activation,
        ),
    )
}

private fun workspaceDictionaryWindowHostLambda14_0(
    onEvent: (WorkspaceUiEvent) -> Unit,
    moduleAbbreviation: String,
    reference: BibleReference,
) {
    onEvent(
        WorkspaceUiEvent.CommentaryOpenArticle(
            moduleAbbreviation = moduleAbbreviation,
            reference = reference,
        ),
    )
}

private fun workspaceDictionaryWindowHostLambda17_0(
    isLexicon: Boolean,
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    id: String,
) {
    // The same id is sent as the module abbreviation; only the event type differs between lexicon
    // and dictionary windows.
    if (isLexicon) {
        onEvent(
            WorkspaceUiEvent.LexiconModuleSelected(
                windowId = window.id,
                moduleAbbreviation = id,
            ),
        )
    } else {
        onEvent(
            WorkspaceUiEvent.DictionaryModuleSelected(
                windowId = window.id,
                moduleAbbreviation = id,
            ),
        )
    }
}

private fun workspaceDictionaryWindowHostLambda20_0(
    onEvent: (WorkspaceUiEvent) -> Unit,
    id: String,
) {
    onEvent(WorkspaceUiEvent.WindowClose(windowId = id))
}

private fun workspaceDictionaryWindowHostLambda21_0(
    onEvent: (WorkspaceUiEvent) -> Unit,
    id: String,
) {
    onEvent(WorkspaceUiEvent.WindowMaximize(windowId = id))
}

private fun workspaceDictionaryWindowHostLambda22_0(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    query: String,
) {
    // Focus goes to the window before the overlay is pushed, so the search overlay opens over the
    // window it targets; both events carry the same window id.
    onEvent(WorkspaceUiEvent.WindowFocus(windowId = window.id))
    onEvent(
        WorkspaceUiEvent.PushOverlay(
            WorkspaceOverlay.DictionarySearch(
                targetWindowId = window.id,
                initialQuery = query,
            ),
        ),
    )
}

private fun workspaceDictionaryWindowHostLambda25_0(
    onEvent: (WorkspaceUiEvent) -> Unit,
    content: WorkspaceWindowContent.Dictionary,
    window: WorkspaceWindow,
    activation: ModuleHtmlWordActivation,
) {
    // The word and its bounds come from the activation, while the module name comes from the
    // window content rather than the activation.
    onEvent(
        WorkspaceUiEvent.ModuleHtmlWordActivated(
            word = activation.word,
            left = activation.left,
            top = activation.top,
            width = activation.width,
            height = activation.height,
            moduleName = content.moduleAbbreviation,
            windowId = window.id,
        ),
    )
}

@Composable
private fun ColumnScope.followSystemDarkModeMenuLambda0_0(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Keyed on both values so the click always sends the inverse of the current state; keyed only
    // on the callback, it would keep sending the first value it saw.
    val onClick = remember(onCheckedChange, checked) {
        { onCheckedChange(!checked) }
    }
    InterfaceDropdownCheckableMenuItem(
        text = { Text(stringResource(Res.string.profile_app_theme_follow_system_dark_mode)) },
        checked = checked,
        onClick = onClick,
    )
}

@Composable
private fun followSystemDarkModeMenuLambda0(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    InterfaceDropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        alignRightEdgeWithAnchor = true,
        content = { followSystemDarkModeMenuLambda0_0(checked, onCheckedChange) },
    )
}

/**
 * Bounds are rounded to whole pixels for the popup position, e.g. left 10.5 and top 3.4 give (11,
 * 3), since ties round up.
 */
private fun Density.followSystemDarkModeMenuLambda1_0(bounds: Rect): IntOffset =
    IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt())

@Composable
private fun workspaceNavigationHistoryMenuLambda0_0(
    it: String,
) {
    // Long history entries are cut at the end of the second line with an ellipsis.
    Text(
        text = it,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
}
