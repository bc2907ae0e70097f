/*
 * Builds the word-lookup action controls: a short strip label for the current BibleWordAction and
 * a dropdown menu for picking another. Each action maps to two string resources, a compact face
 * label for the strip and a fuller label for the menu rows. The menu lists every enum entry in
 * declaration order under a disabled title row and marks the entry equal to selectedAction. On a
 * click it reports the choice and then asks to close. The caller owns both expanded and the
 * selected action; nothing here keeps state.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBoxMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.word_action_face_all_dictionaries_and_lexicons
import ua.fenvovan.mp.shared.generated.resources.word_action_face_dictionaries
import ua.fenvovan.mp.shared.generated.resources.word_action_face_dictionaries_then_lexicons
import ua.fenvovan.mp.shared.generated.resources.word_action_face_lexicons
import ua.fenvovan.mp.shared.generated.resources.word_action_face_lexicons_then_dictionaries
import ua.fenvovan.mp.shared.generated.resources.word_action_face_no_lookup
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_dictionaries
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_dictionaries_and_strong_lexicons
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_dictionaries_then_strong_lexicons
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_nowhere
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_strong_lexicons
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_strong_lexicons_then_dictionaries
import ua.fenvovan.mp.shared.generated.resources.word_lookup_action_menu_title
import ua.fenvovan.mp.shared.generated.resources.word_lookup_action_prefix

@Composable
fun bibleWordActionStripLabel(action: BibleWordAction): String {
    return stringResource(Res.string.word_lookup_action_prefix) + stringResource(action.faceLabelRes())
}

@Composable
fun BibleWordLookupActionMenu(
    expanded: Boolean,
    selectedAction: BibleWordAction,
    onActionSelected: (BibleWordAction) -> Unit,
    onDismiss: () -> Unit,
    anchorPosition: InterfaceDropdownAnchorPosition = InterfaceDropdownAnchorPosition.BELOW,
) {
    // Read once and shared by the title text, the divider and every item row, so all of them draw
    // from the same color set.
    val colors = interfaceStyleColors()
    InterfaceDropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        anchorPosition = anchorPosition,
    ) {
        // Menu title row, not selectable
        InterfaceDropdownMenuItem(
            text = {
                Text(
                    text = stringResource(Res.string.word_lookup_action_menu_title),
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.ancillaryText,
                )
            },
            onClick = {},
            modifier = Modifier.padding(bottom = UiDimensions.spaceXs),
            enabled = false,
            leadingIcon = {},
        )
        HorizontalDivider(color = colors.separator)
        // Looping over entries makes a new enum value appear here with no edit to this function.
        // The click handler reports the choice before calling onDismiss, so the caller gets the
        // new action before the menu is asked to close, and menuExpanded passes the open state on
        // to each row.
        BibleWordAction.entries.forEach { action ->
            InterfaceComboBoxMenuItem(
                selected = action == selectedAction,
                onClick = {
                    onActionSelected(action)
                    onDismiss()
                },
                menuExpanded = expanded,
            ) {
                // Rows show the full label, while the strip uses the shorter face label for the
                // same action.
                Text(
                    text = stringResource(action.fullLabelRes()),
                    style = rememberInterfaceSearchTextStyle(),
                    fontWeight = FontWeight.Normal,
                    color = colors.foreground,
                )
            }
        }
    }
}

/**
 * Exhaustive when used as an expression: adding a BibleWordAction without a case here fails to
 * compile, which keeps strip labels complete.
 */
private fun BibleWordAction.faceLabelRes(): StringResource =
    when (this) {
        BibleWordAction.NO_ACTION -> Res.string.word_action_face_no_lookup
        BibleWordAction.STRONG_LEXICONS_THEN_DICTIONARIES ->
            Res.string.word_action_face_lexicons_then_dictionaries
        BibleWordAction.DICTIONARIES_THEN_STRONG_LEXICONS ->
            Res.string.word_action_face_dictionaries_then_lexicons
        BibleWordAction.STRONG_LEXICONS_ONLY -> Res.string.word_action_face_lexicons
        BibleWordAction.DICTIONARIES_ONLY -> Res.string.word_action_face_dictionaries
        BibleWordAction.ALL_DICTIONARIES_AND_STRONG_LEXICONS ->
            Res.string.word_action_face_all_dictionaries_and_lexicons
    }

/**
 * Same exhaustive mapping as faceLabelRes, giving the menu's longer look-up wording; each new
 * action needs a case in both functions.
 */
private fun BibleWordAction.fullLabelRes(): StringResource =
    when (this) {
        BibleWordAction.NO_ACTION -> Res.string.word_action_look_up_nowhere
        BibleWordAction.STRONG_LEXICONS_THEN_DICTIONARIES ->
            Res.string.word_action_look_up_strong_lexicons_then_dictionaries
        BibleWordAction.DICTIONARIES_THEN_STRONG_LEXICONS ->
            Res.string.word_action_look_up_dictionaries_then_strong_lexicons
        BibleWordAction.STRONG_LEXICONS_ONLY -> Res.string.word_action_look_up_strong_lexicons
        BibleWordAction.DICTIONARIES_ONLY -> Res.string.word_action_look_up_dictionaries
        BibleWordAction.ALL_DICTIONARIES_AND_STRONG_LEXICONS ->
            Res.string.word_action_look_up_dictionaries_and_strong_lexicons
    }
