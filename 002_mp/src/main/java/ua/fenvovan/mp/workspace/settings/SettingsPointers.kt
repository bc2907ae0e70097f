/*
 * Builds the catalogue of settings-search entries and narrows it to the ones that can be opened in
 * the current workspace. settingsPointers() creates a new list on every call: 16 entries in fixed
 * order. Each entry pairs an id with its title, hint and keyword string resources and one
 * destination. 13 destinations are ready-made overlays. The other 3 (content_scale, bible_show,
 * style_selection) are BibleWindowOverlay lambdas that build nothing until they receive a window
 * id. The intended order is settingsPointers(), then availableFor() with the active Bible window
 * id, and only then build() on a surviving window-bound entry with that same non-null id.
 * availableFor keeps list order, so with a null id the 16 entries become 13 and the rest keep
 * their relative order.
 */
package ua.fenvovan.mp.workspace.settings

import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_action_mode_buttons_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_action_mode_buttons_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_action_mode_buttons_title
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_annotations_list_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_annotations_list_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_annotations_list_title
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_appearance_auto_select_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_appearance_auto_select_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_appearance_auto_select_title
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_appearance_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_appearance_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_appearance_title
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_bible_search_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_bible_search_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_bible_search_title
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_bible_show_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_bible_show_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_bible_show_title
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_book_abbreviations_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_book_abbreviations_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_book_abbreviations_title
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_commentaries_modules_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_commentaries_modules_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_commentaries_modules_title
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_commentary_toolbar_buttons_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_commentary_toolbar_buttons_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_commentary_toolbar_buttons_title
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_content_scale_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_content_scale_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_content_scale_title
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_cross_refs_dedicated_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_cross_refs_dedicated_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_cross_refs_dedicated_title
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_cross_refs_modules_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_cross_refs_modules_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_cross_refs_modules_title
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_dictionary_toolbar_buttons_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_dictionary_toolbar_buttons_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_dictionary_toolbar_buttons_title
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_strong_settings_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_strong_settings_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_strong_settings_title
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_style_selection_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_style_selection_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_style_selection_title
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_toolbar_buttons_hint
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_toolbar_buttons_keywords
import ua.fenvovan.mp.shared.generated.resources.settings_pointer_toolbar_buttons_title
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

/**
 * All settings-search entries. Hints point where the place lives; keywords are extra search terms.
 */
