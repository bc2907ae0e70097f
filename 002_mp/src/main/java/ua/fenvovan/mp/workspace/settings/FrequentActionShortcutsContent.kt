package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight

import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.shortcut.FrequentAction
import ua.fenvovan.mp.domain.shortcut.FrequentActionDefaults
import ua.fenvovan.mp.feature.shortcut.FrequentActionHardwareKeyBridge
import ua.fenvovan.mp.feature.shortcut.titleResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.action_reset
import ua.fenvovan.mp.shared.generated.resources.action_reset_shortcuts
import ua.fenvovan.mp.shared.generated.resources.action_save
import ua.fenvovan.mp.shared.generated.resources.cd_add_shortcut
import ua.fenvovan.mp.shared.generated.resources.cd_remove_shortcut
import ua.fenvovan.mp.shared.generated.resources.label_shortcut_entry_explanation
import ua.fenvovan.mp.shared.generated.resources.message_reset_shortcuts_confirmation
import ua.fenvovan.mp.shared.generated.resources.title_frequent_action_shortcuts

/**
 * Frequent-action shortcuts block. Per action, shows its label, an "add" button, and (when
 * configured) the stored chords each with a remove button.
 *
 * Adding a shortcut opens a capture dialog: press the desired key combination, then save.
 *
 * A "Reset shortcuts" button at the top sends [WorkspaceSettingsUiEvent.FrequentActionShortcutsReset]
 * after a confirmation dialog.
 *
 * [context] carries the global-search state. While [SettingsEntryContext.highlightQuery] is not
 * blank, the section title [title_frequent_action_shortcuts] is rendered with the matches highlighted.
 */
@Composable
internal fun SettingsFrequentActionShortcutsContent(
    actionShortcuts: Map<FrequentAction, List<String>>,
    context: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Both flags are held only by this composition. The caller's map is changed only through
    // `onEvent`.
    var capturingFor by remember { mutableStateOf<FrequentAction?>(null) }
    var showResetConfirm by remember { mutableStateOf(false) }
    val colors = interfaceStyleColors()
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = dialogHorizontalPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceLg),
    ) {
        // Block-level title: rendered only while a global-search query is active, with the
        // matching text highlighted.
        if (context.highlightQuery.isNotBlank()) {
            Text(
                text = context.highlightedLabel(stringResource(Res.string.title_frequent_action_shortcuts)),
                color = colors.foreground,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Global reset button aligned to the trailing edge above the action rows.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.End,
        ) {
            PrimaryActionButton(
                onClick = { showResetConfirm = true },
            ) {
                Text(stringResource(Res.string.action_reset_shortcuts))
            }
        }
        // Rows follow the display order rather than the map's order. An action with no entry still
        // gets a row, with no chords under it.
        frequentActionsForDisplay().forEach { action ->
            FrequentActionShortcutRow(
                action = action,
                chords = actionShortcuts[action].orEmpty(),
                onAdd = { capturingFor = action },
                onRemove = { chord ->
                    onEvent(WorkspaceSettingsUiEvent.FrequentActionShortcutRemoved(action, chord))
                },
            )
        }
    }
    // The dialog exists only while an action is selected. The lambda keeps the action it was
    // opened for, and clearing the selection after sending the event closes the dialog.
    capturingFor?.let { action ->
        ShortcutCaptureDialog(
            onDismiss = { capturingFor = null },
            onCaptured = { chord ->
                onEvent(WorkspaceSettingsUiEvent.FrequentActionShortcutAdded(action, chord))
                capturingFor = null
            },
        )
    }
    // The reset event goes out only from the confirm button, and the dialog is hidden first.
    // Dismissing or cancelling sends nothing.
    if (showResetConfirm) {
        AppAlertDialog(
            onDismissRequest = { showResetConfirm = false },
            confirmButton = {
                PrimaryActionButton(
                    onClick = {
                        showResetConfirm = false
                        onEvent(WorkspaceSettingsUiEvent.FrequentActionShortcutsReset)
                    },
                ) {
                    Text(stringResource(Res.string.action_reset))
                }
            },
            dismissButton = {
                SecondaryActionButton(
                    onClick = { showResetConfirm = false },
                ) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
            text = { Text(stringResource(Res.string.message_reset_shortcuts_confirmation)) },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FrequentActionShortcutRow(
    action: FrequentAction,
    chords: List<String>,
    onAdd: () -> Unit,
    onRemove: (String) -> Unit,
) {
    val colors = interfaceStyleColors()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(action.titleResource()),
                color = colors.foreground,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
            )
            // Larger gap between the action name and its "add" button.
            Spacer(Modifier.width(UiDimensions.spaceLg))
            SquareIconButton(
                imageVector = FenvoVanIcons.add,
                contentDescription = stringResource(Res.string.cd_add_shortcut),
                onClick = onAdd,
                tint = colors.foreground,
            )
        }
        // When there are no chords, the wrapping row is left out entirely, so no empty spacing
        // appears under the label.
        if (chords.isNotEmpty()) {
            // FlowRow wraps the chords onto further lines when they don't fit on one; they are
            // aligned to the trailing edge and indented under the action label.
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(start = UiDimensions.spaceXl),
                horizontalArrangement = Arrangement.spacedBy(
                    space = UiDimensions.space2xl,
                    alignment = Alignment.End,
                ),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                chords.forEach { chord ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = formatShortcutForDisplay(chord),
                            color = colors.foreground,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Removal sends the chord string itself, and the removal filter drops
                        // every equal entry for this action.
                        SquareIconButton(
                            imageVector = FenvoVanIcons.clearField,
                            contentDescription = stringResource(Res.string.cd_remove_shortcut),
                            onClick = { onRemove(chord) },
                            tint = colors.foreground,
                            iconSize = UiDimensions.fieldClearIconSize,
                        )
                    }
                }
            }
        }
    }
}

