/*
 * Drives the memorize screen through a single MutableStateFlow, exposed read-only as state, plus
 * private caches of the collection, profile preferences and speech substitutions that the helpers
 * read and replace. Memorize preferences move one way: a transform is applied to the cached
 * profilePrefs and normalized, then mirrored into the settings panel, pushed to the reminder
 * scheduler and handed to emit as an UpdateProfileContent command. Repository and permission calls
 * run in coroutines on the injected scope and write their results back into the flow when they
 * finish. The speech substitutions editor records which direction opened it, so going back returns
 * to either the exercise or settings.
 */
package ua.fenvovan.mp.feature.memorize

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.port.MemorizeReminderScheduler
import ua.fenvovan.mp.common.port.MemorizeSpeechRecognizer
import ua.fenvovan.mp.common.port.MemorizeSpeechSynthesizer
import ua.fenvovan.mp.domain.memorize.MemorizeCollection
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.memorize.MemorizeSpeechSubstitutions
import ua.fenvovan.mp.domain.memorize.MemorizeSpeechSubstitutionsRepository
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.memorize.MemorizeProfileContent

/**
 * now supplies the timestamp string passed to the repository on each passage delete; initialState
 * defaults to a loading state with a null argument.
 */
class MemorizeViewModel(
    private val repository: MemorizeCollectionRepository,
    private val speechSubstitutionsRepository: MemorizeSpeechSubstitutionsRepository,
    private val speechRecognizer: MemorizeSpeechRecognizer,
    private val speechSynthesizer: MemorizeSpeechSynthesizer,
    private val reminderScheduler: MemorizeReminderScheduler,
    private val now: () -> String,
    private val scope: CoroutineScope,
    initialState: MemorizeState = MemorizeState.loading(null),
) {
    /**
     * Every change goes through update with copy, so any field a copy does not name keeps its
     * previous value.
     */
    private val stateFlow = MutableStateFlow(initialState)
    val state: StateFlow<MemorizeState> = stateFlow.asStateFlow()

    private var collection: MemorizeCollection? = null
    private var profilePrefs: ProfilePrefs = ProfilePrefs()
    private var speechSubstitutions: MemorizeSpeechSubstitutions = MemorizeSpeechSubstitutions.Empty
    /**
     * Only EXERCISE or SETTINGS is ever stored here, and it is reset to SETTINGS on each return
     * from the editor.
     */
    private var speechSubstitutionsReturnDirection: MemorizeDirection = MemorizeDirection.SETTINGS

    private fun confirmDeletePreviewPassage() {
        // Without an open preview there is no passage to delete, so nothing is launched.
        val preview = stateFlow.value.preview ?: return
        // Both ids are read before launching, so the delete targets the preview shown at call time
        // even if state changes while the coroutine waits.
        val collectionId = stateFlow.value.collectionId
        val passageId = preview.passage.id
        scope.launch {
            val updated = repository.deletePassage(collectionId, passageId, now())
            // The repository's returned collection replaces the cache, and its name becomes the
            // list title.
            collection = updated
            stateFlow.update {
                it.copy(
                    direction = MemorizeDirection.LIST,
                    listTitle = updated.name,
                    preview = null,
                    previewDeleteConfirmPending = false,
                    confirm = false,
                )
            }
            // Runs after the flow is back on LIST with the preview cleared, once the cache already
            // holds the updated collection.
            rebuildVisibleItems()
        }
    }

    private fun openInBible() {
        val preview = stateFlow.value.preview ?: return
        // The module comes from the passage, but the location is the preview's currentStart.
        emit(
            MemorizeUiCommand.NavigateToPassage(
                moduleAbbr = preview.passage.bibleModuleAbbr,
                location = preview.currentStart,
            ),
        )
    }

    private fun openSettings() {
        // Settings are refreshed from profilePrefs before switching, and any open substitutions
        // editor state is dropped.
        syncSettingsFromProfile()
        stateFlow.update {
            it.copy(
                direction = MemorizeDirection.SETTINGS,
                speechSubstitutionsEditor = null,
            )
        }
    }

    private fun syncSettingsFromProfile() {
        // Only normalized values reach the settings panel; other settings fields, such as
        // reminderTimePickerVisible, survive through copy.
        val memorize = profilePrefs.memorize.normalized()
        stateFlow.update { state ->
            state.copy(
                settings = state.settings.copy(
                    hiddenWordsType = memorize.hiddenWordsType,
                    vibrateOnCorrectFirstLetter = memorize.vibrateOnCorrectFirstLetter,
                    reminderEnabled = memorize.reminderEnabled,
                    reminderHour = memorize.reminderHour,
                    reminderMinute = memorize.reminderMinute,
                ),
            )
        }
    }

    private fun updateMemorizePrefs(transform: (MemorizeProfileContent) -> MemorizeProfileContent) {
        // The transform sees the cached content as stored and its result is normalized before use;
        // the cache is replaced first, so the settings sync, scheduler and emitted profile all see
        // the same next value.
        val next = transform(profilePrefs.memorize).normalized()
        val profile = profilePrefs.copy(memorize = next)
        profilePrefs = profile
        syncSettingsFromProfile()
        applyReminderSchedule(next)
        emit(MemorizeUiCommand.UpdateProfileContent(profile))
    }

    private fun onReminderEnabledChanged(enabled: Boolean) {
        scope.launch {
            if (enabled) {
                // Permission is requested only when turning the reminder on; turning it off never
                // prompts.
                val result = reminderScheduler.requestNotificationPermission()
                if (result == MemorizePermissionResult.GRANTED) {
                    updateMemorizePrefs { it.copy(reminderEnabled = true) }
                } else {
                    // On any result other than GRANTED the prefs stay unchanged, and resyncing
                    // restores reminderEnabled in the panel to the stored value before
                    // notification settings are opened.
                    syncSettingsFromProfile()
                    emit(MemorizeUiCommand.OpenNotificationSettings)
                }
            } else {
                updateMemorizePrefs { it.copy(reminderEnabled = false) }
            }
        }
    }

    private fun onReminderTimeSelected(hour: Int, minute: Int) {
        // The prefs update reschedules the reminder at the new time before the picker is hidden.
        updateMemorizePrefs { it.copy(reminderHour = hour, reminderMinute = minute) }
        stateFlow.update {
            it.copy(settings = it.settings.copy(reminderTimePickerVisible = false))
        }
    }

    private fun applyReminderSchedule(memorize: MemorizeProfileContent) {
        // Normalizing again lets callers pass raw content; the scheduler receives enabled state
        // and time in one call, for example true, 7, 30.
        val normalized = memorize.normalized()
        reminderScheduler.update(
            enabled = normalized.reminderEnabled,
            hour = normalized.reminderHour,
            minute = normalized.reminderMinute,
        )
    }

    private fun openSpeechSubstitutionsEditor() {
        // Any direction other than EXERCISE, including LIST, maps to SETTINGS as the return
        // target.
        val returnDirection = stateFlow.value.direction
        speechSubstitutionsReturnDirection = when (returnDirection) {
            MemorizeDirection.EXERCISE -> MemorizeDirection.EXERCISE
            else -> MemorizeDirection.SETTINGS
        }
        if (returnDirection == MemorizeDirection.EXERCISE) {
            // Leaving an exercise stops listening and speech so neither keeps running behind the
            // editor.
            speechRecognizer.stopListening()
            speechSynthesizer.stop()
        }
        stateFlow.update { state ->
            val returningExercise = returnDirection == MemorizeDirection.EXERCISE && state.exercise != null
            state.copy(
                direction = MemorizeDirection.SPEECH_SUBSTITUTIONS,
                speechSubstitutionsEditor = MemorizeSpeechSubstitutionsEditorState(loading = true),
                exercise = if (returningExercise) {
                    state.exercise?.copy(
                        isFinalRecognitionPending = false,
                        speechLevel = 0,
                    )
                } else {
                    state.exercise
                },
            )
        }
        scope.launch {
            // The loaded substitutions replace the cache; previous then defaults to the loading
            // editor set above, and publishing clears its loading flag.
            speechSubstitutions = speechSubstitutionsRepository.ensureLoaded()
            publishSpeechSubstitutionsEditor(filter = "")
        }
    }

    private fun backFromSpeechSubstitutionsEditor() {
        // The target is read before the reset, so this return uses it while the next open starts
        // from SETTINGS.
        val target = speechSubstitutionsReturnDirection
        speechSubstitutionsReturnDirection = MemorizeDirection.SETTINGS
        stateFlow.update {
            it.copy(
                direction = target,
                speechSubstitutionsEditor = null,
            )
        }
    }

    private fun filterSpeechSubstitutions(filter: String) {
        // Filtering is ignored while no editor is open.
        val editor = stateFlow.value.speechSubstitutionsEditor ?: return
        publishSpeechSubstitutionsEditor(filter = filter, previous = editor)
    }

    private fun publishSpeechSubstitutionsEditor(
        filter: String,
        previous: MemorizeSpeechSubstitutionsEditorState? = stateFlow.value.speechSubstitutionsEditor,
    ) {
        // For example "  Lord " matches as "lord", while the raw filter is stored unchanged so the
        // text field keeps what was typed.
        val normalizedFilter = filter.trim().lowercase()
        // One row per recognized word and substitution pair.
        val rows = speechSubstitutions.substitutions
            .flatMap { (recognized, candidates) ->
                candidates.map { candidate -> MemorizeSpeechSubstitutionRow(recognized, candidate) }
            }
            .filter { row ->
                normalizedFilter.isEmpty() ||
                    row.recognizedWord.contains(normalizedFilter) ||
                    row.substitution.lowercase().contains(normalizedFilter)
            }
            .sortedWith(compareBy({ it.recognizedWord }, { it.substitution }))
        stateFlow.update {
            it.copy(
                speechSubstitutionsEditor = (previous ?: MemorizeSpeechSubstitutionsEditorState()).copy(
                    filter = filter,
                    rows = rows,
                    loading = false,
                ),
            )
        }
    }

    private fun updateSpeechSubstitutionDraft(draft: MemorizeSpeechSubstitutionDraft?) {
        stateFlow.update { state ->
            val editor = state.speechSubstitutionsEditor ?: return@update state
            state.copy(speechSubstitutionsEditor = editor.copy(draft = draft))
        }
    }

}
