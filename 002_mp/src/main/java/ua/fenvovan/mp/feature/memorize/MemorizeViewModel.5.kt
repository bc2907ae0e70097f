/*
 * Shows a memorize collection as two lists, passages still to memorize and passages already
 * memorized, and keeps them in a shared MutableStateFlow of MemorizeState. rebuildVisibleItems
 * drives the list: it filters allPassages by memorizedAt, turns each passage into a list item
 * whose start is converted to the current versification, sorts the items and then starts loading
 * verse text. Verse loading runs in one tracked coroutine that patches items by passage id. Moving
 * selected passages saves the whole collection through the repository, writes the saved result
 * back into the state and rebuilds the list.
 */
package ua.fenvovan.mp.feature.memorize

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.memorize.MemorizeCollection
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.memorize.MemorizePassage
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan

@StabilityInferred(parameters = 0)
public class MemorizeViewModel(
    private val repository: MemorizeCollectionRepository,
    private val versificationCoordinator: VersificationCoordinator,
    private val verseListPlainTextLoader: BibleVerseListPlainTextLoader,
    private val now: () -> String,
    /** Scope for the view model's coroutines. */
    private val scope: CoroutineScope,
    private val stateFlow: MutableStateFlow<MemorizeState>,
) {
    companion object

    /** The collection being shown, once loaded. */
    private var collection: MemorizeCollection? = null

    /**
     * Used by formatReference for book labels. A missing key falls back to the plain book number,
     * so book 43 with no entry shows as "43 3:16".
     */
    private var bookAbbreviationByNumber: Map<Int, String> = emptyMap()

    /**
     * The running verse-load coroutine. It is cancelled before each new load, so only the newest
     * load writes verse text into visibleItems.
     */
    private var listVersesJob: Job? = null

    /** Rebuilds [MemorizeState.visibleItems] from all passages, the current collection tab and sorting. */
    private fun rebuildVisibleItems() {
        // One snapshot gives listMode, sorting and allPassages from the same state.
        val snapshot = stateFlow.value
        val all = snapshot.allPassages
        val filtered = when (snapshot.listMode) {
            MemorizeListMode.TO_MEMORIZE -> all.filter { it.memorizedAt == null }
            MemorizeListMode.MEMORIZED -> all.filter { it.memorizedAt != null }
        }
        stateFlow.update {
            it.copy(visibleItems = sortItems(filtered.map(::toListItem), snapshot.sorting))
        }
        // Reads the state again so the load works on the sorted items that were just stored.
        loadListVerses(stateFlow.value.visibleItems)
    }

    private fun sortItems(items: List<MemorizeListItem>, sorting: MemorizeListSorting): List<MemorizeListItem> =
        when (sorting) {
            // The date orders break ties on passage id, so passages with equal timestamps keep a
            // fixed order. In the TO_MEMORIZE list every memorizedAt is null, so both
            // DATE_MEMORIZED orders reduce to id order.
            MemorizeListSorting.DATE_ADDED_DESC ->
                items.sortedWith(
                    compareByDescending<MemorizeListItem> { it.passage.createdAt }.thenBy { it.passage.id },
                )
            MemorizeListSorting.DATE_ADDED_ASC ->
                items.sortedWith(
                    compareBy<MemorizeListItem> { it.passage.createdAt }.thenBy { it.passage.id },
                )
            // Sorts by the converted start, with a null verse counted as 1. There is no id
            // tiebreak, so sortedWith, which is stable, keeps the filtered order for equal
            // positions.
            MemorizeListSorting.BIBLE_POSITION ->
                items.sortedWith(
                    compareBy(
                        { it.currentStart.bookNumber },
                        { it.currentStart.chapterNumber },
                        { it.currentStart.verseNumber ?: 1 },
                    ),
                )
            MemorizeListSorting.DATE_MEMORIZED_DESC ->
                items.sortedWith(
                    compareByDescending<MemorizeListItem> { it.passage.memorizedAt }.thenBy { it.passage.id },
                )
            MemorizeListSorting.DATE_MEMORIZED_ASC ->
                items.sortedWith(
                    compareBy<MemorizeListItem> { it.passage.memorizedAt }.thenBy { it.passage.id },
                )
        }

    /** Builds a list item whose start is converted to the current versification. */
    private fun toListItem(passage: MemorizePassage): MemorizeListItem {
        val start = toCurrentStart(passage)
        return MemorizeListItem(passage = passage, currentStart = start, reference = formatReference(start, passage))
    }

    private fun toCurrentStart(passage: MemorizePassage): BibleReference {
        // A blank module abbreviation becomes null. The coordinator then maps the stored start
        // from the passage's versification into the current one.
        val stored = BibleReferenceNative(
            bookNumber = passage.bookNumber,
            chapterNumber = passage.startChapter,
            verseNumber = passage.startVerse,
            versificationId = passage.versificationId,
            bibleModuleAbbr = passage.bibleModuleAbbr.ifBlank { null },
        )
        return versificationCoordinator.currentVersification.toCurrent(stored, passage.versificationId)
    }

    private fun formatReference(start: BibleReference, passage: MemorizePassage): String {
        val bookLabel = bookAbbreviationByNumber[start.bookNumber] ?: start.bookNumber.toString()
        // True only when the start and end chapter and verse are all equal, which means the
        // passage is a single verse.
        val endAbsoluteChapter =
            passage.startChapter == passage.endChapter && passage.startVerse == passage.endVerse
        // The start uses the converted reference and shows a null verse as 1.
        val head = "$bookLabel ${start.chapterNumber}:${start.verseNumber ?: 1}"
        if (endAbsoluteChapter) return head
        // A range shows its end in the passage's stored coordinates.
        return "$head\u2013${passage.endChapter}:${passage.endVerse}"
    }

    /**
     * Loads verse text for [items] that don't have it yet; a newer call cancels the previous load.
     */
    private fun loadListVerses(items: List<MemorizeListItem>) {
        // Only items without verse text are loaded. Items that already have text keep it.
        val toLoad = items.filter { it.verses.isEmpty() }
        // The old load is cancelled before the empty check, so a rebuild that needs nothing still
        // stops a stale load.
        listVersesJob?.cancel()
        if (toLoad.isEmpty()) return
        listVersesJob = scope.launch {
            // Sequential: each passage is loaded before the next one starts.
            for (item in toLoad) {
                val verses = loadPassageVerses(item.passage)
                // Items are matched by passage id against the current visibleItems. If the list
                // was rebuilt and the item is gone, nothing changes.
                stateFlow.update { state ->
                    val updated = state.visibleItems.map {
                        if (it.passage.id == item.passage.id) it.copy(verses = verses)
                        else it
                    }
                    state.copy(visibleItems = updated)
                }
            }
        }
    }

    private suspend fun loadPassageVerses(passage: MemorizePassage): List<List<BibleVerseListTextSpan>> {
        // The return inside ifEmpty leaves the whole function, so a passage with a blank module
        // gets no verses and the loader is never called.
        val moduleAbbr = passage.bibleModuleAbbr.trim().ifEmpty { return emptyList() }
        // A failed load yields no verses.
        val spans = runCatching {
            verseListPlainTextLoader.loadSpansForNativeRange(
                moduleAbbr = moduleAbbr,
                bookNumber = passage.bookNumber,
                startChapter = passage.startChapter,
                startVerse = passage.startVerse,
                endChapter = passage.endChapter,
                endVerse = passage.endVerse,
                versificationId = passage.versificationId,
                inlineNumbering = BibleVerseListPlainTextLoader.InlineNumbering.MULTI_VERSE_ONLY,
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
        // Turns the flat span list into one span list per verse.
        return BibleVerseListTextSpan.groupedIntoVerses(spans)
    }

    private fun toggleExpanded(passageId: String) {
        stateFlow.update {
            val expanded = it.expandedIds.toMutableSet()
            // remove returns false when the id was absent, and only then is the id added, so each
            // call flips membership.
            if (!expanded.remove(passageId)) expanded.add(passageId)
            it.copy(expandedIds = expanded)
        }
    }

    private fun enterSelection(passageId: String) {
        stateFlow.update {
            // Starts a new selection that holds only this passage and closes both confirm dialogs.
            it.copy(selectedIds = setOf(passageId), showDeleteConfirm = false, showMoveConfirm = false)
        }
    }

    private fun toggleSelection(passageId: String) {
        stateFlow.update {
            val selected = it.selectedIds.toMutableSet()
            if (!selected.remove(passageId)) selected.add(passageId)
            // Emptying the selection closes any open delete or move confirm.
            val nothingSelected = selected.isEmpty()
            it.copy(
                selectedIds = selected,
                showDeleteConfirm = it.showDeleteConfirm && !nothingSelected,
                showMoveConfirm = it.showMoveConfirm && !nothingSelected,
            )
        }
    }

    /** Moves the selected passages to the opposite list, keeping their ids. */
    private fun moveSelectedToOpposite() {
        val snapshot = stateFlow.value
        val ids = snapshot.selectedIds
        // Does nothing if nothing is selected or if the collection has not been loaded.
        if (ids.isEmpty()) return
        val current = collection ?: return
        // Moving out of TO_MEMORIZE stamps the passage with the current time; moving back clears it.
        val move = snapshot.listMode == MemorizeListMode.TO_MEMORIZE
        // A single timestamp is used both as memorizedAt and as the save time passed to
        // saveCollection.
        val timestamp = now()
        val moved = current.passages.map { passage ->
            when {
                passage.id !in ids -> passage
                move -> passage.copy(memorizedAt = timestamp)
                else -> passage.copy(memorizedAt = null)
            }
        }
        val updated = current.copy(passages = moved)
        scope.launch {
            // The collection returned by the repository replaces the local copy, so later moves
            // start from what was saved.
            val saved = repository.saveCollection(updated, timestamp)
            collection = saved
            stateFlow.update {
                it.copy(
                    name = saved.name,
                    allPassages = saved.passages,
                    selectedIds = emptySet(),
                    showDeleteConfirm = false,
                    showMoveConfirm = false,
                )
            }
            // Runs after allPassages is updated, so the moved passages drop out of the current
            // list and verse loading restarts for the new list.
            rebuildVisibleItems()
        }
    }

}
