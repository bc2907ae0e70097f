/*
 * Drives the popup that lists the annotations at a clicked verse. UI events enter through onEvent,
 * which changes one MutableStateFlow of AnnotationsForVerseState or sends one-shot commands
 * through a buffered channel. Loading goes through reload, which keeps at most one loadJob alive
 * and dismisses the popup when the loader returns nothing or throws. Edit, delete and share look
 * items up by annotation id in the current state, so they act only on items already loaded. Open
 * must come first, because it sets the request that editing, delete confirmation and reloads
 * depend on; close cancels the scope, so nothing launched in it runs afterwards.
 */
package ua.fenvovan.mp.feature.annotation

import java.util.concurrent.CancellationException

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Owns the state machine for the Bible-click annotations popup.
 *
 * Exposes the popup state as a [StateFlow] and one-shot [AnnotationsForVerseUiCommand]s as a
 * [Flow]. UI calls [onEvent] only.
 */
class AnnotationsForVerseViewModel(
    private val loader: AnnotationsForVerseLoader,
    private val repository: AnnotationCollectionRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val now: () -> String = { Clock.System.now().toString() },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main),
) {
    // Every handler writes through update, a read-modify-write, so each change keeps the fields it
    // does not touch.
    private val stateFlow = MutableStateFlow(AnnotationsForVerseState())
    val state: StateFlow<AnnotationsForVerseState> = stateFlow.asStateFlow()

    // A buffered channel lets send return without waiting in most cases, and receiveAsFlow hands
    // each command to one collector only, so a command is consumed once.
    private val commandsChannel = Channel<AnnotationsForVerseUiCommand>(Channel.BUFFERED)
    val commands: Flow<AnnotationsForVerseUiCommand> = commandsChannel.receiveAsFlow()

    // Holds the latest load so that a newer reload or close can cancel a stale one before it
    // writes old items over newer ones.
    private var loadJob: Job? = null
    private var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT

    fun onEvent(event: AnnotationsForVerseUiEvent) {
        when (event) {
            is AnnotationsForVerseUiEvent.Open -> open(event)
            AnnotationsForVerseUiEvent.Close -> close()
            is AnnotationsForVerseUiEvent.ToggleItemActions -> toggleItemActions(event.annotationId)
            is AnnotationsForVerseUiEvent.ReferenceClicked -> goToItemReference(event.item)
            is AnnotationsForVerseUiEvent.EditAnnotation -> editAnnotation(event.annotationId)
            is AnnotationsForVerseUiEvent.DeleteAnnotation -> requestDelete(event.annotationId)
            AnnotationsForVerseUiEvent.ConfirmDelete -> confirmDelete()
            // Dismissing the confirmation only clears the pending id; the annotation stays.
            AnnotationsForVerseUiEvent.DismissDeleteConfirm -> stateFlow.update {
                it.copy(pendingDeleteAnnotationId = null)
            }
            is AnnotationsForVerseUiEvent.ShareAnnotation -> shareAnnotation(event.annotationId)
            is AnnotationsForVerseUiEvent.CommentReferenceClicked -> goToCommentReference(event.reference)
            is AnnotationsForVerseUiEvent.CategoryClicked -> openAnnotationsForCategory(event.categoryId)
            // Dismissal without changes reuses the same path but sends no content-changed command.
            AnnotationsForVerseUiEvent.DismissEditor -> dismissEditor(contentChanged = false)
            AnnotationsForVerseUiEvent.EditorContentChanged -> dismissEditor(contentChanged = true)
            is AnnotationsForVerseUiEvent.ProfilePrefsChanged -> {
                profilePrefs = event.profilePrefs
                stateFlow.update { it.copy(profilePrefs = event.profilePrefs) }
            }
        }
    }

    private fun open(event: AnnotationsForVerseUiEvent.Open) {
        profilePrefs = event.profilePrefs
        // The editor fields are carried over, so an editor that is already open survives a reopen.
        // The long-touched id preselects that item's actions, and the old items stay visible while
        // loading is true.
        stateFlow.update { current ->
            current.copy(
                request = event.request,
                loading = true,
                actionsAnnotationId = event.request.longTouchedAnnotationId,
                editorRequest = current.editorRequest,
                editingAnnotationId = current.editingAnnotationId,
                profilePrefs = event.profilePrefs,
            )
        }
        reload(event.request)
    }

    private fun reload(request: AnnotationsForVerseRequest) {
        // The previous load is cancelled before the new one starts, so only the latest request can
        // fill the list.
        loadJob?.cancel()
        loadJob = scope.launch {
            try {
                val items = loader.load(request)
                stateFlow.update { current ->
                    current.copy(loading = false, items = items)
                }
                // An empty result closes the popup. For example, deleting the last annotation
                // reloads an empty list, and Dismiss follows.
                if (items.isEmpty()) {
                    commandsChannel.send(AnnotationsForVerseUiCommand.Dismiss)
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that a superseded load does not fall into the
                // generic catch, which would clear the items and dismiss the popup.
                throw cancelled
            } catch (e: Exception) {
                // Any other failure is treated like an empty result.
                stateFlow.update { it.copy(loading = false, items = emptyList()) }
                commandsChannel.send(AnnotationsForVerseUiCommand.Dismiss)
            }
        }
    }

    private fun toggleItemActions(annotationId: String) {
        // With actions open on "a", tapping "a" sets null and tapping "b" sets "b", so at most one
        // item shows its actions.
        stateFlow.update { current ->
            current.copy(
                actionsAnnotationId = if (current.actionsAnnotationId == annotationId) null else annotationId,
            )
        }
    }

    private fun goToItemReference(item: AnnotationsForVerseItem) {
        // send is a suspending call and onEvent is not, so the command is sent from a launched
        // coroutine.
        scope.launch { commandsChannel.send(AnnotationsForVerseUiCommand.GoToReference(item.currentStart)) }
    }

    private fun editAnnotation(annotationId: String) {
        // Without a request or a loaded item with this id, the edit is ignored silently.
        val request = stateFlow.value.request ?: return
        val item = stateFlow.value.items.firstOrNull { it.annotation.id == annotationId } ?: return
        val annotation = item.annotation
        // The range comes from the annotation's own book, chapters, verses and versification, not
        // from the request. Start and end share one bookNumber.
        val startNative = BibleReferenceNative(
            bookNumber = annotation.bookNumber,
            chapterNumber = annotation.startChapter,
            verseNumber = annotation.startVerse,
            versificationId = annotation.versificationId,
        )
        val endNative = BibleReferenceNative(
            bookNumber = annotation.bookNumber,
            chapterNumber = annotation.endChapter,
            verseNumber = annotation.endVerse,
            versificationId = annotation.versificationId,
        )
        // The window, module, book labels and collection come from the popup request; forceEditor
        // is set to true.
        val editorRequest = AnnotationBibleCreateRequest(
            windowId = request.windowId,
            bibleModuleAbbreviation = request.bibleModuleAbbreviation,
            bookAbbreviation = request.bookAbbreviation,
            bookTitle = request.bookTitle,
            collectionId = request.collectionId,
            start = startNative,
            end = endNative,
            forceEditor = true,
        )
        stateFlow.update {
            it.copy(
                editorRequest = editorRequest,
                editingAnnotationId = annotationId,
            )
        }
    }

    private fun requestDelete(annotationId: String) {
        val current = stateFlow.value
        // Ids not in the list are ignored, so the pending id always names an item that was loaded
        // when the delete was asked for.
        if (current.items.none { it.annotation.id == annotationId }) return
        stateFlow.update { it.copy(pendingDeleteAnnotationId = annotationId) }
    }

    private fun confirmDelete() {
        val pendingId = stateFlow.value.pendingDeleteAnnotationId ?: return
        // The pending id is cleared before deleting, so the dialog closes at once and a second
        // confirm returns early.
        stateFlow.update { it.copy(pendingDeleteAnnotationId = null) }
        val request = stateFlow.value.request ?: return
        scope.launch {
            repository.deleteAnnotation(
                collectionId = request.collectionId,
                annotationId = pendingId,
                now = now(),
            )
            // Listeners are told about the change, then the list is reloaded; if it is now empty,
            // Dismiss follows.
            commandsChannel.send(AnnotationsForVerseUiCommand.AnnotationsContentChanged)
            reload(request)
        }
    }

    private fun shareAnnotation(annotationId: String) {
        val item = stateFlow.value.items.firstOrNull { it.annotation.id == annotationId } ?: return
        val comment = item.annotation.comment
        // Nothing is shared for a blank comment. For example, the label "John 3:16" and the
        // comment "Love" give "John 3:16\nLove", with the label also used as the subject.
        if (comment.isBlank()) return
        val title = item.referenceLabel
        val text = buildString {
            append(title)
            append('\n')
            append(comment)
        }
        scope.launch {
            commandsChannel.send(AnnotationsForVerseUiCommand.ShareText(text = text, subject = title))
        }
    }

    /** Opens the annotations of the clicked category. */
    private fun openAnnotationsForCategory(categoryId: String) {
        if (categoryId.isBlank()) return
        scope.launch {
            commandsChannel.send(AnnotationsForVerseUiCommand.OpenAnnotationsForCategory(categoryId))
        }
    }

    /** Resolves a recognized comment link to a Bible-screen navigation command. */
    private fun goToCommentReference(reference: RecognizedReference) {
        // External links and links without a start reference produce no navigation.
        if (reference.external) return
        val start = reference.bibleReferenceStart ?: return
        // A chapter-only link opens at verse 1. A non-blank module from the link wins over the
        // module of the start reference.
        val bibleReference =
            BibleReference(
                bookNumber = start.bookNumber,
                chapterNumber = start.chapterNumber,
                verseNumber = start.verseNumber ?: 1,
                moduleAbbreviation = reference.moduleAbbreviation?.takeIf(String::isNotBlank)
                    ?: start.moduleAbbreviation,
            )
        scope.launch {
            commandsChannel.send(AnnotationsForVerseUiCommand.GoToReference(bibleReference))
        }
    }

    private fun dismissEditor(contentChanged: Boolean) {
        // The request is read before the state is cleared so the reload below can still use it.
        val request = stateFlow.value.request
        stateFlow.value.editingAnnotationId
        stateFlow.update {
            it.copy(
                editorRequest = null,
                editingAnnotationId = null,
            )
        }
        if (contentChanged) {
            scope.launch { commandsChannel.send(AnnotationsForVerseUiCommand.AnnotationsContentChanged) }
        }
        // Reload the list whether or not the editor changed anything.
        if (request != null) reload(request)
    }

    private fun close() {
        loadJob?.cancel()
        // The state goes back to its defaults, and cancelling the scope stops every coroutine
        // launched in it, including sends that are still waiting.
        stateFlow.value = AnnotationsForVerseState()
        scope.cancel()
    }
}
