/*
 * Maps each FrequentAction to the string resource used as its title, one branch per action, with
 * no computation. The when has no else branch, so it must list every constant. Adding a constant
 * to FrequentAction will not compile until it gets a branch here, and that branch must point at a
 * generated Res.string key that exists in the resources.
 */
package ua.fenvovan.mp.feature.shortcut

import org.jetbrains.compose.resources.StringResource

import ua.fenvovan.mp.domain.shortcut.FrequentAction
import ua.fenvovan.mp.shared.generated.resources.*

fun FrequentAction.titleResource(): StringResource =
    when (this) {
        // Each resource key mostly mirrors its action name in lower case with an action_ prefix,
        // so a missing title usually means adding a string under that pattern before adding the
        // branch.
        FrequentAction.BIBLE_POSITION_KEYBOARD_ENTRY -> Res.string.action_bible_position_keyboard_entry
        // These two screen actions take their titles from item_screen_* keys rather than action_*
        // keys, so editing those item strings changes these action titles too.
        FrequentAction.SCREEN_FORWARD -> Res.string.item_screen_forward
        FrequentAction.SCREEN_BACK -> Res.string.item_screen_back
        FrequentAction.NEXT_VERSE -> Res.string.action_next_verse
        FrequentAction.PREVIOUS_VERSE -> Res.string.action_previous_verse
        FrequentAction.NEXT_PAGE -> Res.string.action_next_page
        FrequentAction.PREVIOUS_PAGE -> Res.string.action_previous_page
        FrequentAction.NEXT_CHAPTER -> Res.string.action_next_chapter
        FrequentAction.PREVIOUS_CHAPTER -> Res.string.action_previous_chapter
        FrequentAction.NEXT_BOOK -> Res.string.action_next_book
        FrequentAction.PREVIOUS_BOOK -> Res.string.action_previous_book
        FrequentAction.NAVIGATE_FORWARD -> Res.string.action_navigate_forward
        FrequentAction.NAVIGATE_BACKWARD -> Res.string.action_navigate_backward
        FrequentAction.BIBLE_WINDOW_CONTROL_BUTTON_ACTION -> Res.string.action_bible_window_control_button_action
        // Each ADD_*_WINDOW action maps to an action_open_*_window key, not an action_add_* one,
        // so search the string resources under "open" when changing these titles.
        FrequentAction.ADD_BIBLE_WINDOW -> Res.string.action_open_bible_window
        FrequentAction.CLOSE_BIBLE_WINDOW -> Res.string.action_close_bible_window
        FrequentAction.TOGGLE_SYNCHRONIZE_WINDOWS -> Res.string.action_toggle_synchronize_windows
        FrequentAction.ADD_NOTES_WINDOW -> Res.string.action_open_notes_window
        FrequentAction.CLOSE_NOTES_WINDOW -> Res.string.action_close_notes_window
        FrequentAction.ADD_DICTIONARY_WINDOW -> Res.string.action_open_dictionary_window
        FrequentAction.CLOSE_DICTIONARY_WINDOW -> Res.string.action_close_dictionary_window
        FrequentAction.ADD_COMMENTARY_WINDOW -> Res.string.action_open_commentary_window
        FrequentAction.CLOSE_COMMENTARY_WINDOW -> Res.string.action_close_commentary_window
        FrequentAction.TOGGLE_OPEN_DICTIONARY_TOPIC_IN_BALLOON -> Res.string.action_toggle_open_dictionary_topic_in_balloon
        FrequentAction.TOGGLE_OPEN_LEXICON_TOPIC_IN_BALLOON -> Res.string.action_toggle_open_lexicon_topic_in_balloon
        FrequentAction.TOGGLE_OPEN_COMMENTARIES_IN_BALLOON -> Res.string.action_toggle_open_commentaries_in_balloon
        FrequentAction.TOGGLE_OPEN_FOOTNOTES_IN_BALLOON -> Res.string.action_toggle_open_footnotes_in_balloon
        FrequentAction.OPEN_MAIN_MENU -> Res.string.action_open_main_menu
        FrequentAction.OPEN_BIBLE_WINDOW_MENU -> Res.string.action_open_bible_window_menu
        FrequentAction.OPEN_SCALE_SUBMENU -> Res.string.action_open_scale_submenu
        FrequentAction.OPEN_THEME_SUBMENU -> Res.string.action_open_theme_submenu
        FrequentAction.OPEN_SCREEN_SUBMENU -> Res.string.action_open_screen_submenu
        FrequentAction.OPEN_SETTINGS -> Res.string.action_open_settings
        FrequentAction.OPEN_SEARCH_WINDOW -> Res.string.action_open_search_window
        // Each of the nine window slots has its own string key instead of one formatted string
        // taking a number, so adding a tenth slot needs both a new constant and a new resource.
        FrequentAction.ACTIVATE_BIBLE_WINDOW_1 -> Res.string.action_activate_bible_window_1
        FrequentAction.ACTIVATE_BIBLE_WINDOW_2 -> Res.string.action_activate_bible_window_2
        FrequentAction.ACTIVATE_BIBLE_WINDOW_3 -> Res.string.action_activate_bible_window_3
        FrequentAction.ACTIVATE_BIBLE_WINDOW_4 -> Res.string.action_activate_bible_window_4
        FrequentAction.ACTIVATE_BIBLE_WINDOW_5 -> Res.string.action_activate_bible_window_5
        FrequentAction.ACTIVATE_BIBLE_WINDOW_6 -> Res.string.action_activate_bible_window_6
        FrequentAction.ACTIVATE_BIBLE_WINDOW_7 -> Res.string.action_activate_bible_window_7
        FrequentAction.ACTIVATE_BIBLE_WINDOW_8 -> Res.string.action_activate_bible_window_8
        FrequentAction.ACTIVATE_BIBLE_WINDOW_9 -> Res.string.action_activate_bible_window_9
        // CLOSE_WINDOW has its own generic title, separate from the per-kind close entries above,
        // so renaming those does not change this one.
        FrequentAction.CLOSE_WINDOW -> Res.string.action_close_window
    }
