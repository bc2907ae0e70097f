/*
 * Defines the note formatting toolbar buttons as descriptors and connects the shared
 * control-button configuration dialog to the note arrangement type. noteFormattingControlButtons
 * lists fourteen buttons with string ids; noteFormattingSystemMenuButton builds the separate
 * "menu" button, whose highlight the caller sets. The dialog composable converts the incoming
 * arrangement to the shared type and supplies the note defaults and text resources. It converts
 * each changed arrangement back before calling the caller's callback.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize

import ua.fenvovan.mp.common.ui.control.WindowControlButtonArrangement
import ua.fenvovan.mp.common.ui.control.WindowControlButtonConfigurationDialog
import ua.fenvovan.mp.common.ui.control.WindowControlButtonConfigurationResources
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_drag_cd
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_reset
import ua.fenvovan.mp.shared.generated.resources.button_tip_align_center
import ua.fenvovan.mp.shared.generated.resources.button_tip_align_left
import ua.fenvovan.mp.shared.generated.resources.button_tip_align_right
import ua.fenvovan.mp.shared.generated.resources.button_tip_background
import ua.fenvovan.mp.shared.generated.resources.button_tip_bold
import ua.fenvovan.mp.shared.generated.resources.button_tip_bulleted_list
import ua.fenvovan.mp.shared.generated.resources.button_tip_clear_formatting
import ua.fenvovan.mp.shared.generated.resources.button_tip_font
import ua.fenvovan.mp.shared.generated.resources.button_tip_italic
import ua.fenvovan.mp.shared.generated.resources.button_tip_numbered_list
import ua.fenvovan.mp.shared.generated.resources.button_tip_show_system_menu_for_selection
import ua.fenvovan.mp.shared.generated.resources.button_tip_strikethrough
import ua.fenvovan.mp.shared.generated.resources.button_tip_subscript
import ua.fenvovan.mp.shared.generated.resources.button_tip_superscript
import ua.fenvovan.mp.shared.generated.resources.button_tip_underlined
import ua.fenvovan.mp.shared.generated.resources.note_formatting_control_buttons_close_cd
import ua.fenvovan.mp.shared.generated.resources.note_formatting_control_buttons_config_title

/**
 * Ids here must match the strings held in an arrangement's itemIds and selectedItemIds. Renaming
 * one leaves existing entries with the old id unmatched. A new list is built on every call, and
 * "menu" is deliberately absent.
 */
fun noteFormattingControlButtons(): List<WindowControlButtonDescriptor> = listOf(
    WindowControlButtonDescriptor("bold", Res.string.button_tip_bold, FenvoVanIcons.formatBold),
    WindowControlButtonDescriptor("italic", Res.string.button_tip_italic, FenvoVanIcons.formatItalic),
    WindowControlButtonDescriptor("underline", Res.string.button_tip_underlined, FenvoVanIcons.underline),
    WindowControlButtonDescriptor("strikethrough", Res.string.button_tip_strikethrough, FenvoVanIcons.formatStrikethrough),
    WindowControlButtonDescriptor("font", Res.string.button_tip_font, FenvoVanIcons.formatColorText),
    WindowControlButtonDescriptor("background", Res.string.button_tip_background, FenvoVanIcons.imageSearchRoller),
    WindowControlButtonDescriptor("superscript", Res.string.button_tip_superscript, FenvoVanIcons.superscript),
    WindowControlButtonDescriptor("subscript", Res.string.button_tip_subscript, FenvoVanIcons.subscript),
    WindowControlButtonDescriptor("bullet", Res.string.button_tip_bulleted_list, FenvoVanIcons.formatListBulleted),
    WindowControlButtonDescriptor("number", Res.string.button_tip_numbered_list, FenvoVanIcons.formatListNumbered),
    WindowControlButtonDescriptor("align_left", Res.string.button_tip_align_left, FenvoVanIcons.formatAlignLeft),
    WindowControlButtonDescriptor("align_right", Res.string.button_tip_align_right, FenvoVanIcons.formatAlignRight),
    WindowControlButtonDescriptor("align_center", Res.string.button_tip_align_center, FenvoVanIcons.formatAlignCenter),
    WindowControlButtonDescriptor("clear_formatting", Res.string.button_tip_clear_formatting, FenvoVanIcons.formatClear),
)

/**
 * Uses the same "menu" id that NoteFormattingControlButtonArrangements.normalized strips out, so
 * this button is kept outside the configurable arrangement. highlighted is passed straight through
 * from the caller.
 */
fun noteFormattingSystemMenuButton(highlighted: Boolean): WindowControlButtonDescriptor =
    WindowControlButtonDescriptor(
        "menu",
        Res.string.button_tip_show_system_menu_for_selection,
        FenvoVanIcons.sms,
        highlighted = highlighted,
    )

/**
 * The arrangement is only converted here, not normalized, so the shared dialog receives the
 * caller's lists as they are. Changes come back through onArrangementChanged, and closing comes
 * back through onDismiss.
 */
@Composable
fun NoteFormattingControlButtonConfigurationDialog(
    hostSize: IntSize,
    arrangement: NoteFormattingControlButtonArrangement,
    buttons: List<WindowControlButtonDescriptor>,
    onArrangementChanged: (NoteFormattingControlButtonArrangement) -> Unit,
    onDismiss: () -> Unit,
) {
    // The note defaults are passed alongside a reset label, and the reset and drag strings reuse
    // the bible window resources. The callback is wrapped with remember keyed on
    // onArrangementChanged. This keeps the same wrapper lambda across recompositions until the
    // caller supplies a different callback, so the shared dialog is not handed a new function on
    // every recomposition.
    WindowControlButtonConfigurationDialog(
        hostSize = hostSize,
        arrangement = NoteFormattingControlButtonArrangements.toWindowControlButtonArrangement(arrangement),
        defaultItemIds = NoteFormattingControlButtonArrangements.defaultItemIds(),
        defaultSelectedItemIds = NoteFormattingControlButtonArrangements.defaultSelectedItemIds(),
        buttons = buttons,
        resources = WindowControlButtonConfigurationResources(
            title = Res.string.note_formatting_control_buttons_config_title,
            closeContentDescription = Res.string.note_formatting_control_buttons_close_cd,
            resetLabel = Res.string.bible_window_control_buttons_reset,
            dragContentDescription = Res.string.bible_window_control_buttons_drag_cd,
        ),
        onArrangementChanged = remember(onArrangementChanged) {
            { nextArrangement: WindowControlButtonArrangement ->
                onArrangementChanged(
                    NoteFormattingControlButtonArrangements.toNoteFormattingControlButtonArrangement(nextArrangement)
                )
            }
        },
        onDismiss = onDismiss,
    )
}
