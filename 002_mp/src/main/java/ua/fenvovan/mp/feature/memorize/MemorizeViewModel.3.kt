/*
 * Keeps the memorize screen's state in a MutableStateFlow and reloads the active collection when
 * the screen opens or when synced data may have changed. open stores a pending passage id and
 * preview flag, syncs settings, then launches reloadActiveCollection, which takes those pending
 * values, reconciles the preferred collection id with the stored ids and publishes either a list
 * or a preview state. A generation counter drops results from reloads that were overtaken. clear
 * removes the listener, cancels the jobs, releases both speech components and cancels the scope,
 * which ends all work launched on it.
 */
package ua.fenvovan.mp.feature.memorize

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.port.MemorizeSpeechRecognizer
import ua.fenvovan.mp.common.port.MemorizeSpeechSynthesizer
import ua.fenvovan.mp.domain.memorize.MemorizeActiveCollection
import ua.fenvovan.mp.domain.memorize.MemorizeCollection
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.profile.ProfilePrefs

class MemorizeViewModel(
    private val repository: MemorizeCollectionRepository,
    private val now: () -> String,
    private val scope: CoroutineScope,
    private val removeAppliedPathsListener: () -> Unit,
    private val speechRecognizer: MemorizeSpeechRecognizer,
    private val speechSynthesizer: MemorizeSpeechSynthesizer,
) {
    private val stateFlow = MutableStateFlow(MemorizeState())
    private var profilePrefs: ProfilePrefs = ProfilePrefs()
    private var windowModuleAbbreviation: String = ""
    private var collection: MemorizeCollection? = null
    private var listVersesJob: Job? = null
    private var previewTextJob: Job? = null
    private var exerciseJob: Job? = null
    private var peekJob: Job? = null
    private var clearInputJob: Job? = null
    private var voiceProcessingJob: Job? = null
    private var speechEventsJob: Job? = null

    // Incremented on every reload so that results of an outdated reload are dropped.
    private var openGeneration = 0
    private var pendingInitialPassageId: String? = null
    private var pendingOpenSelectedPreview = false

    fun onSyncedMemorizeMayHaveChanged() {
        // Returns without reloading while an exercise is shown or while collectionId is blank, so
        // a sync cannot reset an exercise in progress.
        if (stateFlow.value.exercise != null) return
        if (stateFlow.value.collectionId.isBlank()) return
        scope.launch { reloadActiveCollection() }
    }

    fun clear() {
        // Removes the listener first and cancels the scope last, after the jobs and speech
        // components are stopped.
        removeAppliedPathsListener()
        listVersesJob?.cancel()
        previewTextJob?.cancel()
        exerciseJob?.cancel()
        peekJob?.cancel()
        clearInputJob?.cancel()
        voiceProcessingJob?.cancel()
        stopRecitationListening()
        speechEventsJob?.cancel()
        speechRecognizer.release()
        speechSynthesizer.release()
        scope.cancel()
    }

    private fun open(event: MemorizeUiEvent.Open) {
        profilePrefs = event.profilePrefs
        windowModuleAbbreviation = event.windowModuleAbbreviation.trim()
        // A blank or whitespace-only id becomes null, for example "  " gives null and " p1 " gives
        // "p1".
        pendingInitialPassageId = event.initialPassageId?.trim()?.takeIf { it.isNotEmpty() }
        pendingOpenSelectedPreview = event.openSelectedPreview
        // Switches to PREVIEW and clears any exercise at once, before the asynchronous reload
        // decides whether the passage exists.
        if (pendingInitialPassageId != null || pendingOpenSelectedPreview) {
            stateFlow.update {
                it.copy(
                    direction = MemorizeDirection.PREVIEW,
                    exercise = null,
                )
            }
        }
        syncSettingsFromProfile()
        applyReminderSchedule(profilePrefs.memorize)
        scope.launch { reloadActiveCollection() }
    }

    private suspend fun reloadActiveCollection() {
        openGeneration++
        val generation = openGeneration
        // The pending values are read and reset before the suspending calls, so a later reload,
        // such as one started by a sync, does not reopen the same passage.
        val initialPassageId = pendingInitialPassageId
        val openSelectedPreview = pendingOpenSelectedPreview
        pendingInitialPassageId = null
        pendingOpenSelectedPreview = false
        stateFlow.update { it.copy(isLoading = true) }
        val ids = repository.listCollectionIds()
        val preferred = profilePrefs.memorize.activeCollectionId
        val resolvedId = MemorizeActiveCollection.resolve(preferred, ids)
        // When resolve picks an id other than the preferred one, the corrected prefs are kept
        // locally and emitted so that the profile is updated too.
        if (resolvedId != preferred) {
            val updated = profilePrefs.copy(
                memorize = profilePrefs.memorize.copy(activeCollectionId = resolvedId),
            )
            profilePrefs = updated
            emit(MemorizeUiCommand.UpdateProfileContent(updated))
        }
        // The display name is "Main" for the id "main" and the id itself otherwise, with now()
        // supplying the timestamp.
        val loaded = repository.ensureCollection(
            resolvedId,
            now(),
            if (resolvedId == "main") "Main" else resolvedId,
        )
        // Checked after the suspending repository calls, because a newer reload may have started
        // while they ran.
        if (generation != openGeneration) return

        collection = loaded
        // A requested passage is used only if the loaded collection contains it. Otherwise the
        // default preview passage is used when openSelectedPreview was set, and null leads to
        // LIST.
        val resolvedOpen = initialPassageId
            ?.takeIf { loaded.passage(it) != null }
            ?: if (openSelectedPreview) loaded.defaultPreviewPassageId() else null
        stateFlow.update {
            it.copy(
                isLoading = false,
                direction = if (resolvedOpen != null) MemorizeDirection.PREVIEW else MemorizeDirection.LIST,
                collectionId = loaded.id,
                collectionName = loaded.name,
                selectedPassageIds = emptySet(),
                selectionMode = false,
                showDeleteConfirmation = false,
                exercise = null,
                peekText = null,
                recitation = null,
                showAddDialog = false,
                showRenameDialog = false,
            )
        }
        clearExerciseSession()
        loadBookAbbreviationsThenRebuild(resolvedOpen)
    }

}
