/*
 * Runs the annotations screen as a small state machine. Each UI event enters onEvent, which either
 * rewrites the single AnnotationsState held in stateFlow through updateState with a copy of the
 * current value, or hands off to a private handler that loads data, rebuilds items or launches
 * work in scope. Open sets the shared fields: prefs, module abbreviation, reference, shown
 * features and active collection id. The other handlers read those fields, so Open must come
 * first. One-off commands such as Dismiss go out through commandsChannel, and Close cancels the
 * tracked jobs before resetting the state.
 */
package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.annotation.AnnotationsUiEvent.*

class AnnotationsViewModel {
    // SupervisorJob keeps one failing child coroutine from cancelling the others. Main.immediate
    // runs a launched block at once when the caller is already on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val stateFlow = MutableStateFlow(AnnotationsState())
    // With a BUFFERED channel, send only suspends when the buffer is full. Commands sent while no
    // one is collecting are kept until they are received.
    private val commandsChannel = Channel<AnnotationsUiCommand>(Channel.BUFFERED)
    // Lateinit, so reading it before Open or ProfilePrefsChanged has assigned it throws
    // UninitializedPropertyAccessException.
    private lateinit var profilePrefs: ProfilePrefs
    // Stays empty until Open sets it. ActiveCollectionChanged compares against it, so repeating
    // the same id does not trigger another load.
    private var activeCollectionId: String = ""
    private var moduleAbbreviation: String = ""
    private var currentReference: BibleReference? = null
    // Lateinit like profilePrefs; it is first assigned in Open.
    private lateinit var bibleShownFeatures: BibleShownFeatures
    private var collection: AnnotationCollection? = null
    private var bookAbbreviationByNumber: Map<Int, String> = emptyMap()
    // Each job is held in a field so that close can cancel the work still running.
    // usageCountsSource is cleared together with its job.
    private var filterDebounceJob: Job? = null
    private var loadJob: Job? = null
    private var usageCountsJob: Job? = null
    private var usageCountsSource: AnnotationCollection? = null
    private var versePreviewJob: Job? = null
    private var verseTextLoadJob: Job? = null
    private var reportJob: Job? = null

