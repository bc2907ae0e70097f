/*
 * Adapts the shared window control button components to the Bible action mode by supplying the
 * action-mode style colors and Bible-specific string resources. The inline area and overflow panel
 * pass their parameters through unchanged. The configuration dialog converts between the Bible
 * arrangement type and the shared arrangement type in both directions through
 * BibleActionModeButtonArrangements. Callers therefore keep working with
 * BibleWindowControlButtonArrangement and string button ids, and never handle the shared
 * arrangement type.
 */
package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.control.WindowControlButtonConfigurationResources
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.WindowControlButtonConfigurationDialog
import ua.fenvovan.mp.common.ui.control.WindowControlButtonInlineArea
import ua.fenvovan.mp.common.ui.control.WindowControlButtonOverflowPanel
import ua.fenvovan.mp.common.ui.style.actionModeControlStyleColors
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_buttons_show_more_cd
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_buttons_config_title
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_buttons_close_cd
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_buttons_reset
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_buttons_drag_cd

/**
 * Every argument is forwarded as given; only the show-more content description and the colors are
 * fixed here. Button callbacks receive the button's id string. onButtonLongClick defaults to a
 * no-op, so callers without long-press handling can omit it.
 */
@Composable
fun BibleActionModeControlButtonInlineArea(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onConfigure: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = {},
    onInlineButtonIdsChanged: (List<String>) -> Unit,
    showOverflowToggle: Boolean = true,
) {
    WindowControlButtonInlineArea(
        modifier = modifier,
        buttons = buttons,
        showMoreContentDescription = Res.string.bible_action_mode_buttons_show_more_cd,
        expanded = expanded,
        onExpandedChange = onExpandedChange,
        onConfigure = onConfigure,
        onButtonClick = onButtonClick,
        onButtonLongClick = onButtonLongClick,
        onInlineButtonIdsChanged = onInlineButtonIdsChanged,
        showOverflowToggle = showOverflowToggle,
        colors = actionModeControlStyleColors(),
    )
}

/**
 * Uses the same action-mode colors as the inline area, so buttons look alike in both places.
 */
@Composable
fun BibleActionModeControlButtonOverflowPanel(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = {},
) {
    WindowControlButtonOverflowPanel(
        modifier = modifier,
        buttons = buttons,
        colors = actionModeControlStyleColors(),
        onButtonClick = onButtonClick,
        onButtonLongClick = onButtonLongClick,
    )
}

@Composable
fun BibleActionModeControlButtonConfigurationDialog(
    hostSize: IntSize,
    submode: BibleActionModeSubmode,
    arrangement: BibleWindowControlButtonArrangement,
    buttons: List<WindowControlButtonDescriptor>,
    onArrangementChanged: (BibleWindowControlButtonArrangement) -> Unit,
    onDismiss: () -> Unit,
) {
    // The defaults come from the submode, so each submode supplies its own default order and its
    // own default visible set.
    val defaultOrder = submode.defaultItemIds()
    val defaultVisibleIds = submode.defaultSelectedItemIds()
    // The dialog works on the shared arrangement type, so the Bible arrangement is converted here.
    // Each change is converted back in onArrangementChanged before it reaches the caller.
    val commonArrangement = BibleActionModeButtonArrangements.toWindowControlButtonArrangement(arrangement)

    WindowControlButtonConfigurationDialog(
        hostSize = hostSize,
        arrangement = commonArrangement,
        defaultItemIds = defaultOrder,
        defaultSelectedItemIds = defaultVisibleIds,
        buttons = buttons,
        resources = WindowControlButtonConfigurationResources(
            title = Res.string.bible_action_mode_buttons_config_title,
            closeContentDescription = Res.string.bible_action_mode_buttons_close_cd,
            resetLabel = Res.string.bible_action_mode_buttons_reset,
            dragContentDescription = Res.string.bible_action_mode_buttons_drag_cd,
        ),
        onArrangementChanged = { changedArrangement ->
            onArrangementChanged(
                BibleActionModeButtonArrangements.toBibleWindowControlButtonArrangement(changedArrangement),
            )
        },
        onDismiss = onDismiss,
    )
}
