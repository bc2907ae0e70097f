/*
 * Builds the dictionary window's control buttons and adapts the shared window-control composables
 * to the dictionary screen. dictionaryWindowControlButtons turns the current window state flags
 * into an ordered list of button descriptors. Both composables here take that kind of list as
 * their buttons argument. The two composables pass dictionary-specific string resources, and for
 * the inline area the style colors, to shared implementations. The dialog converts between the
 * dictionary arrangement type and the shared arrangement type in both directions through
 * DictionaryWindowControlButtonArrangements, so callers only ever deal with the dictionary type.
 */
package ua.fenvovan.mp.feature.dictionary.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.control.WindowControlButtonConfigurationDialog
import ua.fenvovan.mp.common.ui.control.WindowControlButtonConfigurationResources
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.WindowControlButtonInlineArea
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonIds
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_tts
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_find_in_text
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_navigate_back
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_navigate_forward
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_navigation_history
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_text_to_speech
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_drag_cd
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_reset
import ua.fenvovan.mp.shared.generated.resources.dictionary_window_control_button_switch_mode
import ua.fenvovan.mp.shared.generated.resources.dictionary_window_control_buttons_close_cd
import ua.fenvovan.mp.shared.generated.resources.dictionary_window_control_buttons_config_title
import ua.fenvovan.mp.shared.generated.resources.dictionary_window_control_buttons_show_more_cd
import ua.fenvovan.mp.shared.generated.resources.dictionary_window_start_page
import ua.fenvovan.mp.shared.generated.resources.item_favorite_dictionary_topic
import ua.fenvovan.mp.shared.generated.resources.item_strong_number_usage
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_tts_options
import ua.fenvovan.mp.shared.generated.resources.title_maximize_window
import ua.fenvovan.mp.shared.generated.resources.title_search_in_dictionaries

/**
 * Thin wrapper that forwards every parameter unchanged to the shared
 * WindowControlButtonInlineArea. It adds only the dictionary "show more" content description and
 * the colors from windowControlStyleColors(). By default a long click does nothing, bounds
 * reporting is a no-op and windowLayoutCoordinates is null.
 */
@Composable
internal fun DictionaryWindowControlButtonInlineArea(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onConfigure: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = {},
    onInlineButtonIdsChanged: (List<String>) -> Unit,
    windowLayoutCoordinates: LayoutCoordinates? = null,
    onButtonBoundsInWindowChanged: (String, Rect) -> Unit = { _, _ -> }
) {
    WindowControlButtonInlineArea(
        modifier = modifier,
        buttons = buttons,
        showMoreContentDescription = Res.string.dictionary_window_control_buttons_show_more_cd,
        expanded = expanded,
        onExpandedChange = onExpandedChange,
        onConfigure = onConfigure,
        onButtonClick = onButtonClick,
        onButtonLongClick = onButtonLongClick,
        onInlineButtonIdsChanged = onInlineButtonIdsChanged,
        colors = windowControlStyleColors(),
        windowLayoutCoordinates = windowLayoutCoordinates,
        onButtonBoundsInWindowChanged = onButtonBoundsInWindowChanged,
    )
}

/**
 * Shows the shared configuration dialog for the dictionary window, seeded with the dictionary
 * default item ids and default selected ids from DictionaryWindowControlButtonIds.
 */
@Composable
internal fun DictionaryWindowControlButtonConfigurationDialog(
    hostSize: IntSize,
    arrangement: DictionaryWindowControlButtonArrangement,
    buttons: List<WindowControlButtonDescriptor>,
    onArrangementChanged: (DictionaryWindowControlButtonArrangement) -> Unit,
    onDismiss: () -> Unit
) {
    // The incoming arrangement is converted to the shared type here, and each change is converted
    // back inside onArrangementChanged before it reaches the caller. The title and close strings
    // are dictionary-specific, while the reset and drag strings reuse the Bible window's
    // resources.
    WindowControlButtonConfigurationDialog(
        hostSize = hostSize,
        arrangement = DictionaryWindowControlButtonArrangements.toWindowControlButtonArrangement(arrangement),
        defaultItemIds = DictionaryWindowControlButtonIds.DEFAULT_ITEM_IDS,
        defaultSelectedItemIds = DictionaryWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS,
        buttons = buttons,
        resources = WindowControlButtonConfigurationResources(
            title = Res.string.dictionary_window_control_buttons_config_title,
            closeContentDescription = Res.string.dictionary_window_control_buttons_close_cd,
            resetLabel = Res.string.bible_window_control_buttons_reset,
            dragContentDescription = Res.string.bible_window_control_buttons_drag_cd,
        ),
        onArrangementChanged = { configured ->
            onArrangementChanged(
                DictionaryWindowControlButtonArrangements.toDictionaryWindowControlButtonArrangement(
                    configured
                )
            )
        },
        onDismiss = onDismiss,
    )
}