internal fun settingsPointers(): List<SettingsPointer> = listOf(
    SettingsPointer(
        id = "content_scale",
        title = Res.string.settings_pointer_content_scale_title,
        whereHint = Res.string.settings_pointer_content_scale_hint,
        keywords = Res.string.settings_pointer_content_scale_keywords,
        destination = SettingsPointerDestination.BibleWindowOverlay {
            // The lambda's `it` is the windowId argument of BibleWindowOverlay.build, and the
            // overlay is constructed only when build is invoked, not when the list is created.
            // Each invocation yields a separate WorkspaceContentScale targeting whichever window
            // id is passed. Opening this pointer twice for windows "a" and "b" gives two overlays
            // with windowId "a" and "b". Because this entry uses BibleWindowOverlay rather than
            // Overlay, availableFor drops it whenever activeBibleWindowId is null. Build therefore
            // should not be called with an id that availableFor did not see, or the filter and the
            // opened overlay can disagree about which window is meant.
            WorkspaceOverlay.WorkspaceContentScale(windowId = it)
        },
    ),
    SettingsPointer(
        id = "appearance",
        title = Res.string.settings_pointer_appearance_title,
        whereHint = Res.string.settings_pointer_appearance_hint,
        keywords = Res.string.settings_pointer_appearance_keywords,
        destination = SettingsPointerDestination.Overlay(WorkspaceOverlay.AppearanceStyle()),
    ),
    SettingsPointer(
        id = "appearance_auto_select",
        title = Res.string.settings_pointer_appearance_auto_select_title,
        whereHint = Res.string.settings_pointer_appearance_auto_select_hint,
        keywords = Res.string.settings_pointer_appearance_auto_select_keywords,
        destination = SettingsPointerDestination.Overlay(WorkspaceOverlay.AppearanceStyleAutoSelect),
    ),
    SettingsPointer(
        id = "bible_show",
        title = Res.string.settings_pointer_bible_show_title,
        whereHint = Res.string.settings_pointer_bible_show_hint,
        keywords = Res.string.settings_pointer_bible_show_keywords,
        destination = SettingsPointerDestination.BibleWindowOverlay {
            // Builds the Bible window features overlay for the window id handed to build. This is
            // the second of the three window-bound entries. Like content_scale, it disappears from
            // the availableFor result when there is no active Bible window. With a non-null id it
            // stays in the list at its original position, fourth in the list and right after
            // appearance_auto_select. The overlay type itself receives nothing but the window id,
            // so every setting shown there comes from that window's state, not from this pointer.
            WorkspaceOverlay.BibleWindowFeatures(windowId = it)
        },
    ),
    SettingsPointer(
        id = "style_selection",
        title = Res.string.settings_pointer_style_selection_title,
        whereHint = Res.string.settings_pointer_style_selection_hint,
        keywords = Res.string.settings_pointer_style_selection_keywords,
        destination = SettingsPointerDestination.BibleWindowOverlay {
            // Only windowId varies per call. canAutoApplyLast is hard-coded to true for every
            // overlay this pointer builds, so any different value for that flag needs a separate
            // entry or a change here. This is the last BibleWindowOverlay destination in the list;
            // every entry after it uses a fixed Overlay value and passes the availableFor filter
            // regardless of window. Those fixed overlays are created once per settingsPointers()
            // call, when the list is built, not per opening. Examples include AppearanceStyle(),
            // BibleSearch("", true) and Annotations(true). If any of them has to depend on the
            // active window, it has to become a BibleWindowOverlay lambda like this one.
            // availableFor then picks it up automatically through its `when` on the destination
            // type.
            WorkspaceOverlay.StyleSelection(windowId = it, canAutoApplyLast = true)
        },
    ),
    SettingsPointer(
        id = "strong_settings",
        title = Res.string.settings_pointer_strong_settings_title,
        whereHint = Res.string.settings_pointer_strong_settings_hint,
        keywords = Res.string.settings_pointer_strong_settings_keywords,
        destination = SettingsPointerDestination.Overlay(WorkspaceOverlay.StrongNumberShowingSettings),
    ),
    SettingsPointer(
        id = "cross_refs_modules",
        title = Res.string.settings_pointer_cross_refs_modules_title,
        whereHint = Res.string.settings_pointer_cross_refs_modules_hint,
        keywords = Res.string.settings_pointer_cross_refs_modules_keywords,
        destination = SettingsPointerDestination.Overlay(WorkspaceOverlay.CrossReferencesInBibleTextModulesPicker),
    ),
    SettingsPointer(
        id = "cross_refs_dedicated",
        title = Res.string.settings_pointer_cross_refs_dedicated_title,
        whereHint = Res.string.settings_pointer_cross_refs_dedicated_hint,
        keywords = Res.string.settings_pointer_cross_refs_dedicated_keywords,
        destination = SettingsPointerDestination.Overlay(WorkspaceOverlay.CrossReferencesInDedicatedWindowModulesPicker),
    ),
    SettingsPointer(
        id = "commentaries_modules",
        title = Res.string.settings_pointer_commentaries_modules_title,
        whereHint = Res.string.settings_pointer_commentaries_modules_hint,
        keywords = Res.string.settings_pointer_commentaries_modules_keywords,
        destination = SettingsPointerDestination.Overlay(WorkspaceOverlay.CommentariesInBibleTextModulesPicker),
    ),
    SettingsPointer(
        id = "toolbar_buttons",
        title = Res.string.settings_pointer_toolbar_buttons_title,
        whereHint = Res.string.settings_pointer_toolbar_buttons_hint,
        keywords = Res.string.settings_pointer_toolbar_buttons_keywords,
        destination = SettingsPointerDestination.Overlay(WorkspaceOverlay.BibleWindowControlButtons),
    ),
    SettingsPointer(
        id = "action_mode_buttons",
        title = Res.string.settings_pointer_action_mode_buttons_title,
        whereHint = Res.string.settings_pointer_action_mode_buttons_hint,
        keywords = Res.string.settings_pointer_action_mode_buttons_keywords,
        destination = SettingsPointerDestination.Overlay(
            WorkspaceOverlay.BibleActionModeButtons(BibleActionModeSubmode.SELECT),
        ),
    ),
    SettingsPointer(
        id = "dictionary_toolbar_buttons",
        title = Res.string.settings_pointer_dictionary_toolbar_buttons_title,
        whereHint = Res.string.settings_pointer_dictionary_toolbar_buttons_hint,
        keywords = Res.string.settings_pointer_dictionary_toolbar_buttons_keywords,
        destination = SettingsPointerDestination.Overlay(WorkspaceOverlay.DictionaryWindowControlButtons),
    ),
    SettingsPointer(
        id = "commentary_toolbar_buttons",
        title = Res.string.settings_pointer_commentary_toolbar_buttons_title,
        whereHint = Res.string.settings_pointer_commentary_toolbar_buttons_hint,
        keywords = Res.string.settings_pointer_commentary_toolbar_buttons_keywords,
        destination = SettingsPointerDestination.Overlay(WorkspaceOverlay.CommentaryWindowControlButtons),
    ),
    SettingsPointer(
        id = "book_abbreviations",
        title = Res.string.settings_pointer_book_abbreviations_title,
        whereHint = Res.string.settings_pointer_book_abbreviations_hint,
        keywords = Res.string.settings_pointer_book_abbreviations_keywords,
        destination = SettingsPointerDestination.Overlay(WorkspaceOverlay.BookAbbreviations),
    ),
    SettingsPointer(
        id = "bible_search",
        title = Res.string.settings_pointer_bible_search_title,
        whereHint = Res.string.settings_pointer_bible_search_hint,
        keywords = Res.string.settings_pointer_bible_search_keywords,
        destination = SettingsPointerDestination.Overlay(WorkspaceOverlay.BibleSearch("", true)),
    ),
    SettingsPointer(
        id = "annotations_list",
        title = Res.string.settings_pointer_annotations_list_title,
        whereHint = Res.string.settings_pointer_annotations_list_hint,
        keywords = Res.string.settings_pointer_annotations_list_keywords,
        destination = SettingsPointerDestination.Overlay(WorkspaceOverlay.Annotations(true)),
    ),
)

/** Window-bound pointers (content scale, Bible window features, style selection) need an
 *  active Bible window — without one they are filtered out. */
internal fun List<SettingsPointer>.availableFor(activeBibleWindowId: String?): List<SettingsPointer> =
    filter { pointer ->
        when (pointer.destination) {
            is SettingsPointerDestination.BibleWindowOverlay -> activeBibleWindowId != null
            is SettingsPointerDestination.Overlay -> true
        }
    }
