/*
 * Builds workspace window values for the Bible, commentary, dictionary and notes panes,
 * normalizing their text fields as it goes. It also picks free ids for new windows and finds or
 * reshows hidden ones. Each id helper returns the bare base name while no window uses it, and
 * otherwise the lowest free suffix from 2 up. That suffix is read back through the private prefix
 * parsers. The list helpers never mutate their input; they return a new list or the same one.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.profile.bible.position.SavedBibleNavigationHistory
import ua.fenvovan.mp.domain.profile.dictionary.SavedPairedTopicNavigationHistory
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowBounds
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

object WorkspaceWindowFactory {

    /**
     * A blank module abbreviation falls back to "KJV+". A null reportedCurrentReference becomes
     * currentReference, so both start out equal. Unlike commentary windows, Bible windows default
     * to synchronizeWindow = false.
     */
    fun createBibleWindow(
        id: String,
        moduleAbbreviation: String,
        currentReference: BibleReference,
        bounds: WorkspaceWindowBounds,
        zIndex: Float,
        reportedCurrentReference: BibleReference? = null,
        synchronizeWindow: Boolean = false,
        shown: Boolean = true,
        navigationHistory: SavedBibleNavigationHistory = SavedBibleNavigationHistory.EMPTY,
        favoriteModuleAbbreviation: String = "",
        preFavoriteModuleAbbreviation: String = "",
    ): WorkspaceWindow = WorkspaceWindow(
        id = id,
        content = WorkspaceWindowContent.Bible(
            moduleAbbreviation = moduleAbbreviation.ifBlank { "KJV+" },
            currentReference = currentReference,
            reportedCurrentReference = reportedCurrentReference ?: currentReference,
            synchronizeWindow = synchronizeWindow,
            navigationHistory = navigationHistory,
            favoriteModuleAbbreviation = favoriteModuleAbbreviation,
            preFavoriteModuleAbbreviation = preFavoriteModuleAbbreviation,
        ),
        bounds = bounds,
        zIndex = zIndex,
        shown = shown,
    )

    /**
     * The module abbreviation is only trimmed, with no fallback for blank, so a blank input stays
     * empty. Synchronization defaults to on, and a null reportedCurrentReference copies
     * currentReference.
     */
    fun createCommentaryWindow(
        id: String,
        moduleAbbreviation: String,
        currentReference: BibleReference,
        bounds: WorkspaceWindowBounds,
        zIndex: Float,
        showMode: CommentaryShowMode = CommentaryShowMode.CURRENT_VERSE,
        reportedCurrentReference: BibleReference? = null,
        synchronizeWindow: Boolean = true,
        shown: Boolean = true,
        hyperlink: CommentaryHyperlinkData? = null,
        tappedFootnoteMarker: String? = null,
    ): WorkspaceWindow = WorkspaceWindow(
        id = id,
        content = WorkspaceWindowContent.Commentary(
            moduleAbbreviation = moduleAbbreviation.trim(),
            currentReference = currentReference,
            reportedCurrentReference = reportedCurrentReference ?: currentReference,
            showMode = showMode,
            synchronizeWindow = synchronizeWindow,
            hyperlink = hyperlink,
            tappedFootnoteMarker = tappedFootnoteMarker,
        ),
        bounds = bounds,
        zIndex = zIndex,
        shown = shown,
    )

    /**
     * The defaults route moduleAbbreviation and topic into one side of the pair by mode. With
     * strongLexiconMode = true they fill the lexicon fields and leave the dictionary fields empty;
     * otherwise the reverse. Explicitly passed values override this routing, and all four are
     * trimmed.
     */
    fun createDictionaryWindow(
        id: String,
        moduleAbbreviation: String,
        topic: String,
        bounds: WorkspaceWindowBounds,
        zIndex: Float,
        shown: Boolean = true,
        strongLexiconMode: Boolean = false,
        dictionaryModuleAbbreviation: String = if (strongLexiconMode) "" else moduleAbbreviation,
        lexiconModuleAbbreviation: String = if (strongLexiconMode) moduleAbbreviation else "",
        dictionaryTopic: String = if (strongLexiconMode) "" else topic,
        lexiconTopic: String = if (strongLexiconMode) topic else "",
        pairedTopicNavigationHistory: SavedPairedTopicNavigationHistory =
            SavedPairedTopicNavigationHistory.EMPTY,
    ): WorkspaceWindow = WorkspaceWindow(
        id = id,
        content = WorkspaceWindowContent.Dictionary(
            strongLexiconMode = strongLexiconMode,
            dictionaryModuleAbbreviation = dictionaryModuleAbbreviation.trim(),
            lexiconModuleAbbreviation = lexiconModuleAbbreviation.trim(),
            dictionaryTopic = dictionaryTopic.trim(),
            lexiconTopic = lexiconTopic.trim(),
            pairedTopicNavigationHistory = pairedTopicNavigationHistory,
        ),
        bounds = bounds,
        zIndex = zIndex,
        shown = shown,
    )

    /**
     * Paths lose surrounding whitespace and then slashes, so " /a/b/ " becomes "a/b". A note path
     * that ends up empty becomes null, as does blank countdown text. A zero or negative end time
     * is stored as 0.
     */
    fun createNoteWindow(
        id: String,
        currentFolderPath: String = "",
        currentNotePath: String? = null,
        countdownInfo: String? = null,
        countdownEndTimeMs: Long = 0L,
        bounds: WorkspaceWindowBounds,
        zIndex: Float,
        shown: Boolean = true,
    ): WorkspaceWindow = WorkspaceWindow(
        id = id,
        content = WorkspaceWindowContent.Notes(
            currentFolderPath = currentFolderPath.trim().trim('/'),
            currentNotePath = currentNotePath?.trim()?.trim('/')?.takeIf { it.isNotEmpty() },
            countdownInfo = countdownInfo.takeIf { !it.isNullOrBlank() },
            countdownEndTimeMs = countdownEndTimeMs.takeIf { it > 0L } ?: 0L,
        ),
        bounds = bounds,
        zIndex = zIndex,
        shown = shown,
    )

    /**
     * Example: ids main_bible, bible_2 and bible_4 give used numbers {2, 4}, so the result is
     * "bible_3".
     */
    fun nextBibleWindowId(windows: List<WorkspaceWindow>): String {
        // The base id wins whenever it is absent, even if numbered ids such as bible_2 remain.
        if (windows.none { it.id == "main_bible" }) {
            return "main_bible"
        }

        val usedNumbers = windows.mapNotNull { window -> bibleWindowNumberOrNull(window.id) }.toSet()
        // The search is unbounded but always ends, because the used set is finite.
        val nextNumber = generateSequence(2) { it + 1 }
            .first { it !in usedNumbers }
        return "bible_$nextNumber"
    }

    fun nextCommentaryWindowId(windows: List<WorkspaceWindow>): String {
        if (windows.none { it.id == "commentary" }) {
            return "commentary"
        }

        val usedNumbers = windows.mapNotNull { window -> commentaryWindowNumberOrNull(window.id) }.toSet()
        val nextNumber = generateSequence(2) { it + 1 }
            .first { it !in usedNumbers }
        return "commentary_$nextNumber"
    }

    fun nextDictionaryWindowId(windows: List<WorkspaceWindow>): String {
        if (windows.none { it.id == "dictionary" }) {
            return "dictionary"
        }

        val usedNumbers = windows.mapNotNull { window -> dictionaryWindowNumberOrNull(window.id) }.toSet()
        val nextNumber = generateSequence(2) { it + 1 }
            .first { it !in usedNumbers }
        return "dictionary_$nextNumber"
    }

    /**
     * Works the same way as the Bible id helper, with "note" as the base and "note_" as the
     * numbered prefix.
     */
    fun nextNoteWindowId(windows: List<WorkspaceWindow>): String {
        if (windows.none { it.id == "note" }) {
            return "note"
        }

        val usedNumbers = windows.mapNotNull { window -> noteWindowNumberOrNull(window.id) }.toSet()
        val nextNumber = generateSequence(2) { it + 1 }
            .first { it !in usedNumbers }
        return "note_$nextNumber"
    }

    // Ids without a numeric suffix rank as number 1.
    fun nextClosedWindow(
        windows: List<WorkspaceWindow>,
        matches: (WorkspaceWindow) -> Boolean,
    ): WorkspaceWindow? = windows
        .filter { window -> !window.shown && matches(window) }
        .minByOrNull { window -> window.id.substringAfterLast('_', missingDelimiterValue = "").toIntOrNull() ?: 1 }

    /**
     * Moves the window with the given id to the end of the list, marking it shown with the new
     * zIndex. It does not check whether the window was hidden. An unknown id returns the input
     * list unchanged.
     */
    fun withClosedWindowShownAtEnd(
        windows: List<WorkspaceWindow>,
        id: String,
        zIndex: Float,
    ): List<WorkspaceWindow> {
        // If several windows share the id, the first one's data is kept.
        val window = windows.firstOrNull { it.id == id } ?: return windows
        // filterNot drops every entry with this id, so duplicates collapse into the single
        // appended copy.
        return windows.filterNot { it.id == id } + window.copy(
            zIndex = zIndex,
            shown = true,
        )
    }

    /**
     * takeIf rejects ids that lacked the prefix, because removePrefix returns them unchanged.
     * "main_bible" and "bible_x" therefore both yield null and never count as used numbers.
     */
    private fun bibleWindowNumberOrNull(id: String): Int? = id
        .removePrefix("bible_")
        .takeIf { it != id }
        ?.toIntOrNull()

    private fun commentaryWindowNumberOrNull(id: String): Int? = id
        .removePrefix("commentary_")
        .takeIf { it != id }
        ?.toIntOrNull()

    private fun dictionaryWindowNumberOrNull(id: String): Int? = id
        .removePrefix("dictionary_")
        .takeIf { it != id }
        ?.toIntOrNull()

    /**
     * Same parse as for Bible ids, so "note" itself and non-numeric suffixes return null.
     */
    private fun noteWindowNumberOrNull(id: String): Int? = id
        .removePrefix("note_")
        .takeIf { it != id }
        ?.toIntOrNull()
}
