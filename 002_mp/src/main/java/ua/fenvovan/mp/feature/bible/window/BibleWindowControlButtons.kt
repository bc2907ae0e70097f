/*
 * Adapts the shared window control button composables to the Bible window by supplying Bible
 * string resources and the window control style colors. The inline area and overflow panel forward
 * their callbacks unchanged. The configuration dialog translates both ways between the Bible
 * arrangement and the generic one: it builds default item lists from the main menu favorites,
 * converts the stored arrangement in, and converts each edit back out. For the word lookup action
 * button only, it adds a stepper for that button's maximum width, which edits the Bible
 * arrangement directly.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingStepperRow
import ua.fenvovan.mp.common.ui.control.WindowControlButtonArrangement
import ua.fenvovan.mp.common.ui.control.WindowControlButtonConfigurationDialog
import ua.fenvovan.mp.common.ui.control.WindowControlButtonConfigurationResources
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.WindowControlButtonInlineArea
import ua.fenvovan.mp.common.ui.control.WindowControlButtonOverflowPanel
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_close_cd
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_config_title
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_drag_cd
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_reset
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_show_more_cd
import ua.fenvovan.mp.shared.generated.resources.word_lookup_action_text_button_max_width

/**
 * The default fling handler flips the expanded state by calling onExpandedChange with the negation
 * of the expanded value captured at this composition.
 */
@Composable
fun BibleWindowControlButtonInlineArea(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onVerticalFling: (() -> Unit)? = { onExpandedChange(!expanded) },
    onConfigure: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = {},
    onInlineButtonIdsChanged: (List<String>) -> Unit,
    windowLayoutCoordinates: LayoutCoordinates? = null,
    onMenuAnchorCenterXChanged: (Int) -> Unit = {},
    onButtonBoundsInWindowChanged: (String, Rect) -> Unit = { _, _ -> }
) {
    // Adds the Bible show-more description and the window control colors; every other argument is
    // forwarded as is.
    WindowControlButtonInlineArea(
        modifier = modifier,
        buttons = buttons,
        showMoreContentDescription = Res.string.bible_window_control_buttons_show_more_cd,
        expanded = expanded,
        onExpandedChange = onExpandedChange,
        onVerticalFling = onVerticalFling,
        onConfigure = onConfigure,
        onButtonClick = onButtonClick,
        onButtonLongClick = onButtonLongClick,
        onInlineButtonIdsChanged = onInlineButtonIdsChanged,
        colors = windowControlStyleColors(),
        windowLayoutCoordinates = windowLayoutCoordinates,
        onMenuAnchorCenterXChanged = onMenuAnchorCenterXChanged,
        onButtonBoundsInWindowChanged = onButtonBoundsInWindowChanged
    )
}

@Composable
fun BibleWindowControlButtonOverflowPanel(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    onButtonClick: (String) -> Unit
) {
    // Forwards directly, adding only the window control style colors.
    WindowControlButtonOverflowPanel(
        modifier = modifier,
        buttons = buttons,
        onButtonClick = onButtonClick,
        colors = windowControlStyleColors()
    )
}

/**
 * A null mainMenuFavoriteButtonIds is treated as an empty list. Every change reaches
 * onArrangementChanged as a complete Bible arrangement, never as the generic settings type.
 */
@Composable
fun BibleWindowControlButtonConfigurationDialog(
    hostSize: IntSize,
    arrangement: BibleWindowControlButtonArrangement,
    buttons: List<WindowControlButtonDescriptor>,
    mainMenuFavoriteButtonIds: List<String>? = emptyList(),
    onArrangementChanged: (BibleWindowControlButtonArrangement) -> Unit,
    onDismiss: () -> Unit
) {
    // Both default lists are derived from the same favorites. The reset action below reuses them,
    // so a reset restores exactly the defaults the dialog was given.
    val defaultItemIds = BibleWindowControlButtonArrangements.defaultItemIds(mainMenuFavoriteButtonIds.orEmpty())
    val defaultSelectedItemIds = BibleWindowControlButtonArrangements.defaultSelectedItemIds(mainMenuFavoriteButtonIds.orEmpty())
    // The generic dialog only understands the generic arrangement, so the stored Bible arrangement
    // is converted before it is passed in.
    val normalizedArrangement = BibleWindowControlButtonArrangements.toWindowControlButtonArrangement(arrangement)
    // Generic edits are converted back together with the current arrangement before they are
    // reported. Reset starts from the DEFAULT arrangement, replaces its item lists with the
    // favorites-based defaults and keeps the current normalized word lookup width, so a reset does
    // not change that width.
    WindowControlButtonConfigurationDialog(
        hostSize = hostSize,
        arrangement = normalizedArrangement,
        defaultItemIds = defaultItemIds,
        defaultSelectedItemIds = defaultSelectedItemIds,
        buttons = buttons,
        resources = WindowControlButtonConfigurationResources(
            title = Res.string.bible_window_control_buttons_config_title,
            closeContentDescription = Res.string.bible_window_control_buttons_close_cd,
            resetLabel = Res.string.bible_window_control_buttons_reset,
            dragContentDescription = Res.string.bible_window_control_buttons_drag_cd
        ),
        onArrangementChanged = { settings ->
            onArrangementChanged(BibleWindowControlButtonArrangements.toBibleWindowControlButtonArrangement(settings, arrangement))
        },
        onDismiss = onDismiss,
        extraSettingsContent = { buttonId ->
            if (buttonId == "word_lookup_action") {
                // Width edits skip the generic conversion and copy the arrangement parameter
                // directly. The item lists therefore come from the arrangement as last passed to
                // this composable.
                WordLookupActionTextButtonMaxWidthStepper(
                    value = arrangement.normalizedWordLookupActionTextButtonMaxStandardWidths(),
                    onValueChange = { onArrangementChanged(arrangement.copy(wordLookupActionTextButtonMaxStandardWidths = it)) },
                    modifier = Modifier.padding(top = UiDimensions.spaceXs)
                )
            }
        },
        onResetToDefaults = {
            onArrangementChanged(
                BibleWindowControlButtonArrangement.DEFAULT.copy(
                    itemIds = defaultItemIds,
                    selectedItemIds = defaultSelectedItemIds,
                    wordLookupActionTextButtonMaxStandardWidths = arrangement.normalizedWordLookupActionTextButtonMaxStandardWidths()
                )
            )
        }
    )
}

/**
 * Shows and edits an integer between 1 and 9 inclusive, with a label that is cut to one line.
 */
@Composable
private fun WordLookupActionTextButtonMaxWidthStepper(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = interfaceStyleColors()
    val minimum = 1
    val maximum = 9
    // An out-of-range input is clamped before display. For example, a value of 12 shows as 9, and
    // a decrement then reports 8.
    val current = value.coerceIn(minimum, maximum)

    // The bounds are enforced twice: the buttons are disabled at each end, and each callback
    // clamps its result. A step from 9 or from 1 therefore can never leave the range.
    SettingStepperRow(
        valueText = current.toString(),
        onDecrement = { onValueChange((current - 1).coerceAtLeast(minimum)) },
        onIncrement = { onValueChange((current + 1).coerceAtMost(maximum)) },
        canDecrement = current > minimum,
        canIncrement = current < maximum,
        leadingContent = {
            Text(
                text = stringResource(Res.string.word_lookup_action_text_button_max_width),
                modifier = Modifier.weight(1f),
                color = colors.foreground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
        },
        modifier = modifier
    )
}
