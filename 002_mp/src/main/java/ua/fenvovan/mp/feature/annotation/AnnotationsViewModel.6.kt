/*
 * Builds and holds the annotation list screen state in a single state flow, rebuilding it from the
 * loaded collection whenever filters or sorting change. Rebuilding filters annotations by category
 * and optional book set, maps each to a list item whose start is converted into the current
 * versification, sorts the items and then starts loading verse texts for them. Per-category usage
 * counts and verse texts are computed in coroutines, and each new request cancels the previous job
 * so stale results are dropped. Most work returns early until `collection` is set, and verse text
 * work also needs a non-blank module abbreviation. Category editing only switches the editor kind
 * and draft in the state, and saving hands the draft to a coroutine.
 */
package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.annotation.AnnotationsSorting
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader

/**
 * The preferences and shown-features values are `var` so they can be replaced later;
 * `bibleShownFeaturesChanged` swaps in new features.
 */
class AnnotationsViewModel(
    private val versificationCoordinator: VersificationCoordinator,
    private val dispatcherProvider: DispatcherProvider,
    private var profilePrefs: ProfilePrefs,
    private var bibleShownFeatures: BibleShownFeatures,
) {

    /**
     * No dispatcher is given, so launched coroutines run on `Dispatchers.Default`; `SupervisorJob`
     * keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob())

    private val stateFlow = MutableStateFlow(AnnotationsState())

    /**
     * Blank means no module: verse texts load as empty and references are converted with a null
     * module.
     */
    private var moduleAbbreviation: String = ""
    private var currentReference: BibleReference? = null
    private var collection: AnnotationCollection? = null
    private var bookAbbreviationByNumber: Map<Int, String> = emptyMap()
    private var usageCountsJob: Job? = null
    /**
     * Records which collection the current `usageCounts` were computed from; it is reset to null
     * on every invalidation.
     */
    private var usageCountsSource: AnnotationCollection? = null
    private var verseTextLoadJob: Job? = null

    private fun rebuildItems() {
        val loaded = collection ?: return
        val current = stateFlow.value
        val categoryId = current.selectedCategoryId
        // The id `"all"` keeps every category.
        val categoryFiltered = loaded.annotations.filter { annotation ->
            categoryId == "all" || annotation.categoryId == categoryId
        }
        val filtered = if (current.useBookSetFilter) {
            val allowed = BookSetResolver.resolveBookNumbersOrUnfiltered(
                current.bookSet,
                profilePrefs.bookSets.customBookSets,
                currentReference?.bookNumber,
            )
            // A null result from the resolver means the book set imposes no restriction.
            if (allowed == null) {
                categoryFiltered
            } else {
                categoryFiltered.filter { annotation -> annotation.bookNumber in allowed }
            }
        } else {
            categoryFiltered
        }
        val items = filtered
            .map { annotation ->
                val start = annotation.toCurrentStart()
                AnnotationsListItem(
                    annotation,
                    loaded.category(annotation.categoryId),
                    start,
                    formatReference(start, annotation),
                )
            }
            .sortItems(current.sorting)

        updateState { it.copy(collection = loaded, items = items) }
        // Runs after the state update because it reads the new items from the state flow.
        loadVerseTextsForCurrentItems()
    }

    private fun requestUsageCounts() {
        val loaded = collection ?: return
        // Cancels a running count and clears the old counts first, so the picker never shows
        // numbers from an earlier collection.
        usageCountsJob?.cancel()
        usageCountsSource = null
        stateFlow.update { it.copy(usageCounts = null) }

        usageCountsJob = scope.launch {
            val counts = withContext(dispatcherProvider.default) {
                // For annotations in categories A, A and B this yields {A=2, B=1}; categories with
                // no annotations get no entry.
                loaded.annotations.groupingBy { it.categoryId }.eachCount()
            }
            // The collection may have been replaced while the counts were being computed.
            if (collection !== loaded) return@launch
            usageCountsSource = loaded
            updateState { it.copy(usageCounts = counts) }
        }
    }

    private fun invalidateUsageCounts(reloadIfPickerVisible: Boolean = true) {
        usageCountsJob?.cancel()
        usageCountsSource = null
        // The editor kind is read before the update so the reload only happens while the
        // move-to-category picker is open.
        val shouldReload = reloadIfPickerVisible &&
            stateFlow.value.editorKind == AnnotationsEditorKind.MOVE_TO_CATEGORY
        updateState { it.copy(usageCounts = null) }
        if (shouldReload) {
            requestUsageCounts()
        }
    }

    private fun bibleShownFeaturesChanged(features: BibleShownFeatures) {
        // Equal features skip the reload, so repeated notifications cost nothing.
        if (bibleShownFeatures == features) return
        bibleShownFeatures = features
        loadVerseTextsForCurrentItems()
        val draft = stateFlow.value.annotationDraft
        if (stateFlow.value.editorKind == AnnotationsEditorKind.ANNOTATION) {
            loadVersePreview(draft)
        }
    }

    private fun loadVerseTextsForCurrentItems() {
        val current = stateFlow.value
        // When verses are hidden, existing texts are blanked, and the state is only written if
        // some item still holds text.
        if (!current.listInfoType.showsVerses) {
            // Verses are not shown: drop any verse texts loaded earlier.
            if (current.items.any { it.verseText.isNotEmpty() }) {
                updateState { state -> state.copy(items = state.items.map { it.copy(verseText = "") }) }
            }
            return
        }
        val module = moduleAbbreviation
        if (module.isBlank()) return

        val items = current.items
        if (items.isEmpty()) return

        // Only the newest load may fill in texts; an older job could otherwise overwrite them with
        // results for a previous item list.
        verseTextLoadJob?.cancel()
        verseTextLoadJob = scope.launch {
            // Works on the item list captured above, not on whatever the state holds when the job
            // runs.
            loadVerseTexts(items)
        }
    }

    private suspend fun loadVerseText(annotation: Annotation): String {
        val module = moduleAbbreviation
        if (module.isBlank()) return ""
        // Copies the annotation's stored range and versification into a draft so list items and
        // the editor preview build text the same way.
        val draft = AnnotationsAnnotationDraft(
            bookNumber = annotation.bookNumber,
            startChapter = annotation.startChapter,
            startVerse = annotation.startVerse,
            endChapter = annotation.endChapter,
            endVerse = annotation.endVerse,
            versificationId = annotation.versificationId,
        )
        return buildVersePreviewText(module, draft)
    }

    private fun verseInlineNumbering(): BibleVerseListPlainTextLoader.InlineNumbering =
        if (bibleShownFeatures.showVersesNumbering) {
            BibleVerseListPlainTextLoader.InlineNumbering.ALL_VERSES
        } else {
            BibleVerseListPlainTextLoader.InlineNumbering.NONE
        }

    private fun List<AnnotationsListItem>.sortItems(sorting: AnnotationsSorting): List<AnnotationsListItem> {
        return when (sorting) {
            // Sorts by start position after conversion to the current versification; a null verse
            // number sorts before any number, and full ties keep filter order because the sort is
            // stable.
            AnnotationsSorting.BIBLE_ORDER -> sortedWith(
                compareBy<AnnotationsListItem>(
                    { it.start.bookNumber },
                    { it.start.chapterNumber },
                    { it.start.verseNumber },
                )
            )

            // Comments compare case-insensitively, so "apple" and "Apple" tie and then order by
            // id.
            AnnotationsSorting.COMMENT -> sortedWith(
                compareBy<AnnotationsListItem, String>(String.CASE_INSENSITIVE_ORDER) { it.annotation.comment }
                    .thenBy { it.annotation.id }
            )

            AnnotationsSorting.CREATED_ASC -> sortedWith(
                compareBy<AnnotationsListItem> { it.annotation.createdAt }
                    .thenBy { it.annotation.id }
            )

            // Newest first, but equal timestamps still fall back to ascending id.
            AnnotationsSorting.CREATED_DESC -> sortedWith(
                compareByDescending<AnnotationsListItem> { it.annotation.createdAt }
                    .thenBy { it.annotation.id }
            )

            AnnotationsSorting.MODIFIED_ASC -> sortedWith(
                compareBy<AnnotationsListItem> { it.annotation.modifiedAt }
                    .thenBy { it.annotation.id }
            )

            AnnotationsSorting.MODIFIED_DESC -> sortedWith(
                compareByDescending<AnnotationsListItem> { it.annotation.modifiedAt }
                    .thenBy { it.annotation.id }
            )
        }
    }

    /**
     * Only the start verse is converted; the end chapter and verse stay in the annotation's own
     * versification.
     */
    private fun Annotation.toCurrentStart(): BibleReference =
        versificationCoordinator.currentVersification.toCurrent(
            BibleReferenceNative(
                bookNumber = bookNumber,
                chapterNumber = startChapter,
                verseNumber = startVerse,
                versification = versificationId,
                moduleAbbreviation = moduleAbbreviation.ifBlank { null },
            ),
            versificationId,
        )

    /**
     * Same conversion as `toCurrentStart`, but for explicit coordinates rather than an
     * annotation's start.
     */
    private fun toCurrentReference(
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
        versificationId: String,
    ): BibleReference =
        versificationCoordinator.currentVersification.toCurrent(
            BibleReferenceNative(
                bookNumber = bookNumber,
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
                versification = versificationId,
                moduleAbbreviation = moduleAbbreviation.ifBlank { null },
            ),
            versificationId,
        )

    private fun formatReference(start: BibleReference, annotation: Annotation): String {
        // Falls back to the book number when no abbreviation is known, for example "43 3:16".
        val book = bookAbbreviationByNumber[start.bookNumber] ?: start.bookNumber.toString()
        // A start without a verse number is shown as verse 1.
        val secondary = start.verseNumber ?: 1
        // Start 3:16 and end 3:16 give "Jn 3:16"; end 3:18 gives "Jn 3:16–3:18", with the end
        // taken unconverted from the annotation.
        return if (annotation.startChapter == annotation.endChapter && annotation.startVerse == annotation.endVerse) {
            "$book ${start.chapterNumber}:$secondary"
        } else {
            "$book ${start.chapterNumber}:$secondary\u2013${annotation.endChapter}:${annotation.endVerse}"
        }
    }

    private fun startAddCategory() {
        // The hold is marked before the editor state changes.
        markEditorHold()
        updateState {
            it.copy(
                editorKind = AnnotationsEditorKind.CATEGORY,
                categoryDraft = AnnotationsCategoryDraft(),
            )
        }
    }

    private fun startEditCategory(categoryId: String) {
        // `"all"` is the filter that shows every category, not a stored category, so it cannot be
        // edited; unknown ids are ignored too.
        if (categoryId == "all") return
        val category = collection?.category(categoryId) ?: return
        markEditorHold()
        updateState {
            it.copy(
                editorKind = AnnotationsEditorKind.CATEGORY,
                categoryDraft = AnnotationsCategoryDraft(id = category.id, name = category.name),
            )
        }
    }

    private fun saveCategory() {
        val draft = stateFlow.value.categoryDraft
        // Blank names are ignored; the trimmed name is passed on alongside the untouched draft.
        val name = draft.name.trim()
        if (name.isEmpty()) return

        scope.launch {
            saveCategoryDraft(draft, name)
        }
    }

}
