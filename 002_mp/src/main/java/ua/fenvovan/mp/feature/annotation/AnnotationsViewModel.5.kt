package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo

class AnnotationsViewModel(
    private val repository: AnnotationCollectionRepository,
    private val versificationCoordinator: VersificationCoordinator,
    private val moduleStructureRepository: BibleModuleStructureRepository,
    private val now: () -> String = { "" },
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    private val scope: CoroutineScope,
) {
    val stateFlow = MutableStateFlow(AnnotationsState())
    private var profilePrefs: ProfilePrefs = ProfilePrefs()
    private var activeCollectionId: String = ""
    private var moduleAbbreviation: String = ""
    private var collection: AnnotationCollection? = null
    private var bookAbbreviationByNumber: Map<Int, String> = emptyMap()
    private var loadJob: Job? = null

    // Snapshot of [collection] for which the cached usage counts
    // ([AnnotationsState.categoryUsageCounts] /
    // [AnnotationsState.annotationsPerCitationSymbol]) were last computed.
    // Reset to null to force a fresh count.
    private var usageCountsSource: AnnotationCollection? = null

    // Held while the collection editor is open; sync-triggered reloads are
    // skipped meanwhile so the editor's in-memory drafts are not overwritten.
    private var editorHold: SyncApplyHoldHandle? = null

    fun onSyncedCollectionMayHaveChanged() {
        // While a collection is open in the editor, skip the reload so the
        // in-memory editor drafts are not clobbered. The reload runs only when
        // a collection is actually loaded or selected.
        if (editorHold != null) return
        // Nothing has been loaded or selected yet, so there is nothing to refresh.
        if (stateFlow.value.collectionId.isBlank() && activeCollectionId.isBlank()) return
        loadCollection()
    }

    private fun loadCollection() {
        // Cancelling the previous load keeps an older, slower load from writing its collection and
        // state after a newer one has started.
        loadJob?.cancel()
        loadJob = scope.launch {
            updateState {
                it.copy(
                    isLoading = true,
                )
            }
            // With no active collection chosen, the collection with id "main" is loaded.
            val collectionId = activeCollectionId.ifBlank { "main" }
            val loadedCollection = repository.ensureCollection(collectionId, now())
            collection = loadedCollection
            // Collection (re)loaded: force a fresh usage-count pass.
            usageCountsSource = null
            // Prepare every versification the collection references.
            val referenced = loadedCollection.annotations.mapNotNull { it.versificationId }.toSet()
            // The coordinator is not called when no annotation carries a versification id.
            if (referenced.isNotEmpty()) {
                versificationCoordinator.ensureVersificationIdsPrepared(referenced)
            }
            updateState {
                it.copy(
                    isLoading = false,
                    collectionId = collectionId,
                    categories = loadedCollection.categories,
                    loadError = null,
                    annotationCount = loadedCollection.annotations.size,
                )
            }
            // Runs after the state update, so the rebuild sees the new collection id and
            // categories.
            rebuildItems()
        }
    }

    private fun loadBookAbbreviations() {
        val module = moduleAbbreviation
        if (module.isBlank()) return
        scope.launch {
            val infos = moduleStructureRepository.listBookDescriptors(module)
                .associate { it.bookNumber to it.abbreviation.ifBlank { it.title } }
            bookAbbreviationByNumber = overlayAbbreviations(module, infos)
            // In the annotation editor only the range text is refreshed;
            // otherwise the item list is rebuilt.
            if (stateFlow.value.editorKind == AnnotationsEditorKind.ANNOTATION) {
                refreshEditorRangeUi()
            } else {
                rebuildItems()
            }
        }
    }

    private fun loadBookInfos() {
        val module = moduleAbbreviation
        if (module.isBlank()) return
        scope.launch {
            // Abbreviation: resolved overlay first, then the descriptor's own
            // abbreviation, then its title.
            val descriptors = moduleStructureRepository.listBookDescriptors(module)
            val genericAbbreviations = descriptors.associate { it.bookNumber to it.abbreviation.ifBlank { it.title } }
            val resolvedAbbreviations = overlayAbbreviations(module, genericAbbreviations)
            val bookInfos = descriptors.map {
                BookSetBookInfo(
                    bookNumber = it.bookNumber,
                    abbreviation = resolvedAbbreviations[it.bookNumber] ?: it.abbreviation.ifBlank { it.title },
                    longName = it.longName.ifBlank { it.title },
                )
            }
            updateState {
                it.copy(
                    availableBookInfos = bookInfos,
                )
            }
        }
    }

    private suspend fun overlayAbbreviations(module: String, generic: Map<Int, String>): Map<Int, String> {
        // Without a resolver the generic map is returned unchanged.
        val resolver = bookAbbreviationResolver ?: return generic
        // Uses the profile's active abbreviation sets as they are when this runs.
        val sets = profilePrefs.bookAbbreviation.activeSetNames
        return resolver.overlayForModule(module, generic, sets)
    }
}
