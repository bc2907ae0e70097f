/*
 * Builds the commentary window's toolbar buttons as descriptors and adapts the shared
 * window-control inline area and configuration dialog to the commentary window. Callers first turn
 * their current window state (show mode, document and module availability, favorite,
 * text-to-speech, maximize) into a descriptor list with commentaryWindowControlButtons. That same
 * list is then handed to the inline area or to the dialog. The dialog wrapper converts the
 * commentary-specific arrangement to the generic one on the way in and each edited arrangement
 * back on the way out, so callers only ever handle the commentary arrangement type.
 */
package ua.fenvovan.mp.feature.commentary.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.control.WindowControlButtonConfigurationDialog
import ua.fenvovan.mp.common.ui.control.WindowControlButtonConfigurationResources
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.WindowControlButtonInlineArea
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonIds
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_tts
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_find_in_text
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_text_to_speech
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_drag_cd
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_reset
import ua.fenvovan.mp.shared.generated.resources.commentary_window_control_buttons_close_cd
import ua.fenvovan.mp.shared.generated.resources.commentary_window_control_buttons_config_title
import ua.fenvovan.mp.shared.generated.resources.commentary_window_control_buttons_show_more_cd
import ua.fenvovan.mp.shared.generated.resources.item_all_commentaries_for_current_verse
import ua.fenvovan.mp.shared.generated.resources.item_commentaries_for_current_chapter
import ua.fenvovan.mp.shared.generated.resources.item_commentaries_for_current_fragment
import ua.fenvovan.mp.shared.generated.resources.item_commentaries_for_current_verse
import ua.fenvovan.mp.shared.generated.resources.item_favorite_commentary
import ua.fenvovan.mp.shared.generated.resources.item_share_selected_fragment
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_tts_options
import ua.fenvovan.mp.shared.generated.resources.title_maximize_window
import ua.fenvovan.mp.shared.generated.resources.title_search_in_commentaries

/**
 * Returns ten descriptors in a fixed order, rebuilt from the arguments on each call. Of the three
 * show-mode buttons, only the one matching showMode is highlighted; for example SHOWN_FRAGMENT
 * highlights covering_comments alone, and any other mode value highlights none of them. The tts
 * button is enabled only when hasDocument and ttsAvailable are both true. Its icon switches to
 * stop whenever ttsSpeaking is true, even while the button is disabled. With only showMode given,
 * the favorite and tts buttons come out disabled and favorite is not highlighted.
 */
fun commentaryWindowControlButtons(
    showMode: CommentaryShowMode,
    hasDocument: Boolean = true,
    moduleAvailable: Boolean = true,
    isMaximized: Boolean = false,
    favoriteEnabled: Boolean = false,
    isFavorite: Boolean = false,
    ttsAvailable: Boolean = false,
    ttsSpeaking: Boolean = false,
): List<WindowControlButtonDescriptor> = listOf(
    WindowControlButtonDescriptor(
        id = "favorite",
        title = Res.string.item_favorite_commentary,
        imageVector = FenvoVanIcons.originalStarDot,
        enabled = favoriteEnabled,
        highlighted = isFavorite,
    ),
    WindowControlButtonDescriptor(
        id = "html_search",
        title = Res.string.title_search_in_commentaries,
        imageVector = FenvoVanIcons.menuCommentarySearch,
        enabled = moduleAvailable,
    ),
    WindowControlButtonDescriptor(
        id = "find_in_text",
        title = Res.string.bible_window_control_button_find_in_text,
        imageVector = FenvoVanIcons.findInPage,
        enabled = hasDocument,
    ),
    WindowControlButtonDescriptor(
        id = "all_comments",
        title = Res.string.item_all_commentaries_for_current_verse,
        imageVector = FenvoVanIcons.commentary,
    ),
    WindowControlButtonDescriptor(
        id = "starting_comments",
        title = Res.string.item_commentaries_for_current_verse,
        imageVector = FenvoVanIcons.originalItem,
        highlighted = showMode == CommentaryShowMode.CURRENT_VERSE,
    ),
    WindowControlButtonDescriptor(
        id = "covering_comments",
        title = Res.string.item_commentaries_for_current_fragment,
        imageVector = FenvoVanIcons.originalDns,
        highlighted = showMode == CommentaryShowMode.SHOWN_FRAGMENT,
    ),
    WindowControlButtonDescriptor(
        id = "chapter_comments",
        title = Res.string.item_commentaries_for_current_chapter,
        imageVector = FenvoVanIcons.originalReceipt,
        highlighted = showMode == CommentaryShowMode.CURRENT_CHAPTER,
    ),
    WindowControlButtonDescriptor(
        id = "share",
        title = Res.string.item_share_selected_fragment,
        imageVector = FenvoVanIcons.shareDot,
    ),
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
        imageVector = commentaryMaximizeImageVector(isMaximized),
    ),
)

