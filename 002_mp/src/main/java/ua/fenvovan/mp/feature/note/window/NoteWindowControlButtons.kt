/*
 * Turns note-window state into descriptors for the control buttons and wraps the shared
 * inline-area and configuration-dialog composables with note-specific strings, colors and
 * arrangement types. A caller computes booleans such as navigation availability, read-only state
 * and TTS status, and passes them to the builder functions to get descriptors. It then hands those
 * descriptors to NoteWindowControlButtonInlineArea for display and to
 * NoteWindowControlButtonConfigurationDialog for rearranging. Each descriptor's string id is what
 * comes back through onButtonClick and onButtonLongClick, so the ids here must match what the
 * click handler dispatches on. The dialog converts NoteWindowControlButtonArrangement to the
 * shared arrangement type on the way in and back again on every change.
 */
package ua.fenvovan.mp.feature.note.window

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
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonIds
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_share
import ua.fenvovan.mp.shared.generated.resources.action_tts
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_find_in_text
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_text_to_speech
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_drag_cd
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_reset
import ua.fenvovan.mp.shared.generated.resources.button_first_notes
import ua.fenvovan.mp.shared.generated.resources.button_last_notes
import ua.fenvovan.mp.shared.generated.resources.button_next_notes
import ua.fenvovan.mp.shared.generated.resources.button_previous_notes
import ua.fenvovan.mp.shared.generated.resources.button_tip_countdown
import ua.fenvovan.mp.shared.generated.resources.button_tip_notes_format
import ua.fenvovan.mp.shared.generated.resources.button_tip_read_only_notes
import ua.fenvovan.mp.shared.generated.resources.check_box_spell_check
import ua.fenvovan.mp.shared.generated.resources.item_notes_open
import ua.fenvovan.mp.shared.generated.resources.note_window_control_buttons_close_cd
import ua.fenvovan.mp.shared.generated.resources.note_window_control_buttons_config_title
import ua.fenvovan.mp.shared.generated.resources.note_window_control_buttons_show_more_cd
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_tts_options
import ua.fenvovan.mp.shared.generated.resources.tip_toggle_basic_html_formatting
import ua.fenvovan.mp.shared.generated.resources.title_maximize_window
import ua.fenvovan.mp.shared.generated.resources.title_search_in_notes

/**
 * The button stays enabled at all times; only its highlight reflects state, and it lights up only
 * when a note is open and editable. For example, hasOpenNote=true and isReadOnly=false gives
 * highlighted=true, while hasOpenNote=false gives highlighted=false whatever isReadOnly is.
 */
internal fun noteWindowReadOnlyButton(hasOpenNote: Boolean, isReadOnly: Boolean): WindowControlButtonDescriptor =
    WindowControlButtonDescriptor(
        id = "read_only",
        title = Res.string.button_tip_read_only_notes,
        imageVector = FenvoVanIcons.lockOpen,
        enabled = true,
        highlighted = hasOpenNote && !isReadOnly,
    )

/**
 * Enabled unconditionally; the highlight is taken directly from the caller, so deciding when
 * "open" should stand out is left entirely to the call site.
 */
internal fun noteWindowOpenButton(highlighted: Boolean): WindowControlButtonDescriptor =
    WindowControlButtonDescriptor(
        id = "open",
        title = Res.string.item_notes_open,
        imageVector = FenvoVanIcons.fileOpen,
        enabled = true,
        highlighted = highlighted,
    )

/**
 * Enablement and highlight are independent: the button is enabled only for an open, editable note,
 * but highlighted whenever the content is HTML. A read-only HTML note therefore shows a disabled
 * yet highlighted format button.
 */
internal fun noteWindowFormatButton(
    hasOpenNote: Boolean,
    isReadOnly: Boolean,
    isHtmlFormat: Boolean,
): WindowControlButtonDescriptor =
    WindowControlButtonDescriptor(
        id = "format",
        title = Res.string.button_tip_notes_format,
        imageVector = FenvoVanIcons.html,
        enabled = hasOpenNote && !isReadOnly,
        highlighted = isHtmlFormat,
        tipTitle = Res.string.tip_toggle_basic_html_formatting,
    )

/**
 * Builds a fixed list of eleven descriptors in this order: maximize, first, previous, next, last,
 * find_in_text, show_search, share, tts, show_countdown, spell_check. The first/previous pair
 * shares canNavigatePrevious and the next/last pair shares canNavigateNext, so both buttons in a
 * pair enable together. TTS is enabled only when a note is open, TTS is available and the note is
 * read-only. With the defaults (hasOpenNote=false, isReadOnly=true) TTS starts disabled. Its icon
 * switches to stop while speaking and back to play otherwise. Search buttons default to enabled
 * and share to disabled. Countdown and spell check are always enabled, and spell check is
 * highlighted from spellCheckingEnabled.
 */
