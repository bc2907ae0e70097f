package ua.fenvovan.mp.feature.shortcut

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.navigation.BibleHorizontalSwipeNavigation
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.shortcut.FrequentAction
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

/**
 * The workspace-backed [FrequentActionHandler]: executes the frequent actions a keyboard shortcut
 * or the popup menu dispatches. Everything it mutates stays in the workspace: workspace/window
 * state, Bible-window scroll, workspace preferences, screen orientation, or overlay push.
 * Bible-window scroll rides through [BibleScrollShortcutActions], resolved lazily via
 * [scrollActions].
 *
 * Every dependency is a seam, so the dispatch is unit-testable without Compose:
 *  - [windows] / [activeWindowId] — the workspace being addressed;
 *  - [profilePrefs] / [synchronizeBibleWindows] — the current workspace preferences;
 *  - [scrollActions] — the active Bible view model's scroll seam (null when nothing shows a Bible);
 *  - the `can*` predicates gate the "add" writes so a refused action reports `false` rather than
 *    silently no-op'ing;
 *  - the `on*` callbacks perform the actual mutation / side-effect.
 */
class WorkspaceFrequentActionHandler(
    private val windows: () -> List<WorkspaceWindow>,
    private val activeWindowId: () -> String?,
    private val profilePrefs: () -> ProfilePrefs?,
    private val synchronizeBibleWindows: () -> Boolean,
    /** The active Bible window's scroll seam; null if no Bible window shows. */
    private val scrollActions: () -> BibleScrollShortcutActions?,

    private val canAddBibleWindow: () -> Boolean,
    private val canAddNoteWindow: () -> Boolean,
    private val canAddDictionaryWindow: () -> Boolean,
    private val canAddCommentaryWindow: () -> Boolean,

    private val onPushOverlay: (WorkspaceOverlay) -> Unit,
    private val onOpenMainMenu: () -> Unit,
    private val onAddBibleWindow: () -> Unit,
    private val onAddNoteWindow: () -> Unit,
    private val onAddDictionaryWindow: () -> Unit,
    private val onAddCommentaryWindow: () -> Unit,
    private val onCloseWindow: (String) -> Unit,
    private val onActivateBibleWindow: (String) -> Unit,
    private val onSynchronizeChanged: (Boolean) -> Unit,
    private val onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    private val onNavigateHistoryBack: (String) -> Unit,
    private val onNavigateHistoryForward: (String) -> Unit,
    /** Navigate a Bible window to an explicit [BibleReference]. */
    private val onSelectBiblePosition: (String, BibleReference) -> Unit,
    /** Cycles the screen orientation; returns `false` when unavailable. */
    private val onCycleScreenOrientation: () -> Boolean,
    /** Dismiss the overlay entry above the workspace; `false` when none. */
    private val onDismissOverlayEntry: () -> Boolean,
    /** App back; `false` when not handled. */
    private val onAppBack: () -> Boolean,

    // Presence-aware Bible navigation catalog seams. Defaults are presence-unknown: an empty book
    // catalog and no known chapter counts.
    private val presentBookNumbersSorted: (moduleAbbreviation: String) -> List<Int> = { emptyList() },
    private val maxChapterNumberForBook: (moduleAbbreviation: String, bookNumber: Int) -> Int? = { _, _ -> null },
) : FrequentActionHandler {

    // The when is an expression over FrequentAction, so it must cover every entry, and each branch
    // must yield a Boolean. A false result means the action was refused or had nothing to act on.
    override fun handle(action: FrequentAction): Boolean = when (action) {
        FrequentAction.BIBLE_POSITION_KEYBOARD_ENTRY -> activeBibleWindowId()?.let { id ->
            onPushOverlay(WorkspaceOverlay.PositionEntry(id))
            true
        } ?: false

        // --- Bible-window scroll / navigation: delegate to the scroll seam.
        FrequentAction.SCREEN_FORWARD -> scrollActions()?.nextPage() ?: false
        FrequentAction.SCREEN_BACK -> scrollActions()?.previousPage() ?: false
        FrequentAction.NEXT_VERSE -> scrollActions()?.nextVerse() ?: false
        FrequentAction.PREVIOUS_VERSE -> scrollActions()?.previousVerse() ?: false
        FrequentAction.NEXT_PAGE -> scrollActions()?.nextPage() ?: false
        FrequentAction.PREVIOUS_PAGE -> scrollActions()?.previousPage() ?: false

        // --- Bible-window reference navigation: apply the pure swipe helpers to the
        //     active Bible window's position.
        FrequentAction.NEXT_CHAPTER -> applyBibleRelativeNavigation { ref, books, max ->
            BibleHorizontalSwipeNavigation.nextChapter(ref, books, max)
        }
        FrequentAction.PREVIOUS_CHAPTER -> applyBibleRelativeNavigation { ref, books, max ->
            BibleHorizontalSwipeNavigation.previousChapter(ref, books, max)
        }
        FrequentAction.NEXT_BOOK -> applyBibleRelativeNavigation { ref, books, _ ->
            BibleHorizontalSwipeNavigation.nextBook(ref, books)
        }
        FrequentAction.PREVIOUS_BOOK -> applyBibleRelativeNavigation { ref, books, _ ->
            BibleHorizontalSwipeNavigation.previousBook(ref, books)
        }

        FrequentAction.NAVIGATE_FORWARD -> activeBibleWindowId()?.let { id ->
            onNavigateHistoryForward(id)
            true
        } ?: false
        FrequentAction.NAVIGATE_BACKWARD -> activeBibleWindowId()?.let { id ->
            onNavigateHistoryBack(id)
            true
        } ?: false

        // --- Bible-window lifecycle.
        FrequentAction.BIBLE_WINDOW_CONTROL_BUTTON_ACTION -> {
            val bibleWindows = shownBibleWindows()
            // With zero or one shown Bible windows this adds one, and with two or more it closes
            // one. Repeated presses therefore move between one and two Bible windows.
            if (bibleWindows.size <= 1) {
                // Only 0/1 Bible windows show → it ADDs (gated).
                if (canAddBibleWindow()) { onAddBibleWindow(); true } else false
            } else {
                // >1 show → it CLOSEs the active (or last) one.
                (activeBibleWindowId() ?: bibleWindows.last().id).let { onCloseWindow(it); true }
            }
        }
        FrequentAction.ADD_BIBLE_WINDOW -> if (canAddBibleWindow()) { onAddBibleWindow(); true } else false
        FrequentAction.CLOSE_BIBLE_WINDOW -> activeBibleWindowId()?.let { id ->
            onCloseWindow(id)
            true
        } ?: false
        FrequentAction.TOGGLE_SYNCHRONIZE_WINDOWS -> {
            // The new value is the negation of a fresh read. Two quick presses only cancel out if
            // the first write is visible to the second read.
            onSynchronizeChanged(!synchronizeBibleWindows())
            true
        }

        // --- Non-Bible content windows (lifecycle only).
        FrequentAction.ADD_NOTES_WINDOW -> if (canAddNoteWindow()) { onAddNoteWindow(); true } else false
        FrequentAction.CLOSE_NOTES_WINDOW -> closeFirstWindowOfType { it is WorkspaceWindowContent.Notes }
        FrequentAction.ADD_DICTIONARY_WINDOW ->
            if (canAddDictionaryWindow()) { onAddDictionaryWindow(); true } else false
        FrequentAction.CLOSE_DICTIONARY_WINDOW -> closeFirstWindowOfType {
            it is WorkspaceWindowContent.Dictionary
        }
        FrequentAction.ADD_COMMENTARY_WINDOW ->
            if (canAddCommentaryWindow()) { onAddCommentaryWindow(); true } else false
        FrequentAction.CLOSE_COMMENTARY_WINDOW -> closeFirstWindowOfType {
            it is WorkspaceWindowContent.Commentary
        }

        // --- Workspace-preference toggles (through ProfilePrefs).
        //     Each FrequentAction flips its own balloon-opening flag.
        FrequentAction.TOGGLE_OPEN_DICTIONARY_TOPIC_IN_BALLOON -> toggleBalloon { prefs ->
            prefs.copy(
                bible = prefs.bible.copy(
                    balloon = prefs.bible.balloon.copy(
                        openingInBalloonDictionaryTopic = !prefs.bible.balloon.openingInBalloonDictionaryTopic,
                    ),
                ),
            )
        }
        FrequentAction.TOGGLE_OPEN_LEXICON_TOPIC_IN_BALLOON -> toggleBalloon { prefs ->
            prefs.copy(
                bible = prefs.bible.copy(
                    balloon = prefs.bible.balloon.copy(
                        openingInBalloonStrongTopic = !prefs.bible.balloon.openingInBalloonStrongTopic,
                    ),
                ),
            )
        }
        FrequentAction.TOGGLE_OPEN_COMMENTARIES_IN_BALLOON -> toggleBalloon { prefs ->
            prefs.copy(
                bible = prefs.bible.copy(
                    balloon = prefs.bible.balloon.copy(
                        openingInBalloonCommentary = !prefs.bible.balloon.openingInBalloonCommentary,
                    ),
                ),
            )
        }
        FrequentAction.TOGGLE_OPEN_FOOTNOTES_IN_BALLOON -> toggleBalloon { prefs ->
            prefs.copy(
                bible = prefs.bible.copy(
                    balloon = prefs.bible.balloon.copy(
                        openingInBalloonFootnote = !prefs.bible.balloon.openingInBalloonFootnote,
                    ),
                ),
            )
        }

        // --- Overlays / menus (push the matching popup-menu overlay).
        FrequentAction.OPEN_MAIN_MENU -> { onOpenMainMenu(); true }
        FrequentAction.OPEN_BIBLE_WINDOW_MENU -> activeBibleWindowId()?.let { id ->
            onPushOverlay(WorkspaceOverlay.BibleWindowFeatures(id))
            true
        } ?: false
        FrequentAction.OPEN_SCALE_SUBMENU -> activeBibleWindowId()?.let { id ->
            onPushOverlay(WorkspaceOverlay.WorkspaceContentScale(id))
            true
        } ?: false
        FrequentAction.OPEN_THEME_SUBMENU -> { onPushOverlay(WorkspaceOverlay.AppearanceStyle()); true }
        // The orientation callback's own result is returned, so an unavailable orientation change
        // reports false.
        FrequentAction.OPEN_SCREEN_SUBMENU -> onCycleScreenOrientation()
        FrequentAction.OPEN_SETTINGS -> { onPushOverlay(WorkspaceOverlay.WorkspaceSettings); true }
        // A Bible window must exist for search, but the overlay itself is pushed without a window
        // id.
        FrequentAction.OPEN_SEARCH_WINDOW ->
            if (activeBibleWindowId() != null) { onPushOverlay(WorkspaceOverlay.BibleSearch()); true } else false

        // --- Focus jumps (activate a Bible window).
        FrequentAction.ACTIVATE_BIBLE_WINDOW_1 -> activateBibleAt(0)
        FrequentAction.ACTIVATE_BIBLE_WINDOW_2 -> activateBibleAt(1)
        FrequentAction.ACTIVATE_BIBLE_WINDOW_3 -> activateBibleAt(2)
        FrequentAction.ACTIVATE_BIBLE_WINDOW_4 -> activateBibleAt(3)
        FrequentAction.ACTIVATE_BIBLE_WINDOW_5 -> activateBibleAt(4)
        FrequentAction.ACTIVATE_BIBLE_WINDOW_6 -> activateBibleAt(5)
        FrequentAction.ACTIVATE_BIBLE_WINDOW_7 -> activateBibleAt(6)
        FrequentAction.ACTIVATE_BIBLE_WINDOW_8 -> activateBibleAt(7)
        FrequentAction.ACTIVATE_BIBLE_WINDOW_9 -> activateBibleAt(8)

        // --- CLOSE_WINDOW dismisses the overlay above, else falls back to app back.
        FrequentAction.CLOSE_WINDOW -> if (onDismissOverlayEntry()) true else onAppBack()
    }

    /** The focused window when it shows a Bible, else the first Bible window; null otherwise. */
    private fun activeBibleWindowId(): String? {
        val activeId = activeWindowId()
        val ws = windows()
        // A null or stale active id matches nothing, so the fallback applies. The fallback takes
        // the first Bible window in workspace order without checking shown, unlike
        // shownBibleWindows.
        val active = ws.firstOrNull { it.id == activeId }
        if (active != null && active.content is WorkspaceWindowContent.Bible) return active.id
        return ws.firstOrNull { it.content is WorkspaceWindowContent.Bible }?.id
    }

    /** The shown Bible windows, in workspace order. */
    private fun shownBibleWindows(): List<WorkspaceWindow> =
        windows().filter { it.shown && it.content is WorkspaceWindowContent.Bible }

    /** Activate the [index]-th shown Bible window; false when there are fewer Bible windows. */
    private fun activateBibleAt(index: Int): Boolean {
        // The index is zero-based and counts only shown Bible windows. With shown windows [Bible,
        // Notes, Bible], ACTIVATE_BIBLE_WINDOW_2 passes index 1 and activates the third window.
        val target = shownBibleWindows().getOrNull(index) ?: return false
        onActivateBibleWindow(target.id)
        return true
    }

    /** Close the first shown window whose content matches [predicate]; false when none does. */
    private fun closeFirstWindowOfType(predicate: (WorkspaceWindowContent) -> Boolean): Boolean {
        // Only shown windows qualify, and the first match in workspace order is closed. One press
        // closes at most one window of that type.
        val target = windows().firstOrNull { it.shown && predicate(it.content) } ?: return false
        onCloseWindow(target.id)
        return true
    }

    /** Flip a workspace-preference flag through [ProfilePrefs]; false when prefs are unavailable. */
    private fun toggleBalloon(transform: (ProfilePrefs) -> ProfilePrefs): Boolean {
        // Without prefs no callback fires. The transform receives the current snapshot and returns
        // a copy with exactly one balloon flag inverted.
        val prefs = profilePrefs() ?: return false
        onProfilePrefsChanged(transform(prefs))
        return true
    }

    /**
     * Apply a presence-aware [navigate] to the active Bible window's position. Resolves the active
     * Bible window + its position + the presence-aware catalog seams, applies the pure helper, and
     * routes the resulting ref to the window's position flow. False when there is no active Bible
     * window or the helper hits a boundary (no movement).
     */
    private fun applyBibleRelativeNavigation(
        navigate: (
            BibleReference,
            List<Int>,
            (bookNumber: Int) -> Int?,
        ) -> BibleReference?,
    ): Boolean {
        val windowId = activeBibleWindowId() ?: return false
        // windows() is read again here rather than reusing the earlier lookup. The safe cast plus
        // null return handles the window no longer existing or no longer showing a Bible.
        val bible = windows().firstOrNull { it.id == windowId }?.content as? WorkspaceWindowContent.Bible
            ?: return false
        // The helper returns null at a boundary, such as the last chapter of the last present
        // book. In that case no position is selected and the action reports false.
        val next = navigate(
            bible.currentBibleReference(),
            presentBookNumbersSorted(bible.moduleAbbreviation),
            { bookNumber -> maxChapterNumberForBook(bible.moduleAbbreviation, bookNumber) },
        ) ?: return false
        // The id resolved at the start is used, so the reference is routed to the same window its
        // current position was read from.
        onSelectBiblePosition(windowId, next)
        return true
    }
}