/**
 * Returns the buttons in a fixed order: favorite, strong_number_usage, html_search, find_in_text,
 * navigate_back, navigate_forward, optional start_page, tts, maximize_window. listOfNotNull drops
 * start_page when hasDefaultTopic is false, so the list has 8 or 9 entries. With only the required
 * flags passed, the defaults give 8 buttons with find_in_text and html_search enabled and tts
 * disabled. tts needs both hasDocument and ttsAvailable; for example hasDocument=true with
 * ttsAvailable=false leaves it disabled. Its icon switches to stop while ttsSpeaking is true,
 * whether or not it is enabled. Favorite's highlight follows isFavoriteTopic on its own,
 * separately from hasTopic. The switch button is not in this list.
 */
internal fun dictionaryWindowControlButtons(
    hasTopic: Boolean,
    hasPairedStrongTopic: Boolean,
    canNavigateBack: Boolean,
    canNavigateForward: Boolean,
    isFavoriteTopic: Boolean,
    isMaximized: Boolean,
    hasDocument: Boolean = true,
    moduleAvailable: Boolean = true,
    ttsAvailable: Boolean = false,
    ttsSpeaking: Boolean = false,
    hasDefaultTopic: Boolean = false,
): List<WindowControlButtonDescriptor> =
    listOfNotNull(
        WindowControlButtonDescriptor(
            id = "favorite",
            title = Res.string.item_favorite_dictionary_topic,
            imageVector = FenvoVanIcons.originalStarDot,
            enabled = hasTopic,
            highlighted = isFavoriteTopic,
        ),
        WindowControlButtonDescriptor(
            id = "strong_number_usage",
            title = Res.string.item_strong_number_usage,
            imageVector = FenvoVanIcons.searchStrong,
            enabled = hasPairedStrongTopic,
        ),
        WindowControlButtonDescriptor(
            id = "html_search",
            title = Res.string.title_search_in_dictionaries,
            imageVector = FenvoVanIcons.menuDictionaryArticleSearch,
            enabled = moduleAvailable,
        ),
        WindowControlButtonDescriptor(
            id = "find_in_text",
            title = Res.string.bible_window_control_button_find_in_text,
            imageVector = FenvoVanIcons.findInPage,
            enabled = hasDocument,
        ),
        WindowControlButtonDescriptor(
            id = "navigate_back",
            title = Res.string.bible_window_control_button_navigate_back,
            imageVector = FenvoVanIcons.originalArrowBackDot,
            enabled = canNavigateBack,
            tipTitle = Res.string.bible_window_control_button_navigation_history,
        ),
        WindowControlButtonDescriptor(
            id = "navigate_forward",
            title = Res.string.bible_window_control_button_navigate_forward,
            imageVector = FenvoVanIcons.originalArrowForwardDot,
            enabled = canNavigateForward,
            tipTitle = Res.string.bible_window_control_button_navigation_history,
        ),
        if (hasDefaultTopic) {
            // Present only when hasDefaultTopic is true. No enabled or tip argument is passed, so
            // it takes the descriptor's defaults for those, as maximize_window does.
            WindowControlButtonDescriptor(
                id = "start_page",
                title = Res.string.dictionary_window_start_page,
                imageVector = FenvoVanIcons.home,
            )
        } else null,
        WindowControlButtonDescriptor(
            id = "tts",
            title = Res.string.action_tts,
            imageVector = if (ttsSpeaking) FenvoVanIcons.stop else FenvoVanIcons.playDot,
            enabled = hasDocument && ttsAvailable,
            tipTitle = Res.string.tip_long_touch_tts_options,
        ),
        WindowControlButtonDescriptor(
            id = "maximize_window",
            title = Res.string.title_maximize_window,
            imageVector = dictionaryMaximizeImageVector(isMaximized),
        ),
    )

/**
 * When the window is maximized it shows collapseAll, otherwise expandAll. The maximize button's
 * title stays the same in both states; only the icon reflects the current state.
 */
private fun dictionaryMaximizeImageVector(isMaximized: Boolean) =
    if (isMaximized) FenvoVanIcons.collapseAll else FenvoVanIcons.expandAll

/**
 * Builds the mode switch button apart from dictionaryWindowControlButtons, so callers add it
 * separately. It is always enabled and is highlighted while strongLexiconMode is true.
 */
internal fun dictionaryWindowStrongModeButton(strongLexiconMode: Boolean): WindowControlButtonDescriptor =
    WindowControlButtonDescriptor(
        id = "switch",
        title = Res.string.dictionary_window_control_button_switch_mode,
        imageVector = FenvoVanIcons.numbers,
        enabled = true,
        highlighted = strongLexiconMode,
    )
