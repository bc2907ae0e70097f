/*
 * Holds the memorize screen's state in a state flow that starts in loading, and queues one-shot UI
 * commands in a buffered channel. Work runs on a background scope. Saving or deleting a speech
 * substitution changes the shared in-memory substitutions under a mutex and persists them through
 * the repository. It then publishes the editor again with its current filter text.
 */
package ua.fenvovan.mp.feature.memorize

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.memorize.MemorizeSpeechSubstitutions
import ua.fenvovan.mp.domain.memorize.MemorizeSpeechSubstitutionsRepository

public class MemorizeViewModel(
    private val repository: MemorizeCollectionRepository,
    private val speechSubstitutionsRepository: MemorizeSpeechSubstitutionsRepository,
) {
    /**
     * SupervisorJob keeps one failing save or delete from cancelling the other coroutines launched
     * in this scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val commandsChannel: Channel<MemorizeUiCommand> = Channel(Channel.BUFFERED)
    private val stateFlow: MutableStateFlow<MemorizeState> = MutableStateFlow(MemorizeState(isLoading = true))

    /**
     * Read and replaced only inside speechSubstitutionsMutex, so saves and deletes that run at the
     * same time apply one after another without losing an update.
     */
    private var speechSubstitutions: MemorizeSpeechSubstitutions = MemorizeSpeechSubstitutions()
    private val speechSubstitutionsMutex: Mutex = Mutex()

    private fun updateSpeechSubstitutionDraft(
        transform: (MemorizeSpeechSubstitutionDraft) -> MemorizeSpeechSubstitutionDraft,
    ) {
        // Does nothing unless an editor with an open draft is showing.
        val editor = stateFlow.value.speechSubstitutionsEditor ?: return
        val draft = editor.draft ?: return
        updateSpeechSubstitutionDraft(transform(draft))
    }

    private fun saveSpeechSubstitutionDraft() {
        val editor = stateFlow.value.speechSubstitutionsEditor ?: return
        val draft = editor.draft ?: return
        // A draft that fails canSave is ignored, so nothing is written or closed.
        if (!draft.canSave) return

        scope.launch {
            speechSubstitutionsMutex.withLock {
                speechSubstitutions = speechSubstitutions.withReplaced(
                    previousRecognizedWord = draft.previousRecognizedWord,
                    previousSubstitution = draft.previousSubstitution,
                    recognizedWord = draft.recognizedWord,
                    substitution = draft.substitution,
                )
                speechSubstitutionsRepository.save(speechSubstitutions)
            }
            // Read after the lock is released, so this reflects the editor as it is now, not as it
            // was when the draft was captured.
            val current = stateFlow.value.speechSubstitutionsEditor
            // The saved draft is closed; the rest of the editor state is kept.
            publishSpeechSubstitutionsEditor(
                current?.filterText.orEmpty(),
                current?.copy(draft = null),
            )
        }
    }

    private fun deleteSpeechSubstitution(recognizedWord: String, substitution: String) {
        scope.launch {
            speechSubstitutionsMutex.withLock {
                speechSubstitutions = speechSubstitutions.withRemoved(recognizedWord, substitution)
                speechSubstitutionsRepository.save(speechSubstitutions)
            }
            // The filter text falls back to empty when no editor is open.
            publishSpeechSubstitutionsEditor(stateFlow.value.speechSubstitutionsEditor?.filterText.orEmpty())
        }
    }

    private fun emit(command: MemorizeUiCommand) {
        // trySend does not suspend; when the buffer is full the command is dropped and the failure
        // is ignored.
        commandsChannel.trySend(command)
    }

    companion object
}