internal fun noteWindowControlButtons(
    canNavigatePrevious: Boolean,
    canNavigateNext: Boolean,
    isMaximized: Boolean = false,
    canShare: Boolean = false,
    canSearch: Boolean = true,
    spellCheckingEnabled: Boolean = true,
    ttsSpeaking: Boolean = false,
    ttsAvailable: Boolean = false,
    hasOpenNote: Boolean = false,
    isReadOnly: Boolean = true,
): List<WindowControlButtonDescriptor> =
    listOf(
        WindowControlButtonDescriptor(
            id = "maximize_window",
            title = Res.string.title_maximize_window,
            imageVector = notesMaximizeImageVector(isMaximized),
        ),
        WindowControlButtonDescriptor(
            id = "first",
            title = Res.string.button_first_notes,
            imageVector = FenvoVanIcons.skipPrevious,
            enabled = canNavigatePrevious,
        ),
        WindowControlButtonDescriptor(
            id = "previous",
            title = Res.string.button_previous_notes,
            imageVector = FenvoVanIcons.chevronLeft,
            enabled = canNavigatePrevious,
        ),
        WindowControlButtonDescriptor(
            id = "next",
            title = Res.string.button_next_notes,
            imageVector = FenvoVanIcons.chevronRight,
            enabled = canNavigateNext,
        ),
        WindowControlButtonDescriptor(
            id = "last",
            title = Res.string.button_last_notes,
            imageVector = FenvoVanIcons.skipNext,
            enabled = canNavigateNext,
        ),
        WindowControlButtonDescriptor(
            id = "find_in_text",
            title = Res.string.bible_window_control_button_find_in_text,
            imageVector = FenvoVanIcons.findInPage,
            enabled = canSearch,
        ),
        WindowControlButtonDescriptor(
            id = "show_search",
            title = Res.string.title_search_in_notes,
            imageVector = FenvoVanIcons.menuNotesSearch,
            enabled = canSearch,
        ),
        WindowControlButtonDescriptor(
            id = "share",
            title = Res.string.action_share,
            imageVector = FenvoVanIcons.share,
            enabled = canShare,
        ),
        WindowControlButtonDescriptor(
            id = "tts",
            title = Res.string.action_tts,
            imageVector = if (ttsSpeaking) FenvoVanIcons.stop else FenvoVanIcons.playDot,
            enabled = hasOpenNote && ttsAvailable && isReadOnly,
            longPressTitle = Res.string.tip_long_touch_tts_options,
            tipTitle = Res.string.bible_window_control_button_text_to_speech,
        ),
        WindowControlButtonDescriptor(
            id = "show_countdown",
            title = Res.string.button_tip_countdown,
            imageVector = FenvoVanIcons.timer,
            enabled = true,
        ),
        WindowControlButtonDescriptor(
            id = "spell_check",
            title = Res.string.check_box_spell_check,
            imageVector = FenvoVanIcons.checkBold,
            enabled = true,
            highlighted = spellCheckingEnabled,
        ),
    )

/**
 * Returns collapseAll when the window is maximized and expandAll otherwise, so the maximize
 * button's icon flips with the current window state while its id and title stay the same.
 */
private fun notesMaximizeImageVector(isMaximized: Boolean) =
    if (isMaximized) {
        FenvoVanIcons.collapseAll
    } else {
        FenvoVanIcons.expandAll
    }

/**
 * Passes everything through to the shared inline area and fills in the note-specific "show more"
 * description and the style colors. Both optional callbacks default to no-op lambdas but are typed
 * nullable, so a caller may also pass null explicitly.
 */
@Composable
fun NoteWindowControlButtonInlineArea(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onConfigure: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: ((String) -> Unit)? = {},
    onButtonBoundsInWindowChanged: ((String, Rect) -> Unit)? = { _, _ -> },
    windowLayoutCoordinates: LayoutCoordinates? = null,
    onInlineButtonIdsChanged: (List<String>) -> Unit,
) {
    // The Elvis fallbacks turn an explicit null for onButtonLongClick or
    // onButtonBoundsInWindowChanged into a no-op lambda, because the shared area receives non-null
    // callbacks. windowLayoutCoordinates may still be null and is forwarded unchanged.
    WindowControlButtonInlineArea(
        modifier = modifier,
        buttons = buttons,
        showMoreContentDescription = Res.string.note_window_control_buttons_show_more_cd,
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
 * Adapts the shared configuration dialog to the note arrangement type. The dialog is given the
 * default item ids and default selected ids from NoteWindowControlButtonIds, plus a resource
 * bundle for its title, close, reset and drag labels. The caller supplies and receives only
 * NoteWindowControlButtonArrangement and never sees the shared arrangement type.
 */
@Composable
fun NoteWindowControlButtonConfigurationDialog(
    hostSize: IntSize,
    arrangement: NoteWindowControlButtonArrangement,
    buttons: List<WindowControlButtonDescriptor>,
    onArrangementChanged: (NoteWindowControlButtonArrangement) -> Unit,
    onDismiss: () -> Unit,
) {
    // The incoming arrangement is converted with toWindowControlButtonArrangement. Each change the
    // dialog reports goes back through toNoteWindowControlButtonArrangement before reaching
    // onArrangementChanged, so the two converters in NoteWindowControlButtonArrangements must stay
    // inverse for a round trip to keep the caller's arrangement intact.
    WindowControlButtonConfigurationDialog(
        hostSize = hostSize,
        arrangement = NoteWindowControlButtonArrangements.toWindowControlButtonArrangement(arrangement),
        defaultItemIds = NoteWindowControlButtonIds.DEFAULT_ITEM_IDS,
        defaultSelectedItemIds = NoteWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS,
        buttons = buttons,
        resources = WindowControlButtonConfigurationResources(
            title = Res.string.note_window_control_buttons_config_title,
            closeContentDescription = Res.string.note_window_control_buttons_close_cd,
            resetLabel = Res.string.bible_window_control_buttons_reset,
            dragContentDescription = Res.string.bible_window_control_buttons_drag_cd,
        ),
        onArrangementChanged = { nextArrangement ->
            onArrangementChanged(NoteWindowControlButtonArrangements.toNoteWindowControlButtonArrangement(nextArrangement))
        },
        onDismiss = onDismiss,
    )
}
