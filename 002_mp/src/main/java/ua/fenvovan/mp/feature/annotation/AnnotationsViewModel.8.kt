/*
 * Keeps the annotation screen's state in a state flow and a cached collection, and sends one-off
 * UI commands through a buffered channel. Bulk delete and move run on the given scope, pass the
 * selected ids to the repository one by one, and keep the last returned collection before clearing
 * the selection and rebuilding the items. Closing the editor is tied to a sync hold taken through
 * the gate. Sharing builds a plain-text report from the visible items and replaces any share still
 * running.
 */
package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.annotation.AnnotationPaths
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle

class AnnotationsViewModel(
    private val repository: AnnotationCollectionRepository,
    private val syncApplyGate: SyncApplyGate,
    private val now: () -> String,
    private val scope: CoroutineScope,
) {
    private val stateFlow = MutableStateFlow(AnnotationsState())
    private val commandsChannel = Channel<AnnotationsUiCommand>(Channel.BUFFERED)
    /**
     * Null until a collection is cached; the bulk operations then return without doing anything.
     */
    private var collection: AnnotationCollection? = null
    private var versePreviewJob: Job? = null
    private var reportJob: Job? = null
    private var editorHold: SyncApplyHoldHandle? = null

    private fun confirmDelete() {
        val ids = stateFlow.value.selectedIds
        if (ids.isEmpty()) return
        scope.launch {
            // The collection is read when the coroutine runs, not when it is launched.
            var current = collection ?: return@launch
            for (id in ids) {
                // Each call gets the collection returned by the previous one, so every deletion
                // builds on the earlier ones.
                current = repository.deleteAnnotation(current.id, id, now())
            }
            collection = current
            invalidateUsageCounts()
            updateState { it.copy(selectedIds = emptySet(), showDeleteConfirmation = false) }
            rebuildItems()
        }
    }

    private fun moveSelectedToCategory(categoryId: String) {
        val ids = stateFlow.value.selectedIds
        // The target category must exist in the cached collection; with no collection cached, the
        // check also fails.
        if (ids.isEmpty() || collection?.category(categoryId) == null) return
        scope.launch {
            var current = collection ?: return@launch
            for (id in ids) {
                // Ids that are no longer in the collection are skipped.
                val annotation = current.annotation(id) ?: continue
                current = repository.upsertAnnotation(current.id, annotation.copy(categoryId = categoryId), now())
            }
            collection = current
            invalidateUsageCounts()
            // Called without discarding, so an editor with unsaved changes stays open and only
            // asks for confirmation.
            dismissEditor()
            updateState { it.copy(selectedIds = emptySet()) }
            rebuildItems()
        }
    }

    private fun dismissEditor(discardChanges: Boolean = false) {
        val current = stateFlow.value
        // Passing true skips this confirmation and closes the editor right away.
        if (!discardChanges && current.annotationEditorHasChanges) {
            // Ask before throwing away unsaved edits.
            updateState { it.copy(confirmDiscardEditorChanges = true) }
            return
        }
        versePreviewJob?.cancel()
        if (current.editorKind == AnnotationsEditorKind.CATEGORY && current.resumeAnnotationEditor) {
            // The category editor was opened from the annotation editor; go back to it.
            updateState { it.copy(editorKind = AnnotationsEditorKind.ANNOTATION, resumeAnnotationEditor = false) }
            return
        }
        // The hold is released only when the editor closes fully, not when going back from the
        // category editor.
        clearEditorHold()
        updateState { it.copy(editorKind = null, annotationEditorHasChanges = false, resumeAnnotationEditor = false) }
    }

    // Keeps incoming sync changes from being applied to the collection while the editor is dirty.
    private fun markEditorHold() {
        // Only one hold exists at a time, so repeated calls while it is held do nothing.
        if (editorHold != null) return
        // A blank collection id falls back to "main".
        val path = AnnotationPaths.collectionPath(stateFlow.value.collectionId.ifBlank { "main" })
        editorHold = syncApplyGate.markSyncApplyHold(path, "annotations.editor_dirty")
    }

    private fun clearEditorHold() {
        editorHold?.let { handle -> syncApplyGate.clearSyncApplyHold(handle) }
        // Cleared so that the next markEditorHold takes a new hold.
        editorHold = null
    }

    private fun shareVisible(event: AnnotationsUiEvent.ShareVisible) {
        // Cancelling the earlier job means only the latest request sends a share command.
        reportJob?.cancel()
        reportJob = scope.launch {
            val current = stateFlow.value
            val items = visibleItems(current)
            if (items.isEmpty()) return@launch
            // Verse texts are prepared only when the list shows verses.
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
            // The buffered channel lets this send return at once unless the buffer is full.
            commandsChannel.send(AnnotationsUiCommand.ShareText(report.text, event.title))
        }
    }

    // Report export is offered only for the list of all categories.
    private fun requestReportFormat(format: AnnotationsReportFormat) {
        val current = stateFlow.value
        // Requests for any other category are ignored.
        if (current.selectedCategoryId != "all") return
        updateState { it.copy(reportFormatRequest = format) }
    }
}