    // Dispatches every event case, so a new AnnotationsUiEvent subtype needs a branch here for the
    // when to compile.
    fun onEvent(event: AnnotationsUiEvent) {
        when (event) {
            is Open -> open(event)
            Close -> close()
            is FilterTextChanged -> filterTextChanged(event.text)
            is OverflowMenuExpandedChanged -> updateState {
                // Expanding this menu collapses the list info menu, so the two are never open
                // together. Collapsing it leaves listInfoMenuExpanded as it was. For example,
                // expanded=true always yields listInfoMenuExpanded=false.
                it.copy(
                    selectionOverflowMenuExpanded = event.expanded,
                    listInfoMenuExpanded = if (event.expanded) false else it.listInfoMenuExpanded,
                )
            }
            // Leaving selection mode drops all selected ids and also closes the selection overflow
            // menu that acted on them.
            ExitSelection -> updateState {
                it.copy(
                    selectedAnnotationIds = emptySet(),
                    selectionOverflowMenuExpanded = false,
                )
            }
            is ToggleItemSelection -> toggleItemSelection(event.annotationId)
            is ItemClicked -> itemClicked(event.item)
            is CategoryFilterSelected -> categoryFilterSelected(event.categoryId)
            is CategoryDropdownExpandedChanged -> updateState {
                it.copy(
                    categoryDropdownExpanded = event.expanded,
                    listInfoMenuExpanded = if (event.expanded) false else it.listInfoMenuExpanded,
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
            OpenBookSetSelector -> updateState {
                // The selector starts from a fresh BookSetSelectorState each time, and the list
                // settings panel is hidden behind it.
                it.copy(
                    bookSetSelector = BookSetSelectorState(),
                    listSettingsExpanded = false,
                )
            }
            OpenIndividualBooks -> updateState {
                it.copy(
                    individualBooksSelectorExpanded = true,
                    listSettingsExpanded = false,
                )
            }
            // Closing the flow clears both the set selector and the individual-books selector,
            // whichever one was open.
            CloseBookSetFlow -> updateState {
                it.copy(
                    bookSetSelector = null,
                    individualBooksSelectorExpanded = false,
                )
            }
            is BookSetApplied -> bookSetApplied(event)
            DismissEditor -> dismissEditor()
            // Same path as DismissEditor, but with discard=true, once the user has confirmed the
            // discard prompt.
            ConfirmDiscardAnnotationChanges -> dismissEditor(discard = true)
            CancelDiscardAnnotationChanges -> updateState {
                it.copy(pendingDiscardConfirmation = null)
            }
            AddCategory -> startAddCategory()
            is EditCategory -> startEditCategory(event.categoryId)
            is CategoryDraftChanged -> updateState {
                // When no category draft exists, the safe call leaves categoryDraft null, so the
                // event is ignored.
                it.copy(
                    categoryDraft = it.categoryDraft?.copy(
                        title = event.title,
                        description = event.description,
                    ),
                )
            }
            SaveCategory -> saveCategory()
            is RequestDeleteCategory -> requestDeleteCategory(event.categoryId)
            DismissDeleteCategoryConfirm -> updateState {
                it.copy(pendingDeleteCategory = null)
            }
            is ConfirmDeleteCategory -> confirmDeleteCategory(event.deleteAnnotations)
            AddAnnotation -> startAddAnnotation()
            is EditAnnotation -> startEditAnnotation(event.annotationId)
            is AnnotationDraftChanged -> {
                // The previous draft is read before the state update, because it is needed to
                // detect a change of verse range.
                val previousDraft = stateFlow.value.annotationDraft
                updateState {
                    // Any edit clears the last save error and withdraws a pending discard prompt.
                    it.copy(
                        annotationDraft = event.draft,
                        editError = null,
                        pendingDiscardConfirmation = null,
                    )
                }
                // The range-dependent editor UI is refreshed only when the verse range itself
                // changed, not on text or category edits.
                if (!event.draft.hasSameVerseRangeAs(previousDraft)) {
                    refreshEditorRangeUi()
                }
            }
            is CategoryMenuExpandedChanged -> updateState {
                it.copy(annotationCategoryMenuExpanded = event.expanded)
            }
            is MaximizeCommentEntryChanged -> setMaximizeCommentEntry(event.maximize)
            OpenFromPositionPicker -> openPositionPicker(AnnotationPositionPickerTarget.FROM)
            OpenToPositionPicker -> openPositionPicker(AnnotationPositionPickerTarget.TO)
            DismissPositionPicker -> updateState { it.copy(positionPickerTarget = null) }
            is PositionPicked -> applyPickedPosition(event.reference)
            SaveAnnotation -> saveAnnotation()
            ScrollToAnnotationConsumed -> updateState { it.copy(scrollToAnnotationUid = null) }
            RequestDeleteConfirm -> updateState { it.copy(pendingDeleteConfirmation = true) }
            DismissDeleteConfirm -> updateState { it.copy(pendingDeleteConfirmation = false) }
            ConfirmDelete -> confirmDelete()
            OpenMoveToCategory -> {
                // Opening the move dialog also closes the overflow menu and asks for per-category
                // usage counts to show in it.
                updateState {
                    it.copy(
                        moveToCategoryOpen = true,
                        overflowMenuExpanded = false,
                    )
                }
                requestUsageCounts()
            }
            is MoveSelectedToCategory -> moveSelectedToCategory(event.categoryId)
            is BibleShownFeaturesChanged -> bibleShownFeaturesChanged(event.features)
            is ProfilePrefsChanged -> {
                // Prefs are stored first, so that applyProfileListPrefs and the verse text reload
                // read the new values.
                profilePrefs = event.content
                updateState { it.copy(profileColors = event.content.colors) }
                applyProfileListPrefs()
                loadVerseTextsForCurrentItems()
            }
            is ActiveCollectionChanged -> if (event.collectionId != activeCollectionId) {
                activeCollectionId = event.collectionId
                loadCollection()
            }
            OpenCollectionsManager -> updateState { it.copy(collectionsManagerExpanded = true) }
            OpenMergeFromCollection -> updateState {
                it.copy(collectionsManagerExpanded = false, mergeSourceExpanded = true)
            }
            DismissCollectionsManager -> updateState {
                it.copy(collectionsManagerExpanded = false, mergeSourceExpanded = false)
            }
            is MergeFromCollection -> mergeFromCollection(event.collectionId)
            is ShareVisible -> shareVisible(event)
            OpenReportOptions -> updateState {
                it.copy(
                    reportOptions = ReportOptionsState(),
                    overflowMenuExpanded = false,
                )
            }
            DismissReportOptions -> updateState {
                it.copy(reportOptions = null, pendingReportGroupByCategory = null)
            }
            is ReportIncludeVersesChanged -> updateState {
                // If the report options dialog is not open, reportOptions stays null and the
                // toggle does nothing. The same holds for the two toggles below.
                it.copy(reportOptions = it.reportOptions?.copy(includeVerses = event.enabled))
            }
            is ReportIncludeCommentsChanged -> updateState {
                it.copy(reportOptions = it.reportOptions?.copy(includeComments = event.enabled))
            }
            is ReportIncludeTimestampsChanged -> updateState {
                it.copy(reportOptions = it.reportOptions?.copy(includeTimestamps = event.enabled))
            }
            is RequestReportFormat -> requestReportFormat(event.format)
            DismissReportGroupByCategoryConfirm -> updateState {
                it.copy(pendingReportGroupByCategory = null)
            }
            is ConfirmReport -> confirmReport(event)
            OpenExportToCollection -> openExportToCollection()
            DismissExportToCollection -> updateState {
                it.copy(exportCollectionSource = null)
            }
            is ConfirmExportToCollection -> confirmExportToCollection(event.collectionId)
            ConfirmExportOverwrite -> confirmExportOverwrite()
            DismissExportOverwrite -> updateState { it.copy(pendingExportOverwrite = null) }
            OpenExportIntoCommentary -> updateState {
                it.copy(exportCommentarySelectExpanded = true)
            }
            DismissExportIntoCommentary -> updateState {
                it.copy(
                    exportCommentarySelectExpanded = false,
                    exportCommentaryEditor = null,
                )
            }
            is ExportIntoCommentarySucceeded -> exportIntoCommentarySucceeded(event.values)
        }
    }

    // Opens the screen, or re-enters it while it is already open. It either keeps a running
    // editing session or resets the whole state and starts loading.
    private fun open(event: Open) {
        profilePrefs = event.profilePrefs
        // A blank collection id falls back to the main collection.
        val nextCollectionId = event.activeCollectionId.ifBlank { "main" }
        // Both sides are compared after trimming. For example, "KJV " following "KJV" does not
        // count as a module change.
        val moduleChanged = moduleAbbreviation != event.moduleAbbreviation.trim()
        moduleAbbreviation = event.moduleAbbreviation.trim()
        currentReference = event.currentReference
        bibleShownFeatures = event.bibleShownFeatures

        // An open editor or position picker survives reopening the same, already loaded collection.
        val current = stateFlow.value
        // All three checks must pass for the session to be kept. The id field, the loaded state's
        // collectionId and the next id must all be equal, and loading must have finished. This is
        // evaluated before activeCollectionId is overwritten.
        val preserveEditingSession = (
            current.editorKind == AnnotationsEditorKind.ANNOTATION ||
                current.editorKind == AnnotationsEditorKind.CATEGORY ||
                current.positionPickerTarget != null
            ) &&
            activeCollectionId == nextCollectionId &&
            current.collectionId == nextCollectionId &&
            !current.isLoading

        // Assigned only after preserveEditingSession has been computed, because that check needs
        // the old value.
        activeCollectionId = nextCollectionId

        if (preserveEditingSession) {
            // The editor's state is kept, but colors follow the new prefs and any list selection
            // is dropped.
            updateState {
                it.copy(
                    profileColors = event.profilePrefs.colors,
                    selectedAnnotationIds = emptySet(),
                    selectionOverflowMenuExpanded = false,
                )
            }
            // A new module needs fresh book abbreviations and book infos. An open annotation
            // editor refreshes its range UI, while the other kept sessions rebuild the list and
            // reload the verse texts.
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
                rebuildItems()
            }
            return
        }
        updateState {
            // Otherwise the state is replaced entirely with list settings taken from the prefs.
            // The book set filter always starts off and isLoading starts true.
            AnnotationsState(
                isOpen = true,
                isLoading = true,
                profileColors = event.profilePrefs.colors,
                listTextSize = event.profilePrefs.annotationsListTextSize,
                sorting = event.profilePrefs.textSearchResultSorting,
                listInfoType = event.profilePrefs.annotationsListInfoType,
                useTextSearchFilter = event.profilePrefs.textSearchFilterDefaultOn,
                useBookSetFilter = false,
                showTimestamps = event.profilePrefs.annotationsShowTimestampedItems,
                showCategoryAlways = event.profilePrefs.annotationsShowCategoryCaptionAlways,
            )
        }
        // Starts the collection, book abbreviation and book info loads one after another from the
        // fresh state.
        loadCollection()
        loadBookAbbreviations()
        loadBookInfos()
    }

    // Releases the screen: it clears the editor hold, cancels the tracked jobs and drops cached
    // data, then resets the state to the defaults.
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
        // send can suspend, so it runs in a launched coroutine. The scope itself is not cancelled
        // here, so the Dismiss command is still delivered after the reset.
        scope.launch {
            commandsChannel.send(AnnotationsUiCommand.Dismiss)
        }
    }

}
