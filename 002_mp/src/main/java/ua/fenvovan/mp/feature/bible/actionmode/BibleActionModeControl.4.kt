package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_copy_selection_reference_cd
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_erase_hint
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_remark_hint

/**
 * The default no-op lambdas are wrapped in remember, so the same instance is reused across
 * recompositions instead of a new lambda each time.
 */
@Composable
private fun ActionModeCenterContent(
    modifier: Modifier = Modifier,
    actionModeState: BibleActionModeState,
    actionButtons: List<WindowControlButtonDescriptor>,
    actionButtonsExpanded: Boolean,
    onActionButtonsExpandedChange: (Boolean) -> Unit,
    onActionButtonsConfigure: () -> Unit,
    onActionButtonClick: (String) -> Unit,
    onActionButtonLongClick: (String) -> Unit = remember { {} },
    onInlineActionButtonIdsChanged: (List<String>) -> Unit,
    onSelectionSummaryClick: () -> Unit = remember { {} },
) {
    // The when is exhaustive over BibleActionModeSubmode, so adding a submode requires a branch
    // here.
    when (actionModeState.submode) {
        BibleActionModeSubmode.SELECT -> {
            Row(
                modifier = modifier.fillMaxHeight(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val selectionSummary = actionModeState.selectionSummary
                val copyReferenceLabel =
                    stringResource(Res.string.bible_action_mode_copy_selection_reference_cd)
                // The summary block is capped at SelectedVersesInfoMaxWidth, so a long summary
                // cannot push the button area off the row.
                Row(
                    modifier = Modifier.widthIn(max = SelectedVersesInfoMaxWidth).fillMaxHeight(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An empty summary falls back to the copy-reference label for the tooltip
                    WindowControlTooltipBox(
                        text = selectionSummary.ifBlank { copyReferenceLabel },
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    ) {
                        // A blank summary still renders this Text, so the click target exists but
                        // has no visible content.
                        Text(
                            text = selectionSummary,
                            modifier = Modifier.clickable(onClick = onSelectionSummaryClick),
                        )
                    }
                    // The count badge appears only for a positive count; zero selected items shows
                    // no number at all.
                    if (actionModeState.selectedItemCount > 0) {
                        Text(
                            text = actionModeState.selectedItemCount.toString(),
                            modifier = Modifier.padding(start = 4.dp),
                            color = windowControlStyleColors().primaryActionForeground,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // weight(1f) gives the button area whatever row width the capped summary block
                // leaves.
                BibleActionModeControlButtonInlineArea(
                    modifier = Modifier.weight(1f),
                    actionButtons = actionButtons,
                    actionButtonsExpanded = actionButtonsExpanded,
                    onActionButtonsExpandedChange = onActionButtonsExpandedChange,
                    onActionButtonsConfigure = onActionButtonsConfigure,
                    onActionButtonClick = onActionButtonClick,
                    onActionButtonLongClick = onActionButtonLongClick,
                    onInlineActionButtonIdsChanged = onInlineActionButtonIdsChanged,
                )
            }
        }

        // Unlike ERASE and REMARK, this submode still composes the button area but passes visible
        // = false, so the area stays in the composition without being shown.
        BibleActionModeSubmode.HIGHLIGHT -> {
            BibleActionModeControlButtonInlineArea(
                modifier = modifier.fillMaxHeight(),
                actionButtons = actionButtons,
                actionButtonsExpanded = actionButtonsExpanded,
                onActionButtonsExpandedChange = onActionButtonsExpandedChange,
                onActionButtonsConfigure = onActionButtonsConfigure,
                onActionButtonClick = onActionButtonClick,
                onActionButtonLongClick = onActionButtonLongClick,
                onInlineActionButtonIdsChanged = onInlineActionButtonIdsChanged,
                visible = false,
            )
        }

        // Same as HIGHLIGHT: the button area is composed with visible = false rather than left
        // out.
        BibleActionModeSubmode.UNDERLINE -> {
            BibleActionModeControlButtonInlineArea(
                modifier = modifier.fillMaxHeight(),
                actionButtons = actionButtons,
                actionButtonsExpanded = actionButtonsExpanded,
                onActionButtonsExpandedChange = onActionButtonsExpandedChange,
                onActionButtonsConfigure = onActionButtonsConfigure,
                onActionButtonClick = onActionButtonClick,
                onActionButtonLongClick = onActionButtonLongClick,
                onInlineActionButtonIdsChanged = onInlineActionButtonIdsChanged,
                visible = false,
            )
        }

        BibleActionModeSubmode.ERASE -> {
            // ERASE and REMARK show only a hint string; no action buttons are offered in these
            // submodes.
            ActionModeHintText(
                modifier = modifier,
                text = stringResource(Res.string.bible_action_mode_erase_hint),
            )
        }

        BibleActionModeSubmode.REMARK -> {
            ActionModeHintText(
                modifier = modifier,
                text = stringResource(Res.string.bible_action_mode_remark_hint),
            )
        }

        // TTS renders nothing in the center slot, and none of the callbacks are wired.
        BibleActionModeSubmode.TTS -> Unit
    }
}