/** Pure domain: append [chord] to the configured list of [action], skipping duplicates. */
internal fun Map<FrequentAction, List<String>>.withShortcutAdded(
    action: FrequentAction,
    chord: String,
): Map<FrequentAction, List<String>> {
    // An empty chord is ignored and the same map is returned, so an empty string is never stored
    // as a shortcut.
    if (chord.isEmpty()) return this
    val current = this[action].orEmpty()
    // A chord already listed for this action is a no-op, so adding the same combination twice
    // keeps a single entry.
    if (chord in current) return this
    // The infix `to` binds looser than `+`, so this reads `action to (current + chord)` and
    // replaces the whole entry. For example, `[CTRL-W]` plus `CTRL-Q` gives `[CTRL-W, CTRL-Q]`,
    // with the new chord last.
    return this + (action to current + chord)
}

/** Pure domain: drop [chord] from the configured list of [action]. */
internal fun Map<FrequentAction, List<String>>.withShortcutRemoved(
    action: FrequentAction,
    chord: String,
): Map<FrequentAction, List<String>> {
    // Every entry equal to the chord is dropped. An action left with nothing keeps its key with an
    // empty list, and an action that had no key gains one. The rows read through `orEmpty()`, so
    // both cases render the same.
    val remaining = this[action].orEmpty().filterNot { it == chord }
    return this + (action to remaining)
}

/** The default shortcut map. */
internal fun defaultFrequentActionShortcuts(): Map<FrequentAction, List<String>> =
    FrequentActionDefaults.map

/**
 * Order in which the frequent-action shortcut rows are rendered: `CLOSE_WINDOW` first, followed
 * by the remaining actions in enum order.
 */
internal fun frequentActionsForDisplay(): List<FrequentAction> =
    listOf(
        FrequentAction.CLOSE_WINDOW,
    ) + FrequentAction.entries.filter { it != FrequentAction.CLOSE_WINDOW }

/**
 * Dialog that captures a key combination; an empty captured value renders as a placeholder
 * ellipsis, and saving is only possible once something was captured.
 */
@Composable
private fun ShortcutCaptureDialog(
    onDismiss: () -> Unit,
    onCaptured: (String) -> Unit,
) {
    // Without focus the column would not receive key events, so the request runs once when the
    // dialog enters composition.
    val focusRequester = remember { FocusRequester() }
    // This state lives inside the dialog, which leaves composition when it closes, so every new
    // capture starts empty.
    val capturedState = remember { mutableStateOf("") }
    var captured by capturedState
    val colors = interfaceStyleColors()
    // Focus this surface as soon as the dialog shows so key presses are routed to it.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // The window's chord handler is set aside while the dialog is open, so an assigned chord
    // (e.g. Ctrl+T) is captured here instead of running its action.
    DisposableEffect(Unit) {
        val workspaceChordHandler = FrequentActionHardwareKeyBridge.onChord
        FrequentActionHardwareKeyBridge.setOnChord(null)
        onDispose { FrequentActionHardwareKeyBridge.setOnChord(workspaceChordHandler) }
    }
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryActionButton(
                onClick = { if (captured.isNotEmpty()) onCaptured(captured) },
                enabled = captured.isNotEmpty(),
            ) {
                Text(stringResource(Res.string.action_save))
            }
        },
        dismissButton = {
            SecondaryActionButton(
                onClick = onDismiss,
            ) {
                Text(stringResource(Res.string.action_cancel))
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    .focusable()
                    .onPreviewKeyEvent(ShortcutCaptureKeyHandler(capturedState)),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceLg),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(Res.string.label_shortcut_entry_explanation),
                    color = colors.foreground,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The ellipsis stands in until a combination has been captured.
                val shown = if (captured.isEmpty()) "…" else formatShortcutForDisplay(captured)
                Text(
                    text = shown,
                    color = colors.foreground,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
    )
}

/**
 * Renders a stored shortcut chord in a human-readable form: each word inside a named key token is
 * lowercased with its first letter capitalised and underscores become spaces (so "ARROW_RIGHT"
 * becomes "Arrow Right"). Dashes between key tokens are kept as-is.
 */
internal fun formatShortcutForDisplay(chord: String): String {
    // An empty chord is returned as is. The capture dialog shows its own placeholder instead of
    // calling this.
    if (chord.isEmpty()) return chord
    // Dash-separated segments are formatted one by one and joined with dashes again, so empty
    // segments survive and the dash count does not change. For example, "CTRL-SHIFT-ARROW_RIGHT"
    // becomes "Ctrl-Shift-Arrow Right". Repeated underscores collapse to one space because empty
    // words are filtered out.
    return chord.split('-').joinToString("-") { part ->
        part.split('_').filter { it.isNotEmpty() }.joinToString(" ") { word ->
            val lower = word.lowercase()
            lower.replaceFirstChar { it.uppercaseChar() }
        }
    }
}
