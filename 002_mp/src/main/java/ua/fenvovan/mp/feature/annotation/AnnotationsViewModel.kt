/*
 * Drives the annotations screen: onEvent turns each UI event into an inline state copy or a call
 * to a named handler, and every change lands in one MutableStateFlow read through state. Loading
 * runs open, then loadCollection, which fetches the collection and prepares its versifications,
 * then rebuildItems, which filters, converts and sorts the items, then
 * loadVerseTextsForCurrentItems; the asynchronous steps cancel their own earlier jobs first. The
 * collection, profilePrefs, moduleAbbreviation and currentReference sit in fields that later
 * handlers read, and many handlers return early until a collection is loaded. Profile updates,
 * navigation and shares leave as commands; opening an editor takes a sync-apply hold.
 */
package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlin.time.Clock
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.DateTimeFormatter
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.annotation.AnnotationIds
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ua.fenvovan.mp.feature.annotation.AnnotationsUiEvent.*
import kotlinx.coroutines.delay
import ua.fenvovan.mp.domain.annotation.AnnotationsListInfoType
import ua.fenvovan.mp.domain.annotation.AnnotationsSorting
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.annotation.AnnotationActiveCategory
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan
import ua.fenvovan.mp.domain.annotation.AnnotationPaths
import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.feature.module.ExportIntoCommentaryModuleFormValues
import kotlin.collections.toMutableSet
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue

private const val FILTER_DEBOUNCE_MS = 400L

/**
 * Each repository call made here takes its timestamp from now, and newId is passed to mergedFrom;
 * both can be replaced through the constructor. When bookAbbreviationResolver is null,
 * overlayAbbreviations hands back the descriptor abbreviations unchanged.
 */
