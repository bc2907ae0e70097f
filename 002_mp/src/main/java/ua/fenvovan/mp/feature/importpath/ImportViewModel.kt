/*
 * Runs an import screen through the phases IDLE, PICKING, PREPARING, CONFIRM, APPLYING and DONE,
 * keeping everything the UI shows in one StateFlow and sending one-off actions such as picking
 * files, dismissing or restarting through a buffered channel. Each import is tied to a session id
 * that the ImportEngine uses for staged files, and the flow moves through selectFiles, the
 * FilesStaged event, prepareStaged, the user's selection and apply. Engine work runs on the io
 * dispatcher, while state changes go through atomic MutableStateFlow updates. At most one
 * preparation or apply is tracked in sessionJob, and it is cancelled before a new one starts or
 * the session is dropped.
 */
package ua.fenvovan.mp.feature.importpath

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.domain.importpath.ImportCandidate
import ua.fenvovan.mp.domain.importpath.ImportEngine
import ua.fenvovan.mp.domain.importpath.ImportKind
import ua.fenvovan.mp.domain.importpath.ImportProgress

class ImportViewModel(
    private val importEngine: ImportEngine,
    private val dispatcherProvider: DispatcherProvider,
    private val clipboard: Clipboard = NoOpClipboard,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope, so later
     * events can still launch work; the main dispatcher is the default and engine calls switch to
     * io explicitly.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val stateFlow = MutableStateFlow(ImportState())
    val state: StateFlow<ImportState> = stateFlow.asStateFlow()

    /**
     * receiveAsFlow hands each command to a single collector, and send suspends once the buffer is
     * full, which is why emitCommand launches it.
     */
    private val commandsChannel = Channel<ImportUiCommand>(Channel.BUFFERED)
    val commands: Flow<ImportUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Only preparation and apply jobs are stored here; cleanup launches are not, so
     * cancelSessionJob never stops a session clear.
     */
    private var sessionJob: Job? = null

    /**
     * ADD_ONLY and ALL send the same selection and differ only in overwrite; UPDATE_ONLY also
     * narrows the selection to candidates that already exist.
     */
    private enum class ImportApplyMode { ALL, ADD_ONLY, UPDATE_ONLY }

    /**
     * Groups keep the declaration order of ImportKind.entries, and the versification group is
     * nested under the Bible module group. For example, kinds [BIBLE_MODULE, VERSIFICATION_YAML]
     * give one Bible group holding the yaml group, kinds [VERSIFICATION_YAML, X] give [yaml, X],
     * and an empty list gives an empty list.
     */
    fun groupedCandidates(candidates: List<ImportCandidate>): List<ImportCandidateGroup> {
        val byKind = candidates.groupBy { it.kind }
        val yaml = byKind[ImportKind.VERSIFICATION_YAML]
            ?.let { ImportCandidateGroup(kind = ImportKind.VERSIFICATION_YAML, items = it) }
        val yamlBelowBible = listOfNotNull(yaml)
        val other = ImportKind.entries
            .filter { it != ImportKind.VERSIFICATION_YAML && byKind.containsKey(it) }
            .map { kind ->
                ImportCandidateGroup(
                    kind = kind,
                    items = byKind.getValue(kind),
                    nestedGroups = if (kind == ImportKind.BIBLE_MODULE) yamlBelowBible else emptyList(),
                )
            }
        // Without a Bible module group the versification group is shown on its own, first.
        return if (yamlBelowBible.isEmpty()) {
            // There are no versification candidates, so nothing needs placing.
            other
        } else if (other.any { it.kind == ImportKind.BIBLE_MODULE }) {
            // The versification group is already nested inside the Bible module group, so adding
            // it here would show it twice.
            other
        } else {
            yamlBelowBible + other
        }
    }

    fun onEvent(event: ImportUiEvent) {
        when (event) {
            is ImportUiEvent.Open -> open(event)
            ImportUiEvent.Close -> close()
            ImportUiEvent.RequestClose -> requestClose()
            ImportUiEvent.SelectFiles -> selectFiles()
            is ImportUiEvent.FilesStaged -> onFilesStaged(event.sessionId, event.stagedFiles)
            ImportUiEvent.ApplyAll -> apply(ImportApplyMode.ALL)
            ImportUiEvent.ApplyAddOnly -> apply(ImportApplyMode.ADD_ONLY)
            ImportUiEvent.ApplyUpdateOnly -> apply(ImportApplyMode.UPDATE_ONLY)
            ImportUiEvent.CancelConfirm -> cancelConfirm()
            ImportUiEvent.RestartApp -> emitCommand(ImportUiCommand.RestartApp)
            ImportUiEvent.CopyErrorText -> copyErrorText()
            is ImportUiEvent.ToggleCandidate -> toggleCandidate(event.targetPath)
            is ImportUiEvent.ToggleKind -> toggleKind(event.kind)
        }
    }

    private fun open(event: ImportUiEvent.Open) {
        // This is read before the reset, because the reset clears sessionId.
        val previousSessionId = stateFlow.value.sessionId
        cancelSessionJob()
        updateState {
            ImportState(
                phase = ImportPhase.IDLE,
                pickerAvailable = event.pickerAvailable,
                restartAvailable = event.restartAvailable,
            )
        }
        val preloadSessionId = event.preloadedSessionId
        // Cleanup runs off the main thread. The previous session is kept if it is the one being
        // preloaded, and every session except the preloaded one is cleared.
        scope.launch(dispatcherProvider.io) {
            if (previousSessionId != null && previousSessionId != preloadSessionId) {
                importEngine.clearSession(previousSessionId)
            }
            if (preloadSessionId != null) {
                importEngine.clearOtherSessions(preloadSessionId)
            }
        }
        // A preloaded id with no files leaves the screen IDLE and skips picking.
        if (preloadSessionId != null && event.preloadedStagedFiles.isNotEmpty()) {
            updateState {
                it.copy(
                    phase = ImportPhase.PREPARING,
                    sessionId = preloadSessionId,
                    sourceFileNames = event.preloadedStagedFiles.map { staged -> staged.first },
                    progress = ImportProgress.ReadingInputFiles,
                )
            }
            sessionJob =
                scope.launch(dispatcherProvider.io) {
                    prepareStaged(preloadSessionId, event.preloadedStagedFiles)
                }
        }
    }

    /**
     * State is reset first, and then the host is told to dismiss the screen.
     */
    private fun requestClose() {
        close()
        emitCommand(ImportUiCommand.Dismiss)
    }

    private fun close() {
        val toClear = stateFlow.value.sessionId
        cancelSessionJob()
        updateState { ImportState() }
        // The current session is cleared explicitly and then all sessions, so the engine is left
        // with no staged data.
        scope.launch(dispatcherProvider.io) {
            toClear?.let { importEngine.clearSession(it) }
            importEngine.clearAllSessions()
        }
    }

    private fun selectFiles() {
        // Without a picker the event is ignored, and the current session is kept.
        if (!stateFlow.value.pickerAvailable) {
            return
        }
        val previousSessionId = stateFlow.value.sessionId
        cancelSessionJob()
        discardSession(previousSessionId)
        // A fresh id is made for each pick, and the PickFiles command carries it so the host can
        // return it in FilesStaged.
        val sessionId = importEngine.createSessionId()
        updateState {
            it.copy(
                phase = ImportPhase.PICKING,
                sessionId = sessionId,
                sourceFileNames = emptyList(),
                progress = ImportProgress.ReadingInputFiles,
            )
        }
        emitCommand(ImportUiCommand.PickFiles(sessionId))
    }

    private fun onFilesStaged(
        sessionId: String,
        stagedFiles: List<Pair<String, String>>,
    ) {
        // An empty list means nothing was staged, so the screen returns to IDLE and the session id
        // from the event, not from state, is discarded.
        if (stagedFiles.isEmpty()) {
            cancelSessionJob()
            updateState {
                it.copy(
                    phase = ImportPhase.IDLE,
                    sessionId = null,
                    candidates = emptyList(),
                    selectedTargetPaths = emptySet(),
                    sourceFileNames = emptyList(),
                    progress = null,
                )
            }
            discardSession(sessionId)
            return
        }
        // An earlier preparation is cancelled so it cannot overwrite the candidates of this one.
        cancelSessionJob()
        updateState {
            it.copy(
                phase = ImportPhase.PREPARING,
                sessionId = sessionId,
                candidates = emptyList(),
                selectedTargetPaths = emptySet(),
                sourceFileNames = stagedFiles.map { staged -> staged.first },
                progress = ImportProgress.ReadingInputFiles,
                errorMessage = null,
            )
        }
        sessionJob =
            scope.launch(dispatcherProvider.io) {
                prepareStaged(sessionId, stagedFiles)
            }
    }

    private suspend fun prepareStaged(
        sessionId: String,
        stagedFiles: List<Pair<String, String>>,
    ) {
        try {
            // The engine calls this progress callback while it works; each report replaces
            // progress atomically, even off the main thread.
            val result = importEngine.prepareFromStagedPaths(sessionId, stagedFiles) { progress ->
                updateState { it.copy(progress = progress) }
            }
            updateState {
                it.copy(
                    phase = ImportPhase.CONFIRM,
                    sessionId = result.sessionId,
                    candidates = result.candidates,
                    selectedTargetPaths = defaultSelectedTargetPaths(result.candidates),
                    progress = null,
                    errorMessage = null,
                )
            }
        } catch (cancelled: CancellationException) {
            // Staged files of a cancelled preparation are dropped.
            importEngine.clearSession(sessionId)
        } catch (failure: Exception) {
            importEngine.clearSession(sessionId)
            // When an exception has no message, toString is used, which gives at least the
            // exception class name.
            val message = failure.message ?: failure.toString()
            updateState {
                it.copy(
                    phase = ImportPhase.IDLE,
                    sessionId = null,
                    candidates = emptyList(),
                    selectedTargetPaths = emptySet(),
                    sourceFileNames = emptyList(),
                    progress = null,
                    errorMessage = message,
                )
            }
        }
    }

    /**
     * The method acts only in CONFIRM, with at least one supported candidate selected and a
     * session id present; otherwise it does nothing.
     */
    private fun apply(mode: ImportApplyMode) {
        val current = stateFlow.value
        if (current.phase != ImportPhase.CONFIRM) {
            return
        }
        if (!current.hasSelectedSupported) {
            return
        }
        val sessionId = current.sessionId ?: return

        val selected =
            when (mode) {
                ImportApplyMode.ADD_ONLY -> current.selectedCandidates
                // For example, with A existing and B new both selected, UPDATE_ONLY sends [A] with
                // overwrite true, ADD_ONLY sends [A, B] with overwrite false, and ALL sends [A, B]
                // with overwrite true.
                ImportApplyMode.UPDATE_ONLY -> current.selectedCandidates.filter { it.exists }
                ImportApplyMode.ALL -> current.selectedCandidates
            }
        // UPDATE_ONLY with no existing candidates selected ends here, and the phase stays CONFIRM.
        if (selected.isEmpty()) {
            return
        }
        // Unsupported candidates are always passed along with the selection.
        val candidates = selected + current.candidates.filter { !it.isSupported }
        val overwrite = mode != ImportApplyMode.ADD_ONLY
        cancelSessionJob()
        updateState { it.copy(phase = ImportPhase.APPLYING, progress = ImportProgress.Applying) }
        sessionJob =
            scope.launch(dispatcherProvider.io) {
                try {
                    val result = importEngine.apply(sessionId, candidates, overwrite) { progress ->
                        updateState { it.copy(progress = progress) }
                    }
                    // Staged files are cleared before DONE is published, and sourceFileNames is
                    // kept so the result screen can still list the inputs.
                    importEngine.clearSession(sessionId)
                    updateState {
                        it.copy(
                            phase = ImportPhase.DONE,
                            sessionId = null,
                            candidates = emptyList(),
                            selectedTargetPaths = emptySet(),
                            progress = null,
                            applyResult = result,
                            errorMessage = result.errorMessage,
                            restartPending = result.restartSuggested,
                        )
                    }
                } catch (cancelled: CancellationException) {
                    // A cancelled apply clears the staged files, and the state set by the
                    // canceller stays.
                    importEngine.clearSession(sessionId)
                } catch (failure: Exception) {
                    importEngine.clearSession(sessionId)
                    val message = failure.message ?: failure.toString()
                    updateState {
                        it.copy(
                            phase = ImportPhase.IDLE,
                            sessionId = null,
                            candidates = emptyList(),
                            selectedTargetPaths = emptySet(),
                            sourceFileNames = emptyList(),
                            progress = null,
                            errorMessage = message,
                        )
                    }
                }
            }
    }

    /**
     * The session id is captured before the reset clears it, so the session can still be
     * discarded.
     */
    private fun cancelConfirm() {
        val sessionId = stateFlow.value.sessionId
        cancelSessionJob()
        updateState {
            it.copy(
                phase = ImportPhase.IDLE,
                sessionId = null,
                candidates = emptyList(),
                selectedTargetPaths = emptySet(),
                sourceFileNames = emptyList(),
                progress = null,
            )
        }
        discardSession(sessionId)
    }

    /**
     * The path is toggled only in CONFIRM and only if it belongs to a supported candidate; unknown
     * or unsupported paths change nothing.
     */
    private fun toggleCandidate(targetPath: String) {
        if (targetPath.isEmpty()) {
            return
        }
        // Checking and changing inside the update lambda keeps them atomic against progress
        // updates from io, though the lambda may run more than once.
        updateState { current ->
            if (current.phase != ImportPhase.CONFIRM) {
                return@updateState current
            }
            if (current.candidates.none { it.isSupported && it.targetPath == targetPath }) {
                return@updateState current
            }
            val next =
                if (current.selectedTargetPaths.contains(targetPath)) {
                    current.selectedTargetPaths - targetPath
                } else {
                    current.selectedTargetPaths + targetPath
                }
            current.copy(selectedTargetPaths = next)
        }
    }

    /**
     * For example, if a kind has paths p1 and p2 and only p1 is selected, one toggle selects both
     * and the next clears both.
     */
    private fun toggleKind(kind: ImportKind) {
        if (!kind.isSupported) {
            return
        }
        updateState { current ->
            if (current.phase != ImportPhase.CONFIRM) {
                return@updateState current
            }
            val kindPaths =
                current.candidates
                    .filter { it.kind == kind && it.isSupported }
                    .map { it.targetPath }
                    .toSet()
            // A kind with no supported candidates here is a no-op rather than an empty set change.
            if (kindPaths.isEmpty()) {
                return@updateState current
            }
            val allSelected = kindPaths.all { it in current.selectedTargetPaths }
            val next =
                if (allSelected) {
                    current.selectedTargetPaths - kindPaths
                } else {
                    current.selectedTargetPaths + kindPaths
                }
            current.copy(selectedTargetPaths = next)
        }
    }

    private fun defaultSelectedTargetPaths(candidates: List<ImportCandidate>): Set<String> =
        candidates
            .filter { it.isSupported }
            .map { it.targetPath }
            .toSet()

    private fun copyErrorText() {
        // The text is trimmed, and a null or blank message copies nothing.
        val text = stateFlow.value.errorMessage?.trim().orEmpty()
        if (text.isEmpty()) {
            return
        }
        clipboard.copyText(text)
    }

    /**
     * A null id means there is no session, so nothing is launched.
     */
    private fun discardSession(sessionId: String?) {
        val id = sessionId ?: return
        scope.launch(dispatcherProvider.io) {
            importEngine.clearSession(id)
        }
    }

    private fun cancelSessionJob() {
        // Cancellation is cooperative; the job stops at its next suspension point and its catch
        // block clears its session.
        sessionJob?.cancel()
        sessionJob = null
    }

    private inline fun updateState(transform: (ImportState) -> ImportState) {
        // update retries the transform until its compare-and-set succeeds, so changes from the
        // main and io threads are not lost.
        stateFlow.update(transform)
    }

    private fun emitCommand(command: ImportUiCommand) {
        // Sending happens in a coroutine, so a full buffer suspends there and never blocks the
        // caller.
        scope.launch { commandsChannel.send(command) }
    }
}
