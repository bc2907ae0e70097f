/*
 * Drives one scaling session at a time from the events the host passes to onEvent. An Open event
 * starts the session by writing normalized entry and working percentages into the state flow. The
 * Set events then change only the working values. Every working change except the interface one is
 * pushed back to the host as a PreviewChanged command. Commit and Cancel each send a final command
 * and clear the state. Events that need a session are ignored while the state is null, so Open
 * must come before them.
 */
package ua.fenvovan.mp.workspace.contentscale

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale

/**
 * State machine backing workspace content scaling. It holds the open
 * session with the initial and working percentages for each content kind,
 * and emits [WorkspaceContentScaleUiCommand]s for the host to render and
 * forward side effects through.
 */
class WorkspaceContentScaleViewModel {
    /**
     * Null means no session is open; open replaces it and close resets it.
     */
    private val stateFlow = MutableStateFlow<WorkspaceContentScaleState?>(null)
    val state: StateFlow<WorkspaceContentScaleState?> = stateFlow.asStateFlow()

    /**
     * Commands wait in the buffer until the host collects them, and receiveAsFlow hands each
     * command to only one collector.
     */
    private val commandsChannel = Channel<WorkspaceContentScaleUiCommand>(Channel.BUFFERED)
    val commands: Flow<WorkspaceContentScaleUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Each branch runs synchronously on the caller's thread, because emitCommand never suspends.
     */
    fun onEvent(event: WorkspaceContentScaleUiEvent) {
        when (event) {
            is WorkspaceContentScaleUiEvent.Open -> open(event)
            WorkspaceContentScaleUiEvent.Close -> close()
            is WorkspaceContentScaleUiEvent.SetBiblePercentage -> setBiblePercentage(event.raw)
            is WorkspaceContentScaleUiEvent.SetStudyPercentage -> setStudyPercentage(event.raw)
            is WorkspaceContentScaleUiEvent.SetNotesPercentage -> setNotesPercentage(event.raw)
            is WorkspaceContentScaleUiEvent.SetInterfacePercentage -> setInterfacePercentage(event.raw)
            // Copies the working Bible value, not the entry value, and does nothing without a
            // session or a Bible window.
            WorkspaceContentScaleUiEvent.CopyBibleScaleToOtherWindows -> {
                val current = stateFlow.value ?: return
                if (!current.hasBibleWindow) return
                emitCommand(
                    WorkspaceContentScaleUiCommand.CopyBibleScaleToOtherWindows(
                        windowId = current.windowId,
                        percentage = current.biblePercentage,
                    ),
                )
            }
            // Cancelled is sent even when no session is open, and it carries no percentages.
            WorkspaceContentScaleUiEvent.Cancel -> {
                emitCommand(WorkspaceContentScaleUiCommand.Cancelled)
                close()
            }
            // The bible value is null when there is no Bible window. The interface value appears
            // here, and it is the only command that ever carries it.
            WorkspaceContentScaleUiEvent.Commit -> {
                val current = stateFlow.value ?: return
                emitCommand(
                    WorkspaceContentScaleUiCommand.Committed(
                        windowId = current.windowId,
                        biblePercentage = current.biblePercentage.takeIf { current.hasBibleWindow },
                        studyPercentage = current.studyPercentage,
                        notesPercentage = current.notesPercentage,
                        interfacePercentage = current.interfacePercentage,
                    ),
                )
                close()
            }
        }
    }

    /**
     * Entry and working values start equal, and nothing shown changes the entry fields afterwards.
     * The immediate preview lets the host show the normalized values even when they differ from
     * the raw initial ones.
     */
    private fun open(event: WorkspaceContentScaleUiEvent.Open) {
        val bible = WorkspaceContentScale.normalizedPercentage(event.initialBiblePercentage)
        val study = WorkspaceContentScale.normalizedPercentage(event.initialStudyPercentage)
        val notes = WorkspaceContentScale.normalizedPercentage(event.initialNotesPercentage)
        val interfacePercentage = WorkspaceContentScale.normalizedPercentage(event.initialInterfacePercentage)
        stateFlow.value = WorkspaceContentScaleState(
            windowId = event.windowId,
            hasBibleWindow = event.hasBibleWindow,
            focus = event.focus,
            entryBiblePercentage = bible,
            biblePercentage = bible,
            entryStudyPercentage = study,
            studyPercentage = study,
            entryNotesPercentage = notes,
            notesPercentage = notes,
            entryInterfacePercentage = interfacePercentage,
            interfacePercentage = interfacePercentage,
        )
        emitPreview(
            biblePercentage = bible.takeIf { event.hasBibleWindow },
            studyPercentage = study,
            notesPercentage = notes,
        )
    }

    private fun close() {
        stateFlow.value = null
    }

    /**
     * Without a Bible window the call is dropped, so biblePercentage keeps its value from Open.
     */
    private fun setBiblePercentage(raw: Int) {
        val current = stateFlow.value ?: return
        if (!current.hasBibleWindow) return
        val normalized = WorkspaceContentScale.normalizedPercentage(raw)
        stateFlow.value = current.copy(biblePercentage = normalized)
        emitPreview(
            biblePercentage = normalized,
            studyPercentage = current.studyPercentage,
            notesPercentage = current.notesPercentage,
        )
    }

    /**
     * Each setter reads current once and copies one field from it, so the preview pairs the new
     * value with the other working values of that same snapshot.
     */
    private fun setStudyPercentage(raw: Int) {
        val current = stateFlow.value ?: return
        val normalized = WorkspaceContentScale.normalizedPercentage(raw)
        stateFlow.value = current.copy(studyPercentage = normalized)
        emitPreview(
            biblePercentage = current.biblePercentage.takeIf { current.hasBibleWindow },
            studyPercentage = normalized,
            notesPercentage = current.notesPercentage,
        )
    }

    private fun setNotesPercentage(raw: Int) {
        val current = stateFlow.value ?: return
        val normalized = WorkspaceContentScale.normalizedPercentage(raw)
        stateFlow.value = current.copy(notesPercentage = normalized)
        emitPreview(
            biblePercentage = current.biblePercentage.takeIf { current.hasBibleWindow },
            studyPercentage = current.studyPercentage,
            notesPercentage = normalized,
        )
    }

    /**
     * No preview is sent here, so the host only learns the interface value through Committed.
     */
    private fun setInterfacePercentage(raw: Int) {
        val current = stateFlow.value ?: return
        val normalized = WorkspaceContentScale.normalizedPercentage(raw)
        stateFlow.value = current.copy(interfacePercentage = normalized)
    }

    private fun emitPreview(
        biblePercentage: Int?,
        studyPercentage: Int,
        notesPercentage: Int,
    ) {
        emitCommand(
            WorkspaceContentScaleUiCommand.PreviewChanged(
                biblePercentage = biblePercentage,
                studyPercentage = studyPercentage,
                notesPercentage = notesPercentage,
            ),
        )
    }

    /**
     * The Boolean result of trySend is not checked. A command that cannot be buffered is therefore
     * not delivered, and onEvent still returns normally.
     */
    private fun emitCommand(command: WorkspaceContentScaleUiCommand) {
        commandsChannel.trySend(command)
    }
}