/**
 * Swaps the maximize button's icon by state: collapseAll while the window is maximized, expandAll
 * otherwise, so the icon follows isMaximized without a separate descriptor.
 */
private fun commentaryMaximizeImageVector(isMaximized: Boolean): ImageVector =
    if (isMaximized) FenvoVanIcons.collapseAll else FenvoVanIcons.expandAll

/**
 * Thin wrapper that fixes the commentary show-more description and the shared window-control
 * colors. The two optional callbacks are nullable, but an explicit null behaves exactly like the
 * default no-op, because both are replaced with empty lambdas before they reach the shared area.
 */
@Composable
fun CommentaryWindowControlButtonInlineArea(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onConfigure: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: ((String) -> Unit)? = {},
    onInlineButtonIdsChanged: (List<String>) -> Unit,
    windowLayoutCoordinates: LayoutCoordinates? = null,
    onButtonBoundsInWindowChanged: ((String, Rect) -> Unit)? = { _, _ -> },
) {
    // The `?:` fallbacks are needed because the shared area's long-click and bounds callbacks are
    // given a non-null lambda here. colors is read from windowControlStyleColors() on each
    // recomposition instead of being passed in by the caller.
    WindowControlButtonInlineArea(
        modifier = modifier,
        buttons = buttons,
        showMoreContentDescription = Res.string.commentary_window_control_buttons_show_more_cd,
        expanded = expanded,
        onExpandedChange = onExpandedChange,
        onConfigure = onConfigure,
        onButtonClick = onButtonClick,
        onButtonLongClick = onButtonLongClick ?: {},
        onInlineButtonIdsChanged = onInlineButtonIdsChanged,
        colors = windowControlStyleColors(),
        windowLayoutCoordinates = windowLayoutCoordinates,
        onButtonBoundsInWindowChanged = onButtonBoundsInWindowChanged ?: { _, _ -> },
    )
}

/**
 * Shows the shared configuration dialog for the commentary window, sized by hostSize. The reset
 * defaults come from CommentaryWindowControlButtonIds, both the full item order and the
 * preselected items. The buttons list should come from commentaryWindowControlButtons, so that the
 * dialog can show titles and icons for the arranged ids.
 */
@Composable
fun CommentaryWindowControlButtonConfigurationDialog(
    hostSize: IntSize,
    arrangement: CommentaryWindowControlButtonArrangement,
    buttons: List<WindowControlButtonDescriptor>,
    onArrangementChanged: (CommentaryWindowControlButtonArrangement) -> Unit,
    onDismiss: () -> Unit,
) {
    // The arrangement is converted before it is passed to the dialog, and each change is converted
    // back before onArrangementChanged runs, so the generic arrangement type never reaches the
    // caller. The title and close description use commentary strings. The reset label and drag
    // description reuse the Bible window's strings.
    WindowControlButtonConfigurationDialog(
        hostSize = hostSize,
        arrangement = CommentaryWindowControlButtonArrangements.toWindowControlButtonArrangement(
            arrangement,
        ),
        defaultItemIds = CommentaryWindowControlButtonIds.DEFAULT_ITEM_IDS,
        defaultSelectedItemIds = CommentaryWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS,
        buttons = buttons,
        resources = WindowControlButtonConfigurationResources(
            title = Res.string.commentary_window_control_buttons_config_title,
            closeContentDescription = Res.string.commentary_window_control_buttons_close_cd,
            resetLabel = Res.string.bible_window_control_buttons_reset,
            dragContentDescription = Res.string.bible_window_control_buttons_drag_cd,
        ),
        onArrangementChanged = { nextArrangement ->
            onArrangementChanged(
                CommentaryWindowControlButtonArrangements.toCommentaryWindowControlButtonArrangement(
                    nextArrangement,
                ),
            )
        },
        onDismiss = onDismiss,
    )
}
