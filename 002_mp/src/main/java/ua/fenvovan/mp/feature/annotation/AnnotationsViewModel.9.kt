/*
 * Holds the annotations screen state for one active collection, publishes it as a StateFlow and
 * sends one-off UI commands through a bounded channel. Each user action runs as a coroutine on one
 * main-thread scope, reads the latest state snapshot, calls the repository and then passes the
 * changes through updateState. Building a report takes the visible items, can sort them by
 * category, fills in verse texts when needed, closes the report dialogs and then queues a share
 * command. Merge and export both start from the cached collection, so they do nothing when no
 * collection is loaded.
 */
package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository

class AnnotationsViewModel(
    private val repository: AnnotationCollectionRepository,
    openingSnippetProvider: BookOpeningSnippetProvider = EmptyBookOpeningSnippetProvider,
    private val verseTextProvider: AnnotationVerseTextProvider = EmptyVerseTextProvider,
    readerConfigProvider: () -> ReaderConfig = { ReaderConfig.DEFAULT },
    private val requestInitialScreen: () -> AnnotationsInitialScreen = { AnnotationsInitialScreen.LIST },
    private val importSourceProvider: () -> String = { "" },
    private val collectionLabelProvider: () -> String? = { null },
    private val collectionsFlowProvider: () -> AnnotationsCollectionsFlow = { AnnotationsCollectionsFlow.FULL },
    private val now: () -> String = { nowIso() },
    private val newId: () -> String = { randomId() },
    initialCollectionId: String = "main",
) {
    private val openingSnippetLoader = BookOpeningSnippetLoader(openingSnippetProvider)
    private val readerConfig = readerConfigProvider()

    private var activeCollectionId: String = initialCollectionId
    private var collection: AnnotationCollection? = null

    // SupervisorJob keeps one failing launch from cancelling the scope or its other jobs, and
    // Main.immediate runs a launch at once when the caller is already on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val stateFlow = MutableStateFlow(AnnotationsState())
    private val state: StateFlow<AnnotationsState> = stateFlow
    // Sending suspends the coroutine once 16 commands are buffered and not yet read.
    private val commandsChannel = Channel<AnnotationsUiCommand>(capacity = 16)

    // Keeps only the latest report job, so a new confirmation can cancel an unfinished one.
    private var reportJob: Job? = null

    private fun confirmReport(event: AnnotationsUiEvent.ConfirmReport) {
        // Cancelling first stops two quick confirmations from both reaching the share step, as
        // long as the earlier job is still suspended.
        reportJob?.cancel()
        reportJob = scope.launch {
            // One snapshot is read here, so all report options stay consistent even if the state
            // changes while verse texts load.
            val currentState = state.value
            val rawReportItems = visibleItems(currentState).let { unsortedItems ->
                if (event.groupByCategory) sortItemsByCategoryFirst(unsortedItems) else unsortedItems
            }
            val includeVerseTexts = currentState.reportIncludeVerses
            val finalizedItems = ensureVerseTextsIfNeeded(rawReportItems, includeVerseTexts)
            val report = AnnotationsReport.build(
                title = event.title,
                collectionTitle = event.sortingLabel,
                items = finalizedItems.map { item ->
                    toReportItem(item, includeTimestamps = currentState.reportIncludeTimestamps)
                },
                includeVerseText = currentState.reportIncludeVerses,
                includeComments = currentState.reportIncludeComments,
                includeTimestamp = currentState.reportIncludeTimestamps,
                groupByCategory = event.groupByCategory,
                format = event.format,
                allCategoryHeader = event.allCategoryHeader,
            )
            // The dialogs close before the send, which can suspend while the channel is full.
            updateState {
                copy(
                    showReportOptions = false,
                    showReportDialog = false,
                    reportPreview = null,
                    isReportInProgress = false,
                )
            }
            commandsChannel.send(
                AnnotationsUiCommand.ShareAttachment(
                    subject = event.title,
                    text = event.shareBody,
                    fileName = report.fileName,
                    mimeType = report.mimeType,
                    bytesUtf8 = report.text.encodeToByteArray(),
                    chooserTitle = event.chooserTitle,
                ),
            )
        }
    }

    private fun mergeFromCollection(sourceCollectionId: String) {
        // A blank active id counts as "main", so merging from "main" while the active id is "" is
        // rejected as the same collection.
        val currentCollectionId = activeCollectionId.ifBlank { "main" }
        if (sourceCollectionId.isBlank() || sourceCollectionId == currentCollectionId) {
            updateState {
                copy(conflict = ConflictState.ToastOnly(SnackbarMessage.CannotReplaceSameCollection))
            }
            return
        }
        scope.launch {
            // The collections flow is hidden before the repository calls run, including when the
            // target turns out to be missing below.
            updateState { copy(collectionsFlow = AnnotationsCollectionsFlow.NONE) }
            val source = repository.ensureCollection(sourceCollectionId, now())
            // The source is already ensured at this point; when no collection is cached, the merge
            // is dropped without a message.
            val target = collection ?: return@launch
            val merged = target.mergedFrom(source, newId)
            val saved = repository.saveCollection(merged, now())
            // The cache is updated before the reload, so later actions start from the merged data.
            collection = saved
            invalidateUsageCounts(reloadIfPickerVisible = false)
            loadCollection()
        }
    }

    private fun openExportToCollection() {
        // Defaults the export target to the current collection, and a blank id falls back to
        // "main".
        val defaultTargetId = state.value.collectionId.ifBlank { "main" }
        updateState {
            copy(
                collectionsState = CollectionsState.Exporting(
                    targetId = defaultTargetId,
                    targetTitle = null,
                    error = null,
                ),
            )
        }
    }

    private fun confirmExportToCollection(targetCollectionId: String) {
        scope.launch {
            // The existence check and the later save are separate steps, so another writer could
            // create the id between them.
            val existingIds = repository.listCollectionIds().toSet()
            if (targetCollectionId in existingIds) {
                // The target already exists: ask before overwriting it.
                updateState {
                    copy(
                        showExportToCollection = false,
                        exportOverwritePendingId = targetCollectionId,
                    )
                }
                return@launch
            }
            performExportToCollection(targetCollectionId)
        }
    }

    private fun confirmExportOverwrite() {
        // This returns at once unless an overwrite prompt recorded a target id.
        val pendingTargetId = state.value.exportOverwritePendingId ?: return
        scope.launch { performExportToCollection(pendingTargetId) }
    }

    private suspend fun performExportToCollection(targetCollectionId: String) {
        val currentCollection = collection ?: return
        val currentState = state.value
        // Export only the selected category unless "all" is selected.
        val onlyCategoryId = currentState.selectedCategoryId
            .takeUnless { it == "all" }
        val exported = currentCollection.exportedAs(targetCollectionId, onlyCategoryId)
        // The saved copy is not kept, so the cached collection and the active id stay unchanged.
        repository.saveCollection(exported, now())
        updateState { copy(collectionsState = CollectionsState.List()) }
    }

}