class AnnotationsViewModel(
    internal val repository: AnnotationCollectionRepository,
    private val versificationCoordinator: VersificationCoordinator,
    private val syncApplyGate: SyncApplyGate,
    private val dispatcherProvider: DispatcherProvider,
    private val moduleDataSource: BibleModuleRepository,
    private val moduleStructureRepository: BibleModuleStructureRepository,
    private val verseListPlainTextLoader: BibleVerseListPlainTextLoader,
    private val dateTimeFormatter: DateTimeFormatter,
    /** Current timestamp as a string. Injectable. */
    internal val now: () -> String = { Clock.System.now().toString() },
    /** Returns a fresh annotation id. Injectable. */
    internal val newId: () -> String = { AnnotationIds.newId() },
    /** Optional resolver of book abbreviations; `null` when none is supplied. */
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    // ---------------------------------------------------------------------
    // Private reducers used by onEvent.
    // ---------------------------------------------------------------------

    /**
     * ViewModel-lifetime scope on [DispatcherProvider.main]. `SupervisorJob` so a child
     * coroutine failure doesn't cascade.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    /** Live UI state. Owned here and exposed read-only via [state]. */
    internal val stateFlow = MutableStateFlow(AnnotationsState())

    /** Read-only projection of [stateFlow]. */
    val state: StateFlow<AnnotationsState> = stateFlow.asStateFlow()

    /** Outbound Screen-directed commands (navigation, transient events), with a buffered capacity. */
    private val commandsChannel = Channel<AnnotationsUiCommand>(Channel.BUFFERED)

    /** Flow surface over [commandsChannel]. */
    val commands: Flow<AnnotationsUiCommand> = commandsChannel.receiveAsFlow()

    /** Active profile preferences; defaults to [ProfilePrefs.DEFAULT]. */
    private var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT

    /** Id of the active Collection. Defaults to the built-in `"main"` Collection. */
    private var activeCollectionId: String = "main"

    /** Active module's short name. */
    private var moduleAbbreviation: String = ""

    /** Last known Bible reference. */
    private var currentReference: BibleReference? = null

    /** Bible features shown for the active profile. */
    private var bibleShownFeatures: BibleShownFeatures = BibleShownFeatures.DEFAULT

    /** Last loaded annotation collection. */
    internal var collection: AnnotationCollection? = null

    /** `bookNumber → abbreviation` map. Empty by default. */
    private var bookAbbreviationByNumber: Map<Int, String> = emptyMap()

    /** Debounce job for filter changes. */
    private var filterDebounceJob: Job? = null

    /** In-flight load job. */
    private var loadJob: Job? = null

    /** In-flight Collection-usage count query. */
    private var usageCountsJob: Job? = null

    /** Collection the usage counts were computed from. */
    private var usageCountsSource: AnnotationCollection? = null

    /** In-flight verse preview job. */
    internal var versePreviewJob: Job? = null

    /** In-flight verse text load job. */
    private var verseTextLoadJob: Job? = null

    /** In-flight report job. */
    private var reportJob: Job? = null

    /** [SyncApplyGate] hold, if one is taken. */
    private var editorHold: SyncApplyHoldHandle? = null

    // Single dispatch point for the screen. Plain flag changes are applied inline with
    // updateState; events that load data, persist preferences, start jobs or send commands go to a
    // named handler. Some inline branches change more than one flag, e.g. ExitSelection both
    // empties the selection and closes the overflow menu.
    fun onEvent(event: AnnotationsUiEvent) {
        when (event) {
            is Open -> open(event)
            Close -> close()
            is FilterTextChanged -> filterTextChanged(event.text)
            is OverflowMenuExpandedChanged -> updateState {
                it.copy(
                    overflowMenuExpanded = event.expanded,
                )
            }
            ExitSelection -> updateState {
                it.copy(
                    selectedIds = emptySet(),
                    overflowMenuExpanded = false,
                )
            }
            is ToggleItemSelection -> toggleItemSelection(event.annotationId)
            is ItemClicked -> itemClicked(event.item)
            is CategoryFilterSelected -> categoryFilterSelected(event.categoryId)
            is CategoryDropdownExpandedChanged -> updateState {
                it.copy(
                    categoryDropdownExpanded = event.expanded,
                )
            }
            RequestCategoryUsageCounts -> requestUsageCounts()
            is SortingSelected -> sortingSelected(event.sorting)
            OpenListSettings -> openListSettings()
            DismissListSettings -> dismissListSettings()
            CycleListInfoType -> cycleListInfoType()
            is ListInfoTypeSelected -> listInfoTypeSelected(event.infoType)
            is UseTextSearchFilterChanged -> useTextSearchFilterChanged(event.enabled)
            is UseBookSetFilterChanged -> useBookSetFilterChanged(event.enabled)
            is ShowCategoryAlwaysChanged -> showCategoryAlwaysChanged(event.enabled)
            is ShowTimestampsChanged -> showTimestampsChanged(event.enabled)
            // Starting either book-set flow also hides the list settings sheet; CloseBookSetFlow
            // only clears bookSetFlowStart and does not bring the sheet back.
            OpenBookSetSelector -> updateState {
                it.copy(
                    bookSetFlowStart = BookSetSelectionFlowStart.SELECTOR,
                    showListSettings = false,
                )
            }
            OpenIndividualBooks -> updateState {
                it.copy(
                    bookSetFlowStart = BookSetSelectionFlowStart.INDIVIDUAL,
                    showListSettings = false,
                )
            }
            CloseBookSetFlow -> updateState {
                it.copy(
                    bookSetFlowStart = null,
                )
            }
            is BookSetApplied -> bookSetApplied(event)
            // DismissEditor stops at the discard prompt when the annotation draft has unsaved
            // changes; ConfirmDiscardAnnotationChanges calls the same handler with discardChanges
            // = true, which skips that check and closes the editor.
            DismissEditor -> dismissEditor()
            ConfirmDiscardAnnotationChanges -> dismissEditor(discardChanges = true)
            // Cancelling the discard prompt only hides it; the editor and its draft stay exactly
            // as they were.
            CancelDiscardAnnotationChanges -> updateState {
                it.copy(showDiscardAnnotationChangesConfirm = false)
            }
            AddCategory -> startAddCategory()
            is EditCategory -> startEditCategory(event.categoryId)
            is CategoryDraftChanged -> updateState {
                it.copy(
                    categoryDraft = event.draft,
                )
            }
            SaveCategory -> saveCategory()
            is RequestDeleteCategory -> requestDeleteCategory(event.categoryId)
            // Clearing categoryPendingDeleteId matters: confirmDeleteCategory returns at once when
            // it is null, so a confirm arriving after the dismissal deletes nothing.
            DismissDeleteCategoryConfirm -> updateState {
                it.copy(showDeleteCategoryConfirm = false, categoryPendingDeleteId = null)
            }
            is ConfirmDeleteCategory -> confirmDeleteCategory(event.deleteAnnotations)
            AddAnnotation -> startAddAnnotation()
            is EditAnnotation -> startEditAnnotation(event.annotationId)
            is AnnotationDraftChanged -> {
                // The previous draft is read before the update so the range comparison below still
                // sees the old values. Any draft edit also hides a pending discard prompt.
                val previousDraft = stateFlow.value.annotationDraft
                updateState {
                    it.copy(
                        annotationDraft = event.draft,
                        showDiscardAnnotationChangesConfirm = false,
                    )
                }
                // Labels and the verse preview are rebuilt only when hasSameVerseRangeAs reports a
                // different range, so edits that leave the range as it sees it do not reload the
                // preview.
                if (!event.draft.hasSameVerseRangeAs(previousDraft)) {
                    refreshEditorRangeUi()
                }
            }
            is CategoryMenuExpandedChanged -> updateState {
                it.copy(categoryMenuExpanded = event.expanded)
            }
            is MaximizeCommentEntryChanged -> setMaximizeCommentEntry(event.maximize)
            OpenFromPositionPicker -> openPositionPicker(AnnotationPositionPickerTarget.FROM)
            OpenToPositionPicker -> openPositionPicker(AnnotationPositionPickerTarget.TO)
            DismissPositionPicker -> updateState { it.copy(positionPickerTarget = null) }
            is PositionPicked -> applyPickedPosition(event.reference)
            SaveAnnotation -> saveAnnotation()
            // Resets scheduleScrollToAnnotationId to null once the screen reports the scroll
            // handled, so later state emissions do not ask for the same scroll again.
            ScrollToAnnotationConsumed -> updateState { it.copy(scheduleScrollToAnnotationId = null) }
            RequestDeleteConfirm -> updateState { it.copy(showDeleteConfirm = true) }
            DismissDeleteConfirm -> updateState { it.copy(showDeleteConfirm = false) }
            ConfirmDelete -> confirmDelete()
            // The move picker shows per-category counts, so the query starts right after the
            // editor kind switches; invalidateUsageCounts later re-runs it only while this editor
            // kind is still active.
            OpenMoveToCategory -> {
                updateState {
                    it.copy(
                        editorKind = AnnotationsEditorKind.MOVE_TO_CATEGORY,
                        overflowMenuExpanded = false,
                    )
                }
                requestUsageCounts()
            }
            is MoveSelectedToCategory -> moveSelectedToCategory(event.categoryId)
            is BibleShownFeaturesChanged -> bibleShownFeaturesChanged(event.features)
            is ProfilePrefsChanged -> {
                // The incoming prefs replace the stored ones wholesale before anything reads them.
                // applyProfileListPrefs copies the list settings into state and calls
                // rebuildItems, which already reloads verse texts; the extra call below cancels
                // that job and starts one over the same items, and it is the only reload when no
                // collection is loaded yet.
                profilePrefs = event.content
                applyProfileListPrefs()
                loadVerseTextsForCurrentItems()
            }
            is ActiveCollectionChanged -> if (event.collectionId != activeCollectionId) {
                // Reloading only on a real change keeps a repeated event for the same id from
                // cancelling an in-flight load and refetching the collection.
                activeCollectionId = event.collectionId
                loadCollection()
            }
            // The collections-flow events only switch collectionsFlow; the merge itself happens in
            // mergeFromCollection, which also closes the flow.
            OpenCollectionsManager -> updateState { it.copy(collectionsFlow = AnnotationsCollectionsFlow.MANAGE) }
            OpenMergeFromCollection -> updateState {
                it.copy(collectionsFlow = AnnotationsCollectionsFlow.MERGE_PICK)
            }
            DismissCollectionsManager -> updateState {
                it.copy(collectionsFlow = AnnotationsCollectionsFlow.NONE)
            }
            is MergeFromCollection -> mergeFromCollection(event.collectionId)
            is ShareVisible -> shareVisible(event)
            OpenReportOptions -> updateState {
                it.copy(
                    showReportOptions = true,
                    overflowMenuExpanded = false,
                )
            }
            // Dismissing the report options also hides the group-by-category prompt;
            // pendingReportFormat keeps its value and is cleared only after a report has been
            // built.
            DismissReportOptions -> updateState {
                it.copy(showReportOptions = false, showReportGroupByCategoryConfirm = false)
            }
            is ReportIncludeVersesChanged -> updateState {
                it.copy(reportIncludeVerses = event.enabled)
            }
            is ReportIncludeCommentsChanged -> updateState {
                it.copy(reportIncludeComments = event.enabled)
            }
            is ReportIncludeTimestampsChanged -> updateState {
                it.copy(reportIncludeTimestamps = event.enabled)
            }
            is RequestReportFormat -> requestReportFormat(event.format)
            DismissReportGroupByCategoryConfirm -> updateState {
                it.copy(showReportGroupByCategoryConfirm = false)
            }
            is ConfirmReport -> confirmReport(event)
            OpenExportToCollection -> openExportToCollection()
            DismissExportToCollection -> updateState {
                it.copy(showExportToCollection = false)
            }
            is ConfirmExportToCollection -> confirmExportToCollection(event.collectionId)
            ConfirmExportOverwrite -> confirmExportOverwrite()
            // With exportOverwritePendingId back to null, a later ConfirmExportOverwrite returns
            // without exporting anything.
            DismissExportOverwrite -> updateState { it.copy(exportOverwritePendingId = null) }
            OpenExportIntoCommentary -> updateState {
                it.copy(showExportIntoCommentary = true)
            }
            DismissExportIntoCommentary -> updateState {
                it.copy(
                    showExportIntoCommentary = false,
                )
            }
            is ExportIntoCommentarySucceeded -> exportIntoCommentarySucceeded(event.values)
        }
    }

    private fun open(event: Open) {
        // Fields are overwritten before any load starts, because loadCollection,
        // loadBookAbbreviations and rebuildItems read profilePrefs, moduleAbbreviation and
        // currentReference at the time they run.
        profilePrefs = event.profilePrefs
        // A blank collection id falls back to the main collection.
        val nextCollectionId = event.activeCollectionId.ifBlank { "main" }
        // Compared after trimming, so a module name differing only by surrounding spaces, e.g. "
        // ABC " against a stored "ABC", does not count as a change and does not refetch
        // abbreviations.
        val moduleChanged = moduleAbbreviation != event.moduleAbbreviation.trim()
        moduleAbbreviation = event.moduleAbbreviation.trim()
        currentReference = event.currentReference
        bibleShownFeatures = event.bibleShownFeatures

        // An open editor or position picker survives reopening the same, already loaded collection.
        val current = stateFlow.value
        // Only the annotation or category editor, or an open position picker, counts as a session
        // worth keeping; the move-to-category picker does not. The check reads activeCollectionId
        // before it is replaced and also needs the state to show that same collection fully
        // loaded.
        val preserveEditingSession = (
            current.editorKind == AnnotationsEditorKind.ANNOTATION ||
                current.editorKind == AnnotationsEditorKind.CATEGORY ||
                current.positionPickerTarget != null
            ) &&
            activeCollectionId == nextCollectionId &&
            current.collectionId == nextCollectionId &&
            !current.isLoading

        activeCollectionId = nextCollectionId

        // Keeping the session skips both the state reset and the collection reload; only the
        // selection and the overflow menu are cleared.
        if (preserveEditingSession) {
            updateState {
                it.copy(
                    selectedIds = emptySet(),
                    overflowMenuExpanded = false,
                )
            }
            // A new module changes abbreviations and verse texts. loadBookAbbreviations runs
            // asynchronously and finishes with its own refresh, so the synchronous refresh here
            // still uses the old abbreviations until then. With the annotation editor open only
            // its range labels and preview are redone, otherwise the list and its verse texts.
            if (moduleChanged) {
                loadBookAbbreviations()
                loadBookInfos()
                if (current.editorKind == AnnotationsEditorKind.ANNOTATION) {
                    refreshEditorRangeUi()
                } else {
                    rebuildItems()
                    loadVerseTextsForCurrentItems()
                }
            } else {
                // Same module: the items are still rebuilt, so a changed currentReference or
                // custom book sets in profilePrefs reach the book-set filter.
                rebuildItems()
            }
            return
        }
        // A fresh AnnotationsState replaces everything, so items, drafts, dialogs and selections
        // from an earlier session are dropped and only the list settings are seeded from the
        // profile. isLoading stays true until loadCollection publishes the collection.
        updateState {
            AnnotationsState(
                isLoading = true,
                sorting = event.profilePrefs.annotation.sorting,
                listInfoType = event.profilePrefs.annotation.listInfoType,
                useTextSearchFilter = event.profilePrefs.annotation.useTextSearchFilter,
                useBookSetFilter = event.profilePrefs.annotation.useBookSetFilter,
                selectedCategoryId = event.profilePrefs.annotation.categoryId,
                bookSet = event.profilePrefs.annotation.bookSet,
                showTimestamps = event.profilePrefs.annotation.showTimestamps,
                showCategoryAlways = event.profilePrefs.annotation.showCategoryAlways,
            )
        }
        // The three loads run concurrently. loadCollection and loadBookAbbreviations both end in
        // rebuildItems, which returns while no collection is set, so whichever finishes last
        // builds labels with abbreviations; if the collection arrives first, labels show book
        // numbers until the abbreviations land.
        loadCollection()
        loadBookAbbreviations()
        loadBookInfos()
    }

    // Tears the session down without cancelling scope itself, so the same instance can be opened
    // again. The sync-apply hold is released first; profilePrefs, activeCollectionId,
    // moduleAbbreviation and currentReference keep their values, so a later open with the same
    // module does not count as a module change.
    private fun close() {
        clearEditorHold()
        filterDebounceJob?.cancel()
        loadJob?.cancel()
        usageCountsJob?.cancel()
        usageCountsSource = null
        versePreviewJob?.cancel()
        verseTextLoadJob?.cancel()
        reportJob?.cancel()
        collection = null
        bookAbbreviationByNumber = emptyMap()
        updateState { AnnotationsState() }
        // send is a suspend call, so the Dismiss command goes out from a coroutine; with the
        // buffered channel it is queued while the buffer has room, even when nothing is collecting
        // yet.
        scope.launch {
            commandsChannel.send(AnnotationsUiCommand.Dismiss)
        }
    }

    // filterText follows every keystroke for the text field, while debouncedFilterText, which
    // visibleItems filters by, changes only after the text rests for FILTER_DEBOUNCE_DELAY_MILLIS.
    // Each call cancels the pending job, e.g. typing "a" then "ab" 100 ms later applies only "ab",
    // 400 ms after the second keystroke.
    private fun filterTextChanged(text: String) {
        updateState { reduceFilterTextChanged(text, it) }
        filterDebounceJob?.cancel()
        filterDebounceJob = scope.launch {
            delay(FILTER_DEBOUNCE_DELAY_MILLIS)
            updateState { it.copy(debouncedFilterText = text) }
        }
    }

    private fun toggleItemSelection(annotationId: String) {
        updateState { reduceToggleItemSelection(annotationId, it) }
    }

    // In selection mode a tap toggles the item instead of navigating. Otherwise the screen is
    // asked to navigate to currentStart, the annotation's start as rebuildItems converted it to
    // the current versification.
    private fun itemClicked(item: AnnotationsListItem) {
        if (stateFlow.value.selectionMode) {
            toggleItemSelection(item.annotation.id)
            return
        }

        scope.launch {
            commandsChannel.send(AnnotationsUiCommand.NavigateToAnnotation(item.currentStart))
        }
    }

    // The reducer sets the filter, closes the category menu and empties the selection. Persisting
    // passes the same id as pickedCategoryId, which persistListPrefs ignores when it is "all", so
    // the last real category stays remembered; rebuildItems then applies the new filter.
    private fun categoryFilterSelected(categoryId: String) {
        updateState { reduceCategoryFilterSelected(categoryId, it) }
        // single-tap remember: categoryId as both the filter and the "last picked" target.
        persistListPrefs(categoryId = categoryId,
            sorting = stateFlow.value.sorting,
            pickedCategoryId = categoryId)
        rebuildItems()
    }

    private fun openListSettings() {
        updateState { reduceOpenListSettings(it) }
    }

    private fun dismissListSettings() {
        updateState { reduceDismissListSettings(it) }
    }

    // The reducer runs before persisting because persistListDisplayPrefs takes every field it is
    // not given from the current state. Verse texts are reloaded only on an actual change, which
    // either fetches them or clears them when the new type hides verses.
    private fun listInfoTypeSelected(infoType: AnnotationsListInfoType) {
        val previous = stateFlow.value.listInfoType
        updateState { reduceListInfoTypeSelected(infoType, it) }
        persistListDisplayPrefs(listInfoType = infoType)
        if (previous != infoType) loadVerseTextsForCurrentItems()
    }

    // The text filter is applied when visibleItems is read, not in rebuildItems, so toggling it
    // needs no rebuild.
    private fun useTextSearchFilterChanged(enabled: Boolean) {
        updateState { reduceUseTextSearchFilterChanged(enabled, it) }
        persistListDisplayPrefs(useTextSearchFilter = enabled)
    }

    // The book-set filter is applied inside rebuildItems, so only a real change of the flag
    // triggers a rebuild.
    private fun useBookSetFilterChanged(enabled: Boolean) {
        val previous = stateFlow.value.useBookSetFilter
        updateState { reduceUseBookSetFilterChanged(enabled, it) }
        persistListDisplayPrefs(useBookSetFilter = enabled)
        if (previous != enabled) rebuildItems()
    }

    // Like showTimestampsChanged below, this only affects how items are shown, so state and
    // profile are updated without a rebuild.
    private fun showCategoryAlwaysChanged(enabled: Boolean) {
        updateState { reduceShowCategoryAlwaysChanged(enabled, it) }
        persistListDisplayPrefs(showCategoryAlways = enabled)
    }

    private fun showTimestampsChanged(enabled: Boolean) {
        updateState { reduceShowTimestampsChanged(enabled, it) }
        persistListDisplayPrefs(showTimestamps = enabled)
    }

    /** Rotates the info mode, persists it and reloads the verse texts. */
    private fun cycleListInfoType() {
        // nextInCycle picks the following mode. Unlike listInfoTypeSelected, the verse texts are
        // reloaded without first checking for a change.
        val next = stateFlow.value.listInfoType.nextInCycle()
        updateState { reduceCycleListInfoType(next, it) }
        persistListDisplayPrefs(listInfoType = next)
        loadVerseTextsForCurrentItems()
    }

    // profilePrefs is replaced before rebuildItems because the book-set filter reads the custom
    // sets from profilePrefs and the selection from state. Unlike the other persist paths, the
    // command is sent without comparing against the previous prefs.
    private fun bookSetApplied(event: AnnotationsUiEvent.BookSetApplied) {
        val annotationContent = profilePrefs.annotation.copy(bookSet = event.selection)
        val next = profilePrefs.copy(
            bookSets = profilePrefs.bookSets.copy(customBookSets = event.customBookSets),
            annotation = annotationContent,
        )
        profilePrefs = next
        updateState { reduceBookSetApplied(event, it) }
        scope.launch { commandsChannel.send(AnnotationsUiCommand.UpdateProfileContent(next)) }
        rebuildItems()
    }

    // Sorting takes effect only through rebuildItems; the category filter is persisted as it
    // currently stands in state.
    private fun sortingSelected(sorting: AnnotationsSorting) {
        updateState { reduceSortingSelected(sorting, it) }
        persistListPrefs(categoryId = stateFlow.value.selectedCategoryId, sorting = sorting)
        rebuildItems()
    }

    // Copies every list setting from profilePrefs into state, category filter and sorting
    // included, then rebuilds so the new filter and order apply.
    private fun applyProfileListPrefs() {
        updateState { it.applyProfileListPrefs(profilePrefs) }
        rebuildItems()
    }

    /**
     * Persists a list-preference change to the profile. Reads the current
     * [profilePrefs.annotation] and overrides only [categoryId], [sorting] and the last
     * category id.
     *
     * @param pickedCategoryId when not null and not blank/"all", becomes
     *   [AnnotationProfileContent.lastCategoryId].
     */
    fun persistListPrefs(
        categoryId: String,
        sorting: AnnotationsSorting,
        pickedCategoryId: String? = null,
    ) {
        // lastCategoryId changes only for a real pick: a null, blank or "all" value keeps the
        // stored one. E.g. picking "c1" stores "c1"; picking "all" afterwards leaves
        // lastCategoryId at "c1" while categoryId becomes "all".
        val lastCategoryId = pickedCategoryId
            ?.takeIf { it.isNotBlank() && it != "all" }
            ?: profilePrefs.annotation.lastCategoryId
        val next = profilePrefs.copy(
            annotation = profilePrefs.annotation.copy(
                categoryId = categoryId,
                lastCategoryId = lastCategoryId,
                sorting = sorting,
            )
        )
        // Equal prefs mean nothing changed, so no UpdateProfileContent command is sent.
        if (next == profilePrefs) return
        profilePrefs = next
        scope.launch { commandsChannel.send(AnnotationsUiCommand.UpdateProfileContent(next)) }
    }

    /**
     * Persists a list display preference change to the profile
     * (info type, filter flags, category and timestamp display). Reads [profilePrefs.annotation]
     * and overrides only the display fields.
     */
    private fun persistListDisplayPrefs(
        listInfoType: AnnotationsListInfoType = stateFlow.value.listInfoType,
        useTextSearchFilter: Boolean = stateFlow.value.useTextSearchFilter,
        useBookSetFilter: Boolean = stateFlow.value.useBookSetFilter,
        showCategoryAlways: Boolean = stateFlow.value.showCategoryAlways,
        showTimestamps: Boolean = stateFlow.value.showTimestamps,
    ) {
        // Fields not passed default to the current state, so callers update the state first;
        // otherwise the old value would be written back to the profile.
        val next = profilePrefs.copy(
            annotation = profilePrefs.annotation.copy(
                listInfoType = listInfoType,
                useTextSearchFilter = useTextSearchFilter,
                useBookSetFilter = useBookSetFilter,
                showCategoryAlways = showCategoryAlways,
                showTimestamps = showTimestamps,
            )
        )
        if (next == profilePrefs) return
        profilePrefs = next
        scope.launch { commandsChannel.send(AnnotationsUiCommand.UpdateProfileContent(next)) }
    }

    /**
     * Persists the maximized-comment-entry flag to the profile.
     */
    private fun setMaximizeCommentEntry(maximize: Boolean) {
        // The state changes even when the profile already holds the value; the command is sent
        // only when the prefs differ.
        updateState { it.setMaximizeCommentEntry(maximize) }
        val next = profilePrefs.copy(
            annotation = profilePrefs.annotation.copy(maximizeCommentEntry = maximize)
        )
        if (next == profilePrefs) return
        profilePrefs = next
        scope.launch { commandsChannel.send(AnnotationsUiCommand.UpdateProfileContent(next)) }
    }

    fun onSyncedCollectionMayHaveChanged() {
        // While a collection is open in the editor, skip the reload so the
        // in-memory editor drafts are not clobbered. The reload runs only when
        // a collection is actually loaded or selected.
        if (editorHold != null) return
        // Nothing is reloaded when neither the state nor the field names a collection; otherwise
        // loadCollection fetches the collection again.
        if (stateFlow.value.collectionId.isBlank() && activeCollectionId.isBlank()) return
        loadCollection()
    }

    // A previous loadJob is cancelled before the new one starts, so switching collections quickly
    // leaves only the latest load running.
    private fun loadCollection() {
        loadJob?.cancel()
        loadJob = scope.launch {
            updateState {
                it.copy(
                    isLoading = true,
                )
            }
            // A blank id falls back to "main" here as well, and this resolved id is what the state
            // records as collectionId.
            val collectionId = activeCollectionId.ifBlank { "main" }
            val loadedCollection = repository.ensureCollection(collectionId, now())
            // The cached collection is set before rebuildItems, which reads it rather than the
            // state.
            collection = loadedCollection
            // Collection (re)loaded: force a fresh usage-count pass.
            usageCountsSource = null
            // Prepare every versification the collection references.
            val referenced = loadedCollection.annotations.mapNotNull { it.versificationId }.toSet()
            // Annotations without a versificationId are skipped by mapNotNull. Preparation
            // finishes before rebuildItems converts each start through the current versification,
            // and is skipped entirely for an empty set.
            if (referenced.isNotEmpty()) {
                versificationCoordinator.ensureVersificationIdsPrepared(referenced)
            }
            // totalAnnotationCount is the size of the whole collection, before any category or
            // book-set filter.
            updateState {
                it.copy(
                    isLoading = false,
                    collectionId = collectionId,
                    categories = loadedCollection.categories,
                    totalAnnotationCount = loadedCollection.annotations.size,
                )
            }
            rebuildItems()
        }
    }

    // With a blank module nothing is looked up and the map keeps its previous contents. Each
    // descriptor contributes its abbreviation, or its title when the abbreviation is blank, e.g.
    // book 1 with abbreviation "" and title "Ab" maps to "Ab"; the resolver overlay may then
    // replace entries.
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

    // Builds the per-book info used by the book-set selectors. The descriptors are fetched again
    // and go through the same abbreviation rules as loadBookAbbreviations, while the title prefers
    // longName and falls back to title.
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
                    title = it.longName.ifBlank { it.title },
                )
            }
            updateState {
                it.copy(
                    bookInfos = bookInfos,
                )
            }
        }
    }

    // The resolver uses the active abbreviation set names read from profilePrefs at call time, not
    // when the calling coroutine was launched.
    private suspend fun overlayAbbreviations(module: String, generic: Map<Int, String>): Map<Int, String> {
        val resolver = bookAbbreviationResolver ?: return generic
        val sets = profilePrefs.bookAbbreviation.activeSetNames
        return resolver.overlayForModule(module, generic, sets)
    }

    // Pipeline: category filter, optional book-set filter, conversion of each start to the current
    // versification with its label, then sorting. Nothing happens until a collection is loaded.
    // The new list is published first and verse texts are fetched afterwards in the background.
    internal fun rebuildItems() {
        val loaded = collection ?: return
        val current = stateFlow.value
        val categoryId = current.selectedCategoryId
        // "all" lets every annotation through; any other id keeps only annotations whose
        // categoryId matches exactly.
        val categoryFiltered = loaded.annotations.filter { annotation ->
            categoryId == "all" || annotation.categoryId == categoryId
        }
        val filtered = if (current.useBookSetFilter) {
            // The resolver gets the selection from state, the custom book sets from profilePrefs
            // and the current book number, which is null when no reference is known.
            val allowed = BookSetResolver.resolveBookNumbersOrUnfiltered(
                current.bookSet,
                profilePrefs.bookSets.customBookSets,
                currentReference?.bookNumber,
            )
            // A null result means the selection imposes no restriction, so the category-filtered
            // list is kept as is.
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
                // loaded.category may return null, leaving the item without a category; reports
                // then print an empty name and search leaves the name out.
                AnnotationsListItem(
                    annotation,
                    loaded.category(annotation.categoryId),
                    start,
                    formatReference(start, annotation),
                )
            }
            .sortItems(current.sorting)

        updateState { it.copy(items = items) }
        loadVerseTextsForCurrentItems()
    }

    // Without a loaded collection no counts are computed. Otherwise the counts are set to null
    // while pending and then computed on the default dispatcher, away from the main one.
    private fun requestUsageCounts() {
        val loaded = collection ?: return
        usageCountsJob?.cancel()
        usageCountsSource = null
        stateFlow.update { it.copy(annotationCountByCategoryId = null) }

        usageCountsJob = scope.launch {
            // Example: three annotations in "default" and two in "c1" give {default=3, c1=2};
            // categories with no annotations are absent from the map rather than 0.
            val counts = withContext(dispatcherProvider.default) {
                loaded.annotations.groupingBy { it.categoryId }.eachCount()
            }
            // The collection may have been replaced while the counts were being computed.
            if (collection !== loaded) return@launch
            usageCountsSource = loaded
            updateState { it.copy(annotationCountByCategoryId = counts) }
        }
    }

    // Drops the current counts and cancels any running query. They are recomputed right away only
    // while the move-to-category picker is shown and the caller allows it; mergeFromCollection
    // passes false.
    internal fun invalidateUsageCounts(reloadIfPickerVisible: Boolean = true) {
        usageCountsJob?.cancel()
        usageCountsSource = null
        val shouldReload = reloadIfPickerVisible &&
            stateFlow.value.editorKind == AnnotationsEditorKind.MOVE_TO_CATEGORY
        updateState { it.copy(annotationCountByCategoryId = null) }
        if (shouldReload) {
            requestUsageCounts()
        }
    }

    // Equal features are ignored. verseInlineNumbering reads its flag from these features, so the
    // list texts and, with the annotation editor open, the draft preview are rebuilt.
    private fun bibleShownFeaturesChanged(features: BibleShownFeatures) {
        if (bibleShownFeatures == features) return
        bibleShownFeatures = features
        loadVerseTextsForCurrentItems()
        val draft = stateFlow.value.annotationDraft
        if (stateFlow.value.editorKind == AnnotationsEditorKind.ANNOTATION) {
            loadVersePreview(draft)
        }
    }

    // When the info type hides verses, previously loaded texts are cleared, and the state is left
    // untouched if none are set. A blank module or an empty list returns without cancelling a job
    // already running.
    private fun loadVerseTextsForCurrentItems() {
        val current = stateFlow.value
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

        // Only one verse-text load runs at a time; the items snapshot taken above is what the new
        // job works on.
        verseTextLoadJob?.cancel()
        verseTextLoadJob = scope.launch {
            loadVerseTextsForItems(items)
        }
    }

    // Loads one annotation's text by turning its stored native range into a draft and reusing
    // buildVersePreviewText, so report texts and the editor preview share the same numbering rule.
    // Returns "" when no module is set.
    internal suspend fun loadVerseText(annotation: Annotation): String {
        val module = moduleAbbreviation
        if (module.isBlank()) return ""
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

    // Inline verse numbers are shown for all verses or for none, following showVersesNumbering.
    private fun verseInlineNumbering(): BibleVerseListPlainTextLoader.InlineNumbering =
        if (bibleShownFeatures.showVersesNumbering) {
            BibleVerseListPlainTextLoader.InlineNumbering.ALL_VERSES
        } else {
            BibleVerseListPlainTextLoader.InlineNumbering.NONE
        }

    // Bible order keys on the converted start (book, chapter, verse), where a null verse sorts
    // first, with no id tie-break; equal starts keep their filtered order since sortedWith is
    // stable. The other orders break ties by annotation id; comments compare case-insensitively
    // and timestamps as plain strings.
    private fun List<AnnotationsListItem>.sortItems(sorting: AnnotationsSorting): List<AnnotationsListItem> {
        return when (sorting) {
            AnnotationsSorting.BIBLE_ORDER -> sortedWith(
                compareBy<AnnotationsListItem>(
                    { it.currentStart.bookNumber },
                    { it.currentStart.chapterNumber },
                    { it.currentStart.verseNumber },
                )
            )

            AnnotationsSorting.COMMENT -> sortedWith(
                compareBy<AnnotationsListItem, String>(String.CASE_INSENSITIVE_ORDER) { it.annotation.comment }
                    .thenBy { it.annotation.id }
            )

            AnnotationsSorting.CREATED_ASC -> sortedWith(
                compareBy<AnnotationsListItem> { it.annotation.createdAt }
                    .thenBy { it.annotation.id }
            )

            // compareByDescending reverses only the timestamp; the id tie-break after it stays
            // ascending.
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

    // Converts the stored native start to the current versification; a blank module abbreviation
    // is passed as null.
    private fun Annotation.toCurrentStart(): BibleReference =
        versificationCoordinator.currentVersification.toCurrent(
            BibleReferenceNative(
                bookNumber = bookNumber,
                chapterNumber = startChapter,
                verseNumber = startVerse,
                versificationId = versificationId,
                moduleAbbreviation = moduleAbbreviation.ifBlank { null },
            ),
            versificationId,
        )

    // Same conversion as toCurrentStart for any stored position; used for range ends, picker
    // positions and editor labels.
    private fun toCurrentReference(
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
        versificationId: String?,
    ): BibleReference =
        versificationCoordinator.currentVersification.toCurrent(
            BibleReferenceNative(
                bookNumber = bookNumber,
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
                versificationId = versificationId,
                moduleAbbreviation = moduleAbbreviation.ifBlank { null },
            ),
            versificationId,
        )

    private fun formatReference(start: BibleReference, annotation: Annotation): String {
        // A book without an abbreviation shows its number, and a start without a verse number
        // prints verse 1.
        val book = bookAbbreviationByNumber[start.bookNumber] ?: start.bookNumber.toString()
        val secondary = start.verseNumber ?: 1
        // Single-verse test uses the stored numbers. The range end is converted to the current
        // versification like the start, e.g. book 10 with no abbreviation, 1:1 to 1:3 gives
        // "10 1:1–1:3".
        return if (annotation.startChapter == annotation.endChapter && annotation.startVerse == annotation.endVerse) {
            "$book ${start.chapterNumber}:$secondary"
        } else {
            // The end keeps the annotation's book and versification; if its converted verse is
            // null, the stored endVerse is printed instead.
            val end = toCurrentReference(annotation.bookNumber, annotation.endChapter, annotation.endVerse, annotation.versificationId)
            "$book ${start.chapterNumber}:$secondary\u2013${end.chapterNumber}:${end.verseNumber ?: annotation.endVerse}"
        }
    }

    // The sync hold is taken before the editor opens; dismissEditor or close releases it.
    private fun startAddCategory() {
        markEditorHold()
        updateState { it.startAddCategory() }
    }

    // "all" is the list filter rather than a category, and an unknown id opens nothing; in both
    // cases no hold is taken.
    private fun startEditCategory(categoryId: String) {
        if (categoryId == "all") return
        val category = collection?.category(categoryId) ?: return
        markEditorHold()
        updateState { it.startEditCategory(category) }
    }

    // Whitespace-only names are rejected before any coroutine starts. The trimmed name is passed
    // separately from the draft, whose name field keeps what was typed.
    private fun saveCategory() {
        val draft = stateFlow.value.categoryDraft
        val name = draft.name.trim()
        if (name.isEmpty()) return

        scope.launch {
            saveCategoryDraft(draft, name)
        }
    }

    // The "default" category never reaches the delete confirmation.
    private fun requestDeleteCategory(categoryId: String) {
        if (categoryId == "default") return
        updateState { state -> state.requestDeleteCategory(categoryId) }
    }

    // The pending id is read before launching, so a dismissal after this point does not stop the
    // delete. The repository returns the updated collection, which replaces the cached one before
    // anything else reads it.
    private fun confirmDeleteCategory(deleteAnnotations: Boolean) {
        val categoryId = stateFlow.value.categoryPendingDeleteId ?: return
        scope.launch {
            collection = repository.deleteCategory(
                collectionId = stateFlow.value.collectionId,
                categoryId = categoryId,
                deleteAnnotations = deleteAnnotations,
                now = now(),
            )
            invalidateUsageCounts()
            // If the deleted category was the active filter, the list falls back to "all", e.g.
            // deleting "c1" while filtering by "c1"; the profile is written only when the
            // resulting filter differs from its stored categoryId.
            val nextFilter = if (stateFlow.value.selectedCategoryId == categoryId) {
                "all"
            } else {
                stateFlow.value.selectedCategoryId
            }
            updateState { state ->
                state.copy(
                    selectedCategoryId = nextFilter,
                    showDeleteCategoryConfirm = false,
                    categoryPendingDeleteId = null,
                )
            }
            if (nextFilter != profilePrefs.annotation.categoryId) {
                persistListPrefs(nextFilter, stateFlow.value.sorting)
            }
            rebuildItems()
        }
    }

    // The category comes from AnnotationActiveCategory using the last picked category, the current
    // filter and the loaded collection; without a collection it is "default" and category is null.
    private fun startAddAnnotation() {
        markEditorHold()
        val annotationCollection = collection
        val categoryId = annotationCollection
            ?.let {
                AnnotationActiveCategory.resolveNewAnnotationCategoryId(
                    lastCategoryId = profilePrefs.annotation.lastCategoryId,
                    profileCategoryId = stateFlow.value.selectedCategoryId,
                    collection = it,
                )
            } ?: "default"
        val category = collection?.category(categoryId)
        // The draft opens at currentReference with start and end on the same verse, or with zeros
        // when there is none; the versification id comes from currentVersificationId(null).
        val place = currentReference
        updateState { state ->
            state.startAddAnnotation(
                categoryId,
                category,
                place,
                versificationCoordinator.currentVersification.currentVersificationId(null),
                profilePrefs.annotation.maximizeCommentEntry,
            )
        }
        // The baseline is taken in a second update so it equals the draft just built;
        // saveAnnotation later compares the draft's category against it.
        updateState { state -> state.startAddAnnotationBaseline() }
        refreshEditorRangeUi()
    }

    // A missing collection or unknown id returns before any hold is taken. The draft copies the
    // stored native range and versification id, so edits stay in the annotation's own
    // versification.
    private fun startEditAnnotation(annotationId: String) {
        val annotationCollection = collection ?: return
        val annotation = annotationCollection.annotation(annotationId) ?: return
        markEditorHold()
        updateState { state -> state.startEditAnnotation(annotation, profilePrefs.annotation.maximizeCommentEntry) }
        updateState { state -> state.startEditAnnotationBaseline() }
        refreshEditorRangeUi()
    }

    // Chooses where the picker opens. FROM uses the draft's start when all three numbers are
    // positive, else currentReference, else book 10, 1:1. TO needs a book and fills a missing end
    // chapter or verse from the start, e.g. start 5:3 with end 0:0 opens at 5:3.
    private fun openPositionPicker(target: AnnotationPositionPickerTarget) {
        val draft = stateFlow.value.annotationDraft
        val reference = when (target) {
            AnnotationPositionPickerTarget.FROM -> draft.let {
                if (it.bookNumber > 0 && it.startChapter > 0 && it.startVerse > 0) {
                    toCurrentReference(
                        bookNumber = it.bookNumber,
                        chapterNumber = it.startChapter,
                        verseNumber = it.startVerse,
                        versificationId = it.versificationId,
                    )
                } else {
                    // Fallback start position when there is no current reference
                    currentReference ?: BibleReference(bookNumber = 10, chapterNumber = 1, verseNumber = 1)
                }
            }
            AnnotationPositionPickerTarget.TO -> draft.let {
                // Without a book the TO picker does not open at all.
                if (it.bookNumber <= 0) return
                toCurrentReference(
                    bookNumber = it.bookNumber,
                    chapterNumber = it.endChapter.takeIf { chapter -> chapter > 0 } ?: it.startChapter,
                    verseNumber = it.endVerse.takeIf { verse -> verse > 0 } ?: it.startVerse,
                    versificationId = it.versificationId,
                )
            }
        }
        updateState { state -> state.startOpenPositionPicker(target, reference) }
    }

    // The picked reference is converted back to the draft's own versification, so the draft keeps
    // storing native numbers.
    private fun applyPickedPosition(reference: BibleReference) {
        val target = stateFlow.value.positionPickerTarget ?: return
        val draft = stateFlow.value.annotationDraft
        val native = versificationCoordinator.currentVersification.toNative(
            reference,
            draft.versificationId,
        )
        val nextDraft = when (target) {
            AnnotationPositionPickerTarget.FROM -> {
                val endChapter = draft.endChapter
                val endVerse = draft.endVerse
                // A new start after the old end, or in another book, collapses the range to the
                // picked verse. E.g. draft 2:5–2:10: FROM 3:1 gives 3:1–3:1, FROM 2:7 gives
                // 2:7–2:10. Otherwise the old end is kept but raised to at least 1.
                val crossedStartBoundary = endChapter < native.chapterNumber ||
                    (endChapter == native.chapterNumber && endVerse < native.verseNumber) ||
                    draft.bookNumber != native.bookNumber
                draft.copy(
                    bookNumber = native.bookNumber,
                    startChapter = native.chapterNumber,
                    startVerse = native.verseNumber,
                    endChapter = if (crossedStartBoundary) native.chapterNumber else endChapter.coerceAtLeast(1),
                    endVerse = if (crossedStartBoundary) native.verseNumber else endVerse.coerceAtLeast(1),
                )
            }
            AnnotationPositionPickerTarget.TO -> {
                // A pick that cannot serve as an end, because the start is incomplete, the pick is
                // in another book or before the start, resets the range to that single verse. E.g.
                // draft 2:5–2:10: TO 2:3 gives 2:3–2:3, TO 4:1 gives 2:5–4:1.
                val endsBeforeStart = native.bookNumber == draft.bookNumber && (
                    native.chapterNumber < draft.startChapter ||
                        (native.chapterNumber == draft.startChapter && native.verseNumber < draft.startVerse)
                )
                val differentBook = draft.bookNumber > 0 && native.bookNumber != draft.bookNumber
                val incompleteStart = draft.bookNumber <= 0 || draft.startChapter <= 0 || draft.startVerse <= 0
                when {
                    incompleteStart || endsBeforeStart || differentBook -> draft.copy(
                        bookNumber = native.bookNumber,
                        startChapter = native.chapterNumber,
                        startVerse = native.verseNumber,
                        endChapter = native.chapterNumber,
                        endVerse = native.verseNumber,
                    )
                    else -> draft.copy(
                        endChapter = native.chapterNumber,
                        endVerse = native.verseNumber,
                    )
                }
            }
        }
        // The picker closes in the same update that stores the new draft.
        updateState { state -> state.startApplyPickedPosition(nextDraft) }
        refreshEditorRangeUi()
    }

    // With an incomplete start, labels and preview are cleared. Otherwise the from label carries
    // the book, the to label only chapter:verse and stays empty for an incomplete end, e.g. book
    // 10 without abbreviation, 1:1–1:3 gives "10 1:1" and "1:3". versePreviewLoading is set before
    // the preview loads.
    private fun refreshEditorRangeUi() {
        val draft = stateFlow.value.annotationDraft
        if (draft.bookNumber <= 0 || draft.startChapter <= 0 || draft.startVerse <= 0) {
            updateState { state -> state.refreshEditorRangeUiReset() }
            return
        }
        val start = toCurrentReference(
            bookNumber = draft.bookNumber,
            chapterNumber = draft.startChapter,
            verseNumber = draft.startVerse,
            versificationId = draft.versificationId,
        )
        val bookLabel = bookAbbreviationByNumber[start.bookNumber] ?: start.bookNumber.toString()
        val hasEnd = draft.endChapter > 0 && draft.endVerse > 0
        val end = if (hasEnd) {
            toCurrentReference(
                bookNumber = draft.bookNumber,
                chapterNumber = draft.endChapter,
                verseNumber = draft.endVerse,
                versificationId = draft.versificationId,
            )
        } else {
            null
        }
        updateState { state ->
            state.refreshEditorRangeUiLabels(
                fromLabel = "$bookLabel ${start.chapterNumber}:${start.verseNumber ?: 1}",
                toLabel = if (end != null) "${end.chapterNumber}:${end.verseNumber ?: 1}" else "",
            )
        }
        loadVersePreview(draft)
    }

    // The previous preview job is cancelled first so an older, slower result cannot overwrite a
    // newer one. A preview needs a module and all six range numbers above zero; otherwise it is
    // cleared.
    private fun loadVersePreview(draft: AnnotationsAnnotationDraft) {
        versePreviewJob?.cancel()
        val module = moduleAbbreviation.takeIf { it.isNotBlank() }
        if (module == null || draft.bookNumber <= 0 || draft.startChapter <= 0 ||
            draft.startVerse <= 0 || draft.endChapter <= 0 || draft.endVerse <= 0
        ) {
            updateState { state -> state.loadVersePreviewReset() }
            return
        }
        versePreviewJob = scope.launch {
            val preview = buildVersePreviewText(module, draft)
            updateState { state -> state.copy(versePreviewText = preview, versePreviewLoading = false) }
        }
    }

    // Spans are loaded for the draft's native range together with its versification id, using the
    // current inline numbering, and joined into one plain string.
    private suspend fun buildVersePreviewText(
        module: String,
        draft: AnnotationsAnnotationDraft,
    ): String {
        val spans = verseListPlainTextLoader.loadSpansForNativeRange(
            bibleModule = module,
            bookNumber = draft.bookNumber,
            startChapter = draft.startChapter,
            startVerse = draft.startVerse,
            endChapter = draft.endChapter,
            endVerse = draft.endVerse,
            versificationId = draft.versificationId,
            inlineNumbering = verseInlineNumbering(),
        )
        return BibleVerseListTextSpan.plainText(spans)
    }

    // Nothing is saved unless annotationEditorCanSave allows it and the draft's category exists in
    // the loaded collection. categoryPicked is true for a new annotation or when the category
    // differs from the one the editor opened with; editing a "c1" annotation and keeping "c1"
    // passes false.
    private fun saveAnnotation() {
        val draft = stateFlow.value.annotationDraft
        if (!stateFlow.value.annotationEditorCanSave) return
        collection?.category(draft.categoryId) ?: return
        val categoryWasPickedExplicitly = draft.id == null ||
            draft.categoryId != stateFlow.value.annotationDraftInitial?.categoryId
        scope.launch {
            saveAnnotationDraft(draft = draft, categoryPicked = categoryWasPickedExplicitly)
        }
    }

    // Annotations are deleted one at a time, each call getting the collection returned by the
    // previous one; the last result becomes the cached collection. Without a collection the
    // coroutine returns and the confirmation stays open.
    private fun confirmDelete() {
        val ids = stateFlow.value.selectedIds
        if (ids.isEmpty()) return
        scope.launch {
            var current = collection ?: return@launch
            for (id in ids) {
                current = repository.deleteAnnotation(current.id, id, now())
            }
            collection = current
            invalidateUsageCounts()
            updateState { it.copy(selectedIds = emptySet(), showDeleteConfirm = false) }
            rebuildItems()
        }
    }

    // An empty selection or an unknown target category is ignored. Ids no longer in the collection
    // are skipped; each move upserts the annotation with only categoryId changed, then the picker
    // closes through dismissEditor.
    private fun moveSelectedToCategory(categoryId: String) {
        val ids = stateFlow.value.selectedIds
        if (ids.isEmpty() || collection?.category(categoryId) == null) return
        scope.launch {
            var current = collection ?: return@launch
            for (id in ids) {
                val annotation = current.annotation(id) ?: continue
                current = repository.upsertAnnotation(current.id, annotation.copy(categoryId = categoryId), now())
            }
            collection = current
            invalidateUsageCounts()
            dismissEditor()
            updateState { it.copy(selectedIds = emptySet()) }
            rebuildItems()
        }
    }

    // Three outcomes: unsaved annotation changes without discardChanges show the discard prompt
    // and keep the editor; a category editor opened from the annotation editor returns to it and
    // keeps the hold; anything else releases the hold and closes the editor.
    internal fun dismissEditor(discardChanges: Boolean = false) {
        val current = stateFlow.value
        if (!discardChanges && current.annotationEditorHasChanges) {
            // Ask before throwing away unsaved edits.
            updateState { it.copy(showDiscardAnnotationChangesConfirm = true) }
            return
        }
        versePreviewJob?.cancel()
        if (current.editorKind == AnnotationsEditorKind.CATEGORY && current.resumeAnnotationEditor) {
            // The category editor was opened from the annotation editor; go back to it.
            updateState { it.copy(editorKind = AnnotationsEditorKind.ANNOTATION, resumeAnnotationEditor = false) }
            return
        }
        clearEditorHold()
        updateState {
            it.copy(
                editorKind = AnnotationsEditorKind.NONE,
                annotationDraftInitial = null,
                showDiscardAnnotationChangesConfirm = false,
                resumeAnnotationEditor = false,
            )
        }
    }

    // Keeps incoming sync changes from being applied to the collection while the editor is dirty.
    private fun markEditorHold() {
        // Only one hold exists at a time, so opening another editor while one is held takes no
        // second hold. The path comes from the collection shown in state, or "main" when none is
        // set yet.
        if (editorHold != null) return
        val path = AnnotationPaths.collectionPath(stateFlow.value.collectionId.ifBlank { "main" })
        editorHold = syncApplyGate.markSyncApplyHold(path, "annotations.editor_dirty")
    }

    // With no hold taken this only resets the field.
    internal fun clearEditorHold() {
        editorHold?.let { handle -> syncApplyGate.clearSyncApplyHold(handle) }
        editorHold = null
    }

    // Shares what the list currently shows: visibleItems applies the text filter, verse texts are
    // fetched only when the info type shows verses and some are missing, and the report is plain
    // text without timestamps or grouping. An empty list sends nothing; a new share or report
    // cancels the previous one.
    private fun shareVisible(event: AnnotationsUiEvent.ShareVisible) {
        reportJob?.cancel()
        reportJob = scope.launch {
            val current = stateFlow.value
            val items = visibleItems(current)
            if (items.isEmpty()) return@launch
            val prepared = ensureVerseTextsIfNeeded(items, current.listInfoType.showsVerses)
            val report = AnnotationsReport.build(
                event.title,
                event.sortingLabel,
                prepared.map { toReportItem(it) },
                current.listInfoType.showsVerses,
                current.listInfoType.showsComments,
                false,
                false,
                AnnotationsReportFormat.PLAIN_TEXT,
            )
            commandsChannel.send(AnnotationsUiCommand.ShareText(report.text, event.title))
        }
    }

    // Report export is offered only for the list of all categories.
    private fun requestReportFormat(format: AnnotationsReportFormat) {
        // The chosen format waits in pendingReportFormat while the group-by-category prompt is
        // shown.
        val current = stateFlow.value
        if (current.selectedCategoryId != "all") return
        updateState { it.requestReportFormat(format) }
    }

    // Builds and shares a report file from the visible items. With groupByCategory the items are
    // sorted by category name; the sort is stable, so each category keeps the list's order.
    // Missing verse texts are fetched only when verses are included. The options close before the
    // attachment command is sent, with the text encoded as UTF-8.
    private fun confirmReport(event: AnnotationsUiEvent.ConfirmReport) {
        reportJob?.cancel()
        reportJob = scope.launch {
            val currentState = state.value
            val rawReportItems = visibleItems(currentState).let { unsortedItems ->
                if (event.groupByCategory) sortItemsByCategoryFirst(unsortedItems) else unsortedItems
            }
            val includeVerseTexts = currentState.reportIncludeVerses
            val finalizedItems = ensureVerseTextsIfNeeded(rawReportItems, includeVerseTexts)
            val report = AnnotationsReport.build(
                title = event.title,
                sortingLabel = event.sortingLabel,
                items = finalizedItems.map { item ->
                    toReportItem(item, includeTimestamps = currentState.reportIncludeTimestamps)
                },
                includeVerses = currentState.reportIncludeVerses,
                includeComments = currentState.reportIncludeComments,
                includeTimestamps = currentState.reportIncludeTimestamps,
                groupByCategory = event.groupByCategory,
                format = event.format,
                allCategoryHeader = event.allCategoryHeader,
            )
            updateState {
                it.copy(
                    showReportOptions = false,
                    showReportGroupByCategoryConfirm = false,
                    pendingReportFormat = null,
                )
            }
            commandsChannel.send(
                AnnotationsUiCommand.ShareAttachment(
                    subject = event.title,
                    body = event.shareBody,
                    fileName = report.fileName,
                    mimeType = report.mimeType,
                    data = report.text.encodeToByteArray(),
                    chooserTitle = event.chooserTitle,
                ),
            )
        }
    }

    // A blank source or the collection already active is ignored. Otherwise the flow closes at
    // once, the source is fetched, merged into the cached collection with newId, saved, and the
    // whole collection reloaded; with no cached collection nothing is merged or saved.
    private fun mergeFromCollection(sourceCollectionId: String) {
        val currentCollectionId = activeCollectionId.ifBlank { "main" }
        if (sourceCollectionId.isBlank() || sourceCollectionId == currentCollectionId) {
            return
        }
        scope.launch {
            updateState { it.copy(collectionsFlow = AnnotationsCollectionsFlow.NONE) }
            val source = repository.ensureCollection(sourceCollectionId, now())
            val target = collection ?: return@launch
            val merged = target.mergedFrom(source, newId)
            val saved = repository.saveCollection(merged, now())
            collection = saved
            invalidateUsageCounts(reloadIfPickerVisible = false)
            loadCollection()
        }
    }

    // The suggested name is the shown collection id plus " export", e.g. "main export" when no id
    // is set yet.
    private fun openExportToCollection() {
        val defaultTargetId = state.value.collectionId.ifBlank { "main" }
        updateState { it.openExportToCollection(defaultTargetId) }
    }

    // An existing target id diverts to the overwrite prompt with that id pending; a new id is
    // exported right away.
    private fun confirmExportToCollection(targetCollectionId: String) {
        scope.launch {
            val existingIds = repository.listCollectionIds().toSet()
            if (targetCollectionId in existingIds) {
                // The target already exists: ask before overwriting it.
                updateState {
                    it.copy(
                        showExportToCollection = false,
                        exportOverwritePendingId = targetCollectionId,
                    )
                }
                return@launch
            }
            performExportToCollection(targetCollectionId)
        }
    }

    // Runs only while an overwrite is pending; performExportToCollection closes the prompt once
    // the copy is saved.
    private fun confirmExportOverwrite() {
        val pendingTargetId = state.value.exportOverwritePendingId ?: return
        scope.launch { performExportToCollection(pendingTargetId) }
    }

    // The exported copy is saved under the target id while the cached collection stays as it is.
    // Without a loaded collection nothing is written and both dialogs stay open.
    private suspend fun performExportToCollection(targetCollectionId: String) {
        val currentCollection = collection ?: return
        val currentState = state.value
        // Export only the selected category unless "all" is selected.
        val onlyCategoryId = currentState.selectedCategoryId
            .takeUnless { it == "all" }
        val exported = currentCollection.exportedAs(targetCollectionId, onlyCategoryId)
        repository.saveCollection(exported, now())
        updateState { it.performExportToCollection() }
    }

    // The dialog closes and the submitted values are remembered in the profile remarks; the
    // command is sent only when they differ from the stored ones.
    private fun exportIntoCommentarySucceeded(values: ExportIntoCommentaryModuleFormValues) {
        updateState { it.exportIntoCommentarySucceeded() }
        val nextPrefs = profilePrefs.copy(
            bible = profilePrefs.bible.copy(
                remarks = profilePrefs.bible.remarks.copy(
                    lastExportedCommentaryAbbreviation = values.abbreviation,
                    lastExportedCommentaryDescription = values.description,
                    lastExportedCommentaryAdditionalInfo = values.additionalInfo,
                    lastExportedCommentaryLanguage = values.language,
                ),
            ),
        )
        if (nextPrefs != profilePrefs) {
            profilePrefs = nextPrefs
            scope.launch {
                commandsChannel.send(AnnotationsUiCommand.UpdateProfileContent(nextPrefs))
            }
        }
    }

    // Verse texts are loaded only when verses are requested and some are still missing.
    private suspend fun ensureVerseTextsIfNeeded(
        items: List<AnnotationsListItem>,
        includeVerses: Boolean,
    ): List<AnnotationsListItem> =
        if (includeVerses && items.any { it.verseText.isBlank() }) {
            items.map { item ->
                if (item.verseText.isBlank()) {
                    item.copy(verseText = loadVerseText(item.annotation))
                } else {
                    item
                }
            }
        } else {
            items
        }

    // Timestamps are formatted only when asked for, and a blank formatted value becomes null; an
    // item without category gets an empty name.
    private fun toReportItem(
        item: AnnotationsListItem,
        includeTimestamps: Boolean = false,
    ): AnnotationsReportItem =
        AnnotationsReportItem(
            categoryName = item.category?.name.orEmpty(),
            referenceLabel = item.referenceLabel,
            verseText = item.verseText,
            comment = item.annotation.comment,
            createdAtLabel = if (includeTimestamps) {
                formatAnnotationTimestamp(dateTimeFormatter, item.annotation.createdAt).ifBlank { null }
            } else {
                null
            },
            modifiedAtLabel = if (includeTimestamps) {
                formatAnnotationTimestamp(dateTimeFormatter, item.annotation.modifiedAt).ifBlank { null }
            } else {
                null
            },
        )

    // Case-insensitive by category name, where a missing category counts as empty and sorts first;
    // sortedWith is stable, so the incoming order holds within each category.
    private fun sortItemsByCategoryFirst(
        items: List<AnnotationsListItem>,
    ): List<AnnotationsListItem> =
        items.sortedWith(
            compareBy(String.CASE_INSENSITIVE_ORDER) { it.category?.name.orEmpty() },
        )

    // stateFlow.update applies the transform atomically and may run it more than once under
    // contention, so a transform should only compute a new state.
    internal fun updateState(transform: (AnnotationsState) -> AnnotationsState) {
        stateFlow.update(transform)
    }

    // Filters by debouncedFilterText, not filterText, so results lag typing by the debounce delay.
    // When the text filter is off or the parsed query is blank, every item is returned unchanged.
    fun visibleItems(state: AnnotationsState = stateFlow.value): List<AnnotationsListItem> {
        if (!state.useTextSearchFilter) {
            return state.items
        }
        val query = SearchQuery.parse(state.debouncedFilterText)
        if (query.blank) {
            return state.items
        }
        return state.items.filterBySearchQuery(query) { item -> state.visibleItems(item) }
    }

    // True only when the text filter is on and the debounced query is not blank.
    fun isTextFilterActive(state: AnnotationsState = stateFlow.value): Boolean =
        state.useTextSearchFilter && !SearchQuery.parse(state.debouncedFilterText).blank

    // The event is cast without a check: anything other than OverflowMenuExpandedChanged throws
    // ClassCastException.
    private fun onEventOverflowMenuExpandedState(
        event: AnnotationsUiEvent,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        overflowMenuExpanded = (event as AnnotationsUiEvent.OverflowMenuExpandedChanged).expanded,
    )

    private fun onEventSelectionCleared(
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        selectedIds = emptySet(),
        overflowMenuExpanded = false,
    )

    // Same unchecked cast as above, here to CategoryDropdownExpandedChanged.
    private fun onEventCategoryDropdownExpandedState(
        event: AnnotationsUiEvent,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        categoryDropdownExpanded = (event as AnnotationsUiEvent.CategoryDropdownExpandedChanged).expanded,
    )

    private fun onEventSelectorFlowState(
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        bookSetFlowStart = BookSetSelectionFlowStart.SELECTOR,
    )

    private fun onEventIndividualFlowState(
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        bookSetFlowStart = BookSetSelectionFlowStart.INDIVIDUAL,
    )

    private fun onEventResetFlowState(
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        bookSetFlowStart = null,
    )

    // Only switches the editor off; drafts, dialogs and the sync hold are not touched.
    private fun onEventResetAllState(
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        editorKind = AnnotationsEditorKind.NONE,
    )

    // Expects a CategoryDraftChanged event; any other type fails the cast.
    private fun onEventCategoryDraftChangedState(
        event: AnnotationsUiEvent,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        categoryDraft = (event as AnnotationsUiEvent.CategoryDraftChanged).draft,
    )

    // Closes the editor and replaces the category draft with an empty one.
    private fun onEventClearDraftsState(
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        editorKind = AnnotationsEditorKind.NONE,
        categoryDraft = AnnotationsCategoryDraft(),
    )

    private fun onEventAnnotationDraftChangedState(
        event: AnnotationsUiEvent,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        annotationDraft = (event as AnnotationsUiEvent.AnnotationDraftChanged).draft,
    )

    private fun onEventCategoryMenuExpandedState(
        event: AnnotationsUiEvent,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        categoryMenuExpanded = (event as AnnotationsUiEvent.CategoryMenuExpandedChanged).expanded,
    )

    private fun reduceClearCollectionsSelection(state: AnnotationsState): AnnotationsState = state.copy(
        exportToCollectionDraftName = "",
    )

    private fun reduceClearListActionEvent(state: AnnotationsState): AnnotationsState = state.copy()

    private fun reduceOpenSelectionMenu(state: AnnotationsState): AnnotationsState = state.copy(
        overflowMenuExpanded = true,
    )

    private fun reduceDismissSelectionMenu(state: AnnotationsState): AnnotationsState = state.copy(
        overflowMenuExpanded = false,
    )

    private fun reduceOpenMoveToCategory(state: AnnotationsState): AnnotationsState = state.copy(
        editorKind = AnnotationsEditorKind.MOVE_TO_CATEGORY,
    )

    // Applies the display settings from the new prefs but, unlike applyProfileListPrefs, leaves
    // the category filter and sorting as they are.
    private fun reduceProfilePrefsChanged(
        event: AnnotationsUiEvent.ProfilePrefsChanged,
        state: AnnotationsState,
    ): AnnotationsState {
        val maximizeCommentEntry = event.content.annotation.maximizeCommentEntry
        return state.copy(
            listInfoType = event.content.annotation.listInfoType,
            useTextSearchFilter = event.content.annotation.useTextSearchFilter,
            useBookSetFilter = event.content.annotation.useBookSetFilter,
            showCategoryAlways = event.content.annotation.showCategoryAlways,
            bookSet = event.content.annotation.bookSet,
            showTimestamps = event.content.annotation.showTimestamps,
            maximizeCommentEntry = maximizeCommentEntry,
        )
    }

    private fun reduceOpenCollections(state: AnnotationsState): AnnotationsState = state.copy(
        overflowMenuExpanded = false,
        collectionsFlow = AnnotationsCollectionsFlow.MANAGE,
    )

    private fun reduceOpenMergePick(state: AnnotationsState): AnnotationsState = state.copy(
        overflowMenuExpanded = false,
        collectionsFlow = AnnotationsCollectionsFlow.MERGE_PICK,
    )

    private fun reduceCloseCollections(state: AnnotationsState): AnnotationsState = state.copy(
        collectionsFlow = AnnotationsCollectionsFlow.NONE,
    )

    private fun reduceOpenReportOptions(state: AnnotationsState): AnnotationsState = state.copy(
        overflowMenuExpanded = false,
        showReportOptions = true,
    )

    private fun reduceDismissReportOptions(state: AnnotationsState): AnnotationsState = state.copy(
        showReportOptions = false,
    )

    private fun reduceReportIncludeVersesChanged(
        event: AnnotationsUiEvent.ReportIncludeVersesChanged,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        reportIncludeVerses = event.enabled,
    )

    private fun reduceReportIncludeCommentsChanged(
        event: AnnotationsUiEvent.ReportIncludeCommentsChanged,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        reportIncludeComments = event.enabled,
    )

    private fun reduceReportIncludeTimestampsChanged(
        event: AnnotationsUiEvent.ReportIncludeTimestampsChanged,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        reportIncludeTimestamps = event.enabled,
    )

    private fun reduceClearExportReportRequest(state: AnnotationsState): AnnotationsState = state.copy(
        pendingReportFormat = null,
    )

    private fun reduceDismissExportFormatMenu(state: AnnotationsState): AnnotationsState = state.copy(
        showReportGroupByCategoryConfirm = false,
    )

    private fun reduceDismissExportReportError(state: AnnotationsState): AnnotationsState = state.copy()

    private fun reduceOpenHowListWorks(state: AnnotationsState): AnnotationsState = state.copy(
        overflowMenuExpanded = false,
    )

    private fun reduceDismissHowListWorks(state: AnnotationsState): AnnotationsState = state.copy()

    // ---------------------------------------------------------------------
    // Private reducers used by the named actions.
    // ---------------------------------------------------------------------

    /** Applies the list settings stored in the profile prefs. */
    private fun reduceOpenWithPrefs(event: AnnotationsUiEvent.Open, state: AnnotationsState): AnnotationsState =
        state.copy(
            selectedCategoryId = event.profilePrefs.annotation.categoryId,
            sorting = event.profilePrefs.annotation.sorting,
            listInfoType = event.profilePrefs.annotation.listInfoType,
            useTextSearchFilter = event.profilePrefs.annotation.useTextSearchFilter,
            useBookSetFilter = event.profilePrefs.annotation.useBookSetFilter,
            showCategoryAlways = event.profilePrefs.annotation.showCategoryAlways,
            bookSet = event.profilePrefs.annotation.bookSet,
            showTimestamps = event.profilePrefs.annotation.showTimestamps,
        )

    /** Applies the profile prefs and resets the transient screen state. */
    private fun reduceOpenReset(event: AnnotationsUiEvent.Open, state: AnnotationsState): AnnotationsState {
        // Besides the list settings, closes menus, editor, collections flow and report options and
        // clears the selection; items, drafts and the collection id are kept.
        val categoryId = event.profilePrefs.annotation.categoryId
        val sorting: AnnotationsSorting = event.profilePrefs.annotation.sorting
        val listInfoType: AnnotationsListInfoType = event.profilePrefs.annotation.listInfoType
        val useTextSearchFilter = event.profilePrefs.annotation.useTextSearchFilter
        val useBookSetFilter = event.profilePrefs.annotation.useBookSetFilter
        val showCategoryAlways = event.profilePrefs.annotation.showCategoryAlways
        val bookSet: BookSetSelection = event.profilePrefs.annotation.bookSet
        val showTimestamps = event.profilePrefs.annotation.showTimestamps
        val maximizeCommentEntry = event.profilePrefs.annotation.maximizeCommentEntry
        return state.copy(
            selectedCategoryId = categoryId,
            sorting = sorting,
            listInfoType = listInfoType,
            useTextSearchFilter = useTextSearchFilter,
            useBookSetFilter = useBookSetFilter,
            showCategoryAlways = showCategoryAlways,
            bookSet = bookSet,
            showTimestamps = showTimestamps,
            showListSettings = false,
            categoryMenuExpanded = false,
            selectedIds = emptySet(),
            overflowMenuExpanded = false,
            editorKind = AnnotationsEditorKind.NONE,
            maximizeCommentEntry = maximizeCommentEntry,
            collectionsFlow = AnnotationsCollectionsFlow.NONE,
            showReportOptions = false,
            pendingReportFormat = null,
        )
    }

    // Returns a fresh default state, the same reset close performs.
    private fun reduceClose(state: AnnotationsState): AnnotationsState = AnnotationsState()

    private fun reduceFilterTextChanged(text: String, state: AnnotationsState): AnnotationsState = state.copy(
        filterText = text,
    )

    // add returns false when the id is already selected, which turns the call into a removal; e.g.
    // {a} toggled with a gives {}, with b gives {a, b}. The overflow menu closes either way.
    private fun reduceToggleItemSelection(annotationId: String, current: AnnotationsState): AnnotationsState {
        val next = current.selectedIds.toMutableSet()
        if (!next.add(annotationId)) {
            next.remove(annotationId)
        }
        return current.copy(
            selectedIds = next,
            overflowMenuExpanded = false,
        )
    }

    private fun reduceCategoryFilterSelected(categoryId: String, state: AnnotationsState): AnnotationsState =
        state.copy(
            selectedCategoryId = categoryId,
            categoryMenuExpanded = false,
            selectedIds = emptySet(),
        )

    private fun reduceOpenListSettings(state: AnnotationsState): AnnotationsState = state.copy(
        showListSettings = true,
    )

    private fun reduceDismissListSettings(state: AnnotationsState): AnnotationsState = state.copy(
        showListSettings = false,
    )

    private fun reduceListInfoTypeSelected(
        infoType: AnnotationsListInfoType,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        listInfoType = infoType,
    )

    private fun reduceUseTextSearchFilterChanged(enabled: Boolean, state: AnnotationsState): AnnotationsState =
        state.copy(
            useTextSearchFilter = enabled,
        )

    private fun reduceUseBookSetFilterChanged(enabled: Boolean, state: AnnotationsState): AnnotationsState =
        state.copy(
            useBookSetFilter = enabled,
        )

    private fun reduceShowCategoryAlwaysChanged(enabled: Boolean, state: AnnotationsState): AnnotationsState =
        state.copy(
            showCategoryAlways = enabled,
        )

    private fun reduceShowTimestampsChanged(enabled: Boolean, state: AnnotationsState): AnnotationsState =
        state.copy(
            showTimestamps = enabled,
        )

    private fun reduceCycleListInfoType(next: AnnotationsListInfoType, state: AnnotationsState): AnnotationsState =
        state.copy(
            listInfoType = next,
        )

    private fun reduceBookSetApplied(
        event: AnnotationsUiEvent.BookSetApplied,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        bookSet = event.selection,
    )

    private fun reduceSortingSelected(sorting: AnnotationsSorting, state: AnnotationsState): AnnotationsState =
        state.copy(
            sorting = sorting,
        )
}

/**
 * Debounce delay in milliseconds that filterTextChanged waits before publishing
 * debouncedFilterText.
 */
private const val FILTER_DEBOUNCE_DELAY_MILLIS = 400L

private fun sortItemsByBookNumber(item: AnnotationsListItem): Comparable<*> =
    item.currentStart.bookNumber

/**
 * A null verse number is passed to ChapterVerseValue as 0.
 */
private fun sortItemsByVerse(item: AnnotationsListItem): Comparable<*> =
    ChapterVerseValue.of(item.currentStart.chapterNumber, item.currentStart.verseNumber ?: 0)

private fun sortItemsByAnnotationId(item: AnnotationsListItem): Comparable<*> =
    item.annotation.id

// Opening the category editor from the annotation editor remembers to return to it afterwards.
private fun AnnotationsState.startAddCategory(): AnnotationsState =
    copy(
        overflowMenuExpanded = false,
        editorKind = AnnotationsEditorKind.CATEGORY,
        categoryDraft = AnnotationsCategoryDraft(),
        resumeAnnotationEditor = editorKind == AnnotationsEditorKind.ANNOTATION,
    )

/**
 * Copies every category field into the draft, id included, and records whether to return to the
 * annotation editor when this one closes.
 */
private fun AnnotationsState.startEditCategory(category: AnnotationCategory): AnnotationsState =
    copy(
        overflowMenuExpanded = false,
        editorKind = AnnotationsEditorKind.CATEGORY,
        categoryDraft = AnnotationsCategoryDraft(
            id = category.id,
            name = category.name,
            colorIndex = category.colorIndex,
            backgroundHighlighting = category.backgroundHighlighting,
            quickAdding = category.quickAdding,
            commentsPrecedingByDefault = category.commentsPrecedingByDefault,
            isDefault = category.isDefault,
        ),
        resumeAnnotationEditor = editorKind == AnnotationsEditorKind.ANNOTATION,
    )

private fun AnnotationsState.requestDeleteCategory(categoryId: String): AnnotationsState =
    copy(
        showDeleteCategoryConfirm = true,
        categoryPendingDeleteId = categoryId,
    )

/**
 * Without a place the draft's book and range are 0, which refreshEditorRangeUi and
 * loadVersePreview treat as incomplete; with one, start and end are the same verse.
 * commentIsPreceding follows the category's default, false without a category.
 */
private fun AnnotationsState.startAddAnnotation(
    categoryId: String,
    category: AnnotationCategory?,
    place: BibleReference?,
    versificationId: String?,
    maximizeCommentEntry: Boolean,
): AnnotationsState =
    copy(
        editorKind = AnnotationsEditorKind.ANNOTATION,
        annotationDraft = AnnotationsAnnotationDraft(
            categoryId = categoryId,
            commentIsPreceding = category?.commentsPrecedingByDefault ?: false,
            bookNumber = place?.bookNumber ?: 0,
            startChapter = place?.chapterNumber ?: 0,
            startVerse = place?.verseNumber ?: 0,
            endChapter = place?.chapterNumber ?: 0,
            endVerse = place?.verseNumber ?: 0,
            versificationId = versificationId,
        ),
        showDeleteConfirm = false,
        maximizeCommentEntry = maximizeCommentEntry,
    )

// Keeps the just opened draft to compare later edits against.
private fun AnnotationsState.startAddAnnotationBaseline(): AnnotationsState =
    copy(
        annotationDraftInitial = annotationDraft,
    )

/**
 * The selection is cleared and the draft copies the stored values, timestamps included.
 */
private fun AnnotationsState.startEditAnnotation(
    annotation: Annotation,
    maximizeCommentEntry: Boolean,
): AnnotationsState =
    copy(
        selectedIds = emptySet(),
        editorKind = AnnotationsEditorKind.ANNOTATION,
        annotationDraft = AnnotationsAnnotationDraft(
            id = annotation.id,
            categoryId = annotation.categoryId,
            comment = annotation.comment,
            commentIsPreceding = annotation.commentIsPreceding,
            bookNumber = annotation.bookNumber,
            startChapter = annotation.startChapter,
            startVerse = annotation.startVerse,
            endChapter = annotation.endChapter,
            endVerse = annotation.endVerse,
            versificationId = annotation.versificationId,
            createdAt = annotation.createdAt,
            modifiedAt = annotation.modifiedAt,
        ),
        showDeleteConfirm = false,
        maximizeCommentEntry = maximizeCommentEntry,
    )

private fun AnnotationsState.startEditAnnotationBaseline(): AnnotationsState =
    copy(
        annotationDraftInitial = annotationDraft,
    )

private fun AnnotationsState.applyProfileListPrefs(
    prefs: ProfilePrefs,
): AnnotationsState =
    copy(
        selectedCategoryId = prefs.annotation.categoryId,
        sorting = prefs.annotation.sorting,
        listInfoType = prefs.annotation.listInfoType,
        useTextSearchFilter = prefs.annotation.useTextSearchFilter,
        useBookSetFilter = prefs.annotation.useBookSetFilter,
        showCategoryAlways = prefs.annotation.showCategoryAlways,
        bookSet = prefs.annotation.bookSet,
        showTimestamps = prefs.annotation.showTimestamps,
        maximizeCommentEntry = prefs.annotation.maximizeCommentEntry,
    )

private fun AnnotationsState.setMaximizeCommentEntry(maximize: Boolean): AnnotationsState =
    copy(
        maximizeCommentEntry = maximize,
    )

/**
 * Besides the items, refreshes categories and the unfiltered total from the collection.
 */
private fun AnnotationsState.rebuildItems(
    loaded: AnnotationCollection,
    items: List<AnnotationsListItem>,
): AnnotationsState =
    copy(
        categories = loaded.categories,
        totalAnnotationCount = loaded.annotations.size,
        items = items,
    )

private fun AnnotationsState.invalidateUsageCounts(): AnnotationsState =
    copy(
        annotationCountByCategoryId = null,
    )

private fun AnnotationsState.loadVerseTextsForCurrentItems(): AnnotationsState =
    copy(
        items = items.map { item -> item.copy(verseText = "") },
    )

private fun AnnotationsState.startOpenPositionPicker(
    target: AnnotationPositionPickerTarget,
    reference: BibleReference,
): AnnotationsState =
    copy(
        positionPickerTarget = target,
        positionPickerReference = reference,
    )

private fun AnnotationsState.startApplyPickedPosition(
    nextDraft: AnnotationsAnnotationDraft,
): AnnotationsState =
    copy(
        annotationDraft = nextDraft,
        positionPickerTarget = null,
        positionPickerReference = null,
    )

private fun AnnotationsState.refreshEditorRangeUiReset(): AnnotationsState =
    copy(
        fromLabel = "",
        toLabel = "",
        versePreviewText = "",
        versePreviewLoading = false,
    )

/**
 * Marks the preview as loading but keeps the old text until the preview load replaces it.
 */
private fun AnnotationsState.refreshEditorRangeUiLabels(
    fromLabel: String,
    toLabel: String,
): AnnotationsState =
    copy(
        fromLabel = fromLabel,
        toLabel = toLabel,
        versePreviewLoading = true,
    )

private fun AnnotationsState.loadVersePreviewReset(): AnnotationsState =
    copy(
        versePreviewLoading = false,
        versePreviewText = "",
    )

private fun AnnotationsState.dismissEditorHide(): AnnotationsState =
    copy()

// Closing the category editor goes back to the annotation editor it was opened from.
private fun AnnotationsState.dismissEditorAnnotation(): AnnotationsState =
    copy(
        overflowMenuExpanded = false,
        editorKind = AnnotationsEditorKind.ANNOTATION,
        showDeleteConfirm = false,
        resumeAnnotationEditor = false,
    )

/**
 * Besides closing the editor, clears the baseline, range labels, preview and position-picker
 * state.
 */
private fun AnnotationsState.dismissEditorNone(): AnnotationsState =
    copy(
        overflowMenuExpanded = false,
        editorKind = AnnotationsEditorKind.NONE,
        annotationDraftInitial = null,
        showDeleteConfirm = false,
        resumeAnnotationEditor = false,
        fromLabel = "",
        toLabel = "",
        versePreviewText = "",
        versePreviewLoading = false,
        positionPickerTarget = null,
        positionPickerReference = null,
    )

private fun AnnotationsState.requestReportFormat(
    format: AnnotationsReportFormat,
): AnnotationsState =
    copy(
        pendingReportFormat = format,
        showReportGroupByCategoryConfirm = true,
    )

private fun AnnotationsState.mergeFromCollection(): AnnotationsState =
    copy(
        collectionsFlow = AnnotationsCollectionsFlow.NONE,
    )

private fun AnnotationsState.openExportToCollection(
    collectionId: String,
): AnnotationsState =
    copy(
        overflowMenuExpanded = false,
        showExportToCollection = true,
        exportToCollectionDraftName = "$collectionId export",
    )

private fun AnnotationsState.performExportToCollection(): AnnotationsState =
    copy(
        showExportToCollection = false,
        exportOverwritePendingId = null,
    )

private fun AnnotationsState.exportIntoCommentarySucceeded(): AnnotationsState =
    copy(
        showExportIntoCommentary = false,
    )

/**
 * Search fields of an item: reference label and category name always, verse text only when the
 * info type shows verses and it is not blank, comment only when comments are shown and it is not
 * blank. Nulls are dropped, e.g. an uncategorized item in comments-only mode gives [label,
 * comment].
 */
private fun AnnotationsState.visibleItems(
    item: AnnotationsListItem,
): List<String> =
    listOfNotNull(
        item.referenceLabel,
        item.category?.name,
        item.annotation.takeIf { listInfoType.showsVerses }
            ?.let { item.verseText }
            ?.takeIf { text -> text.isNotBlank() },
        item.annotation.comment.takeIf { listInfoType.showsComments && it.isNotBlank() },
    )
