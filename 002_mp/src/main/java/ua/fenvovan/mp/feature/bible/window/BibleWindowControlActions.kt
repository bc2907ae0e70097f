/*
 * Holds a fixed set of button ids that have handlers; requiringHandlers keeps every button but
 * switches its enabled flag off unless its id is in that set.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor

/** Buttons that already have functioning behavior in the Bible window menu. */
internal object BibleWindowControlActions {
    /**
     * Matching is by exact string, so an id spelled differently from the button descriptor's id
     * counts as unhandled.
     */
    private val BIBLE_WINDOW_CONTROL_HANDLED_BUTTON_IDS = setOf(
        "find_in_text",
        "bible_search",
        "previous_chapter",
        "previous_verse",
        "next_verse",
        "next_chapter",
        "previous_book",
        "next_book",
        "next_bible_module",
        "favorite_bible_module",
        "navigate_back",
        "navigate_forward",
        "navigation_history",
        "current_subheading",
        "word_lookup_action",
        "random_verse",
        "text_to_speech",
        "maximize_bible_window",
        "content_width",
        "features",
        "module_introduction",
        "start_selecting",
        "start_highlighting",
        "start_underlining",
        "start_remarking",
    )

    fun hasHandler(buttonId: String): Boolean =
        buttonId in BIBLE_WINDOW_CONTROL_HANDLED_BUTTON_IDS

    /**
     * Never drops, reorders or newly enables a button: an enabled button whose id is absent comes
     * back disabled, and a disabled "find_in_text" stays disabled.
     */
    fun requiringHandlers(
        buttons: List<WindowControlButtonDescriptor>,
    ): List<WindowControlButtonDescriptor> =
        buttons.map { button ->
            button.copy(enabled = button.enabled && hasHandler(button.id))
        }
}
