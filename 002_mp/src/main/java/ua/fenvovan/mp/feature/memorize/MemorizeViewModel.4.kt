/*
 * Keeps the memorize screen's state in a MutableStateFlow and recomputes the visible passage list
 * from the loaded collection whenever filters change. The rebuild filters passages by list mode,
 * then by selected tags, then by the parsed filter text. It sorts the result and publishes tags
 * and items, then loads verses. Book abbreviations come from the module structure repository,
 * optionally overlaid by the resolver, and load in a coroutine on the given scope before the
 * rebuild. Toggling a tag updates the state first, so the rebuild reads the new selection.
 */
package ua.fenvovan.mp.feature.memorize

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.memorize.MemorizeCollection
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.profile.ProfilePrefs

class MemorizeViewModel(
    private val repository: MemorizeCollectionRepository,
    private val moduleStructureRepository: BibleModuleStructureRepository,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    private val scope: CoroutineScope,
    private var profilePrefs: ProfilePrefs,
) {
    private val stateFlow = MutableStateFlow(MemorizeState())
    private var windowModuleAbbreviation: String = ""
    private var collection: MemorizeCollection? = null
    /**
     * Book number to display abbreviation; reset to empty when no module abbreviation can be
     * found.
     */
    private var bookAbbreviationByNumber: Map<Int, String> = emptyMap()

    /**
     * Loads the book abbreviations of the window's module (or of the first passage's module)
     * and rebuilds the visible list, then optionally opens the preview of the given passage.
     */
    private fun loadBookAbbreviationsThenRebuild(thenOpenPassageId: String? = null) {
        // A blank window module falls back to the first passage's module; with no passages the
        // result is blank and the early branch runs.
        val abbr = windowModuleAbbreviation.ifBlank { collection?.passages?.firstOrNull()?.bibleModuleAbbr ?: "" }
        val module = abbr.trim()
        if (module.isBlank()) {
            bookAbbreviationByNumber = emptyMap()
            rebuildVisibleItems()

            thenOpenPassageId?.let { openPreview(it) }
            return
        }
        // The map is filled asynchronously, so in both branches the preview is opened only after
        // the rebuild.
        scope.launch {
            val descriptors = moduleStructureRepository.listBookDescriptors(module)
            // A descriptor with a blank abbreviation is shown by its title instead.
            val loaded = descriptors.associate { it.bookNumber to (it.abbreviation.ifBlank { it.title }) }
            // Without a resolver the module's own abbreviations are used as they are.
            bookAbbreviationByNumber = bookAbbreviationResolver?.overlayForModule(
                moduleAbbr = module,
                moduleStandard = loaded,
                activeSets = profilePrefs.bookAbbreviation.activeSetNames,
            ) ?: loaded
            rebuildVisibleItems()

            thenOpenPassageId?.let { openPreview(it) }
        }
    }

    private fun toggleTag(tag: String) {
        stateFlow.update { current ->
            val next = if (current.selectedTags.contains(tag)) current.selectedTags - tag else current.selectedTags + tag
            current.copy(selectedTags = next)
        }
        rebuildVisibleItems()
    }

    private fun rebuildVisibleItems() {
        // Nothing is published until a collection is set.
        val collectionValue = collection ?: return
        val current = stateFlow.value
        val modeFiltered = collectionValue.passages.filter { passage ->
            when (current.listMode) {
                MemorizeListMode.TO_MEMORIZE -> !passage.isMemorized
                MemorizeListMode.MEMORIZED -> passage.isMemorized
            }
        }
        val availableTags = modeFiltered
            .flatMap { it.tags }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
        // Selected tags absent from the current mode's passages are dropped. For example, after
        // switching to MEMORIZED, a tag used only by unmemorized passages is deselected.
        val selectedTags = current.selectedTags.filter { it in availableTags }.toSet()
        val tagFiltered = if (selectedTags.isEmpty()) modeFiltered else modeFiltered.filter { passage ->
            selectedTags.all { selected -> passage.tags.any { it.trim() == selected } }
        }
        val query = SearchQuery.parse(current.filterText)
        val searchFiltered = if (query.blank) tagFiltered else tagFiltered.filter { passage ->
            val item = toListItem(passage)
            query.matchesAnyField(
                listOf(item.referenceLabel, passage.bibleModuleAbbr, passage.tags.joinToString(" "))
            )
        }
        // Keep already loaded verses of items whose text source has not changed.
        val previousItems = current.items.associateBy { it.passage.id }
        val items = sortItems(
            searchFiltered.map { passage ->
                val item = toListItem(passage)
                val previous = previousItems[passage.id]
                // The previous verses are kept only when the text source is unchanged; otherwise
                // the fresh item arrives without them.
                if (previous != null && previous.hasSameTextSourceAs(passage)) item.copy(verses = previous.verses) else item
            },
            current.sorting,
        )
        stateFlow.update {
            it.copy(selectedTags = selectedTags, availableTags = availableTags, items = items)
        }
        // Runs after the state update, on the sorted list just published.
        loadListVerses(items)
    }

    companion object
}
