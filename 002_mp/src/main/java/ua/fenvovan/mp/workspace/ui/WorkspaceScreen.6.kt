package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.di.BibleWindowFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.bible.position.SavedBibleNavigationHistory
import ua.fenvovan.mp.feature.bible.navigation.BibleNavigationHistory
import ua.fenvovan.mp.feature.bible.rendering.supportsWideWindowTextContentWidthLimit
import ua.fenvovan.mp.feature.bible.window.BibleWindowActionModeSubmodeButtons
import ua.fenvovan.mp.feature.bible.window.BibleWindowControlActions
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.bibleWordActionStripLabel
import ua.fenvovan.mp.shared.generated.resources.*

@Composable
private fun bibleWindowControlButtons(
    currentBibleReference: BibleReference?,
    navigationHistory: SavedBibleNavigationHistory = SavedBibleNavigationHistory.EMPTY,
    takingIntoAccountModuleInNavigationHistory: Boolean = true,
    hyperlinkWordAction: BibleWordAction = BibleWordAction.DICTIONARIES_THEN_STRONG_LEXICONS,
    wordLookupActionTextButtonMaxStandardWidths: Int = 3,
    canGoToNextBibleModule: Boolean = false,
    hasModuleIntroduction: Boolean = false,
    shownFeatures: BibleShownFeatures? = null,
): List<WindowControlButtonDescriptor> {
    // A null reference means no chapter is shown, so every chapter-dependent button is disabled.
    // The history lambda is remembered with the flag as its key, so a new lambda is created only
    // when that flag changes.
    val hasChapter = currentBibleReference != null
    // Back/Forward availability is derived from the saved navigation history.
    val history = BibleNavigationHistory(
        navigationHistory,
        remember(takingIntoAccountModuleInNavigationHistory) { { takingIntoAccountModuleInNavigationHistory } },
    )
    // The null from the unsupported content-width branch is dropped by listOfNotNull, so that
    // button is left out rather than shown disabled. The action-mode submode descriptors are
    // appended after all fixed buttons. The word lookup button's textSize is clamped to 1..9, so 0
    // becomes 1 and 12 becomes 9.
    return BibleWindowControlActions.requiringHandlers(
        listOfNotNull(
            WindowControlButtonDescriptor(
                id = "find_in_text",
                label = Res.string.bible_window_control_button_find_in_text,
                imageVector = FenvoVanIcons.findInPage,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "bible_search",
                label = Res.string.workspace_menu_bible_search,
                imageVector = FenvoVanIcons.bibleSearch,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "random_verse",
                label = Res.string.workspace_menu_random_verse,
                imageVector = FenvoVanIcons.randomVerse,
                enabled = hasChapter,
                tooltip = Res.string.tip_go_to_random_verse,
                longPressTooltip = Res.string.tip_long_touch_configure_random_verse,
            ),
            WindowControlButtonDescriptor(
                id = "navigate_back",
                label = Res.string.bible_window_control_button_navigate_back,
                imageVector = FenvoVanIcons.originalArrowBackDot,
                enabled = history.isNavigationBackPossible,
                longPressTooltip = Res.string.bible_window_control_button_navigation_history,
            ),
            WindowControlButtonDescriptor(
                id = "navigate_forward",
                label = Res.string.bible_window_control_button_navigate_forward,
                imageVector = FenvoVanIcons.originalArrowForwardDot,
                enabled = history.isNavigationForwardPossible,
                longPressTooltip = Res.string.bible_window_control_button_navigation_history,
            ),
            WindowControlButtonDescriptor(
                id = "navigation_history",
                label = Res.string.bible_window_control_button_navigation_history,
                imageVector = FenvoVanIcons.materialHistory,
                tooltip = Res.string.tip_navigation_history_strong_cross_references,
            ),
            WindowControlButtonDescriptor(
                id = "maximize_bible_window",
                label = Res.string.bible_window_control_button_maximize,
                imageVector = FenvoVanIcons.originalUnfoldMore,
            ),
            // Offered only where the platform supports limiting the text content width.
            if (supportsWideWindowTextContentWidthLimit()) {
                // No enabled flag is passed, so this descriptor keeps the constructor's default
                // enabled state whether or not a chapter is shown.
                WindowControlButtonDescriptor(
                    id = "content_width",
                    label = Res.string.bible_window_control_button_content_width,
                    imageVector = FenvoVanIcons.widthFull,
                )
            } else null,
            WindowControlButtonDescriptor(
                id = "previous_book",
                label = Res.string.bible_window_control_button_previous_book,
                imageVector = FenvoVanIcons.originalArrowLeft,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "previous_chapter",
                label = Res.string.bible_window_control_button_previous_chapter,
                imageVector = FenvoVanIcons.chevronLeft,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "previous_verse",
                label = Res.string.bible_window_control_button_previous_verse,
                imageVector = FenvoVanIcons.chevronUp,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "next_verse",
                label = Res.string.bible_window_control_button_next_verse,
                imageVector = FenvoVanIcons.chevronDown,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "next_chapter",
                label = Res.string.bible_window_control_button_next_chapter,
                imageVector = FenvoVanIcons.chevronRight,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "next_book",
                label = Res.string.bible_window_control_button_next_book,
                imageVector = FenvoVanIcons.originalArrowRight,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "next_bible_module",
                label = Res.string.bible_window_control_button_next_bible_module,
                imageVector = FenvoVanIcons.originalFastForward,
                enabled = canGoToNextBibleModule,
            ),
            WindowControlButtonDescriptor(
                id = "favorite_bible_module",
                label = Res.string.title_favorite_bible_module,
                imageVector = FenvoVanIcons.originalBibleStar,
            ),
            WindowControlButtonDescriptor(
                id = "current_subheading",
                label = Res.string.bible_window_control_button_current_subheading,
                imageVector = FenvoVanIcons.subheadings,
                enabled = hasChapter,
            ),
            // Its text is the short name of the configured word lookup action.
            WindowControlButtonDescriptor(
                id = "word_lookup_action",
                label = Res.string.bible_window_control_word_lookup,
                imageVector = FenvoVanIcons.bibleSearch,
                text = bibleWordActionStripLabel(hyperlinkWordAction),
                textSize = wordLookupActionTextButtonMaxStandardWidths.coerceIn(1, 9),
            ),
            WindowControlButtonDescriptor(
                id = "text_to_speech",
                label = Res.string.bible_window_control_button_text_to_speech,
                imageVector = FenvoVanIcons.playDot,
                enabled = hasChapter,
                longPressTooltip = Res.string.tip_long_touch_tts_options,
            ),
            WindowControlButtonDescriptor(
                id = "module_introduction",
                label = Res.string.bible_window_control_button_module_introduction,
                imageVector = FenvoVanIcons.info,
                enabled = hasModuleIntroduction,
                longPressTooltip = Res.string.tip_long_touch_book_introduction,
            ),
            WindowControlButtonDescriptor(
                id = "features",
                label = Res.string.bible_window_control_button_features,
                imageVector = FenvoVanIcons.eventList,
            ),
        ) + BibleWindowActionModeSubmodeButtons.descriptors(hasChapter, shownFeatures)
    )
}

/**
 * Opens the find panel of the given window if it is closed and closes it if it is open. The new
 * value is the inverse of that window's current findInBook.open state.
 */
private fun toggleBibleWindowFindPanel(bibleWindowDependencies: BibleWindowFeatureDependencies, windowId: String) {
    // The view model is looked up by window id, so only that window's panel changes.
    val windowViewModel = bibleWindowDependencies.viewModelForWindow(windowId)
    // The event carries the target open state rather than a bare toggle, so it is computed from
    // the state value read at call time.
    windowViewModel.onEvent(
        BibleWindowUiEvent.FindPanelToggled(!windowViewModel.state.value.findInBook.open),
    )
}
