package ua.fenvovan.mp.feature.shortcut

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.navigation.BibleHorizontalSwipeNavigation
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeAction
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

/**
 * Routes a horizontal two-finger swipe to its [HorizontalSwipeAction]:
 * - `NEXT_VERSE` / `PREVIOUS_VERSE` → passthrough into [BibleScrollShortcutActions].
 * - chapter and book actions → [onSelectBiblePosition] with a position computed by
 *   [BibleHorizontalSwipeNavigation].
 * - `NAVIGATE_BACK` / `NAVIGATE_FORWARD` / `NAVIGATION_HISTORY` → the history callbacks.
 * - `NONE` does nothing.
 *
 * All inputs are injected as lambdas so the routing is unit-testable.
 */
class WorkspaceHorizontalSwipeHandler(
    private val windows: () -> List<WorkspaceWindow>,
    private val onSelectBiblePosition: (windowId: String, target: BibleReference) -> Unit,
    private val onNavigateHistoryBack: (windowId: String) -> Unit,
    private val onNavigateHistoryForward: (windowId: String) -> Unit,
    private val onOpenNavigationHistory: (windowId: String) -> Unit,
    private val presentBookNumbersSorted: (moduleAbbreviation: String) -> List<Int> = { emptyList() },
    private val maxChapterNumberForBook: (moduleAbbreviation: String, bookNumber: Int) -> Int? = { _, _ -> null },
    private val scrollActions: () -> BibleScrollShortcutActions? = { null },
) {

    /**
     * Dispatches the horizontal swipe [action] for [windowId] (the window the pointer was
     * over). Returns whether the swipe was handled.
     */
    fun handle(windowId: String, action: HorizontalSwipeAction): Boolean {
        // Verse-level passthrough into the scroll actions.
        when (action) {
            // Verse actions are handled before the window lookup, so they do not depend on
            // windowId or on the window showing a Bible. With no scroll actions available they
            // report the swipe as unhandled.
            HorizontalSwipeAction.NONE -> return false
            HorizontalSwipeAction.NEXT_VERSE -> return scrollActions()?.nextVerse() ?: false
            HorizontalSwipeAction.PREVIOUS_VERSE -> return scrollActions()?.previousVerse() ?: false
            else -> Unit
        }

        // An unknown windowId or a non-Bible window ends here with false, for every remaining
        // action including the history ones.
        val window = windows().firstOrNull { it.id == windowId }
        val bible = window?.content as? WorkspaceWindowContent.Bible ?: return false
        val current = bible.currentBibleReference()
        val presentBooks = presentBookNumbersSorted(bible.moduleAbbreviation)
        // Binds the module abbreviation so the navigation helpers only ever pass a book number.
        val maxChapterForBook: (Int) -> Int? = { bookNumber ->
            maxChapterNumberForBook(bible.moduleAbbreviation, bookNumber)
        }

        // The NEXT_VERSE and PREVIOUS_VERSE branches at the end are never reached, because of the
        // early returns. They are listed only so this when stays exhaustive without an else.
        return when (action) {
            HorizontalSwipeAction.NEXT_CHAPTER ->
                selectPosition(
                    windowId,
                    BibleHorizontalSwipeNavigation.nextChapter(current, presentBooks, maxChapterForBook),
                )

            HorizontalSwipeAction.BEGINNING_OF_CHAPTER_OR_PREVIOUS_CHAPTER ->
                selectPosition(
                    windowId,
                    BibleHorizontalSwipeNavigation.previousChapter(current, presentBooks, maxChapterForBook),
                )

            HorizontalSwipeAction.NEXT_BOOK ->
                selectPosition(
                    windowId,
                    BibleHorizontalSwipeNavigation.nextBook(current, presentBooks),
                )

            HorizontalSwipeAction.PREVIOUS_BOOK ->
                selectPosition(
                    windowId,
                    BibleHorizontalSwipeNavigation.previousBook(current, presentBooks),
                )

            // History actions always report the swipe as handled, whether or not there is history
            // to move through.
            HorizontalSwipeAction.NAVIGATE_BACK -> {
                onNavigateHistoryBack(windowId)
                true
            }

            HorizontalSwipeAction.NAVIGATE_FORWARD -> {
                onNavigateHistoryForward(windowId)
                true
            }

            // No-op for non-Bible windows like the rest of this handler.
            HorizontalSwipeAction.NAVIGATION_HISTORY -> {
                onOpenNavigationHistory(windowId)
                true
            }

            HorizontalSwipeAction.NONE,
            HorizontalSwipeAction.NEXT_VERSE,
            HorizontalSwipeAction.PREVIOUS_VERSE,
            -> false
        }
    }

    // A null target means the helper found no position, so the callback is skipped and the swipe
    // counts as unhandled.
    private fun selectPosition(windowId: String, target: BibleReference?): Boolean {
        if (target == null) return false // no predecessor / successor → nothing
        onSelectBiblePosition(windowId, target)
        return true
    }
}
