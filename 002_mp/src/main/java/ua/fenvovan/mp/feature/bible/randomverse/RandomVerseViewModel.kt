/*
 * Backs the Random Verse screen by turning UI events into state updates on a single StateFlow and
 * into one-off commands on a buffered channel. It keeps a local copy of the profile preferences;
 * every preference change is normalized, folded into that copy and sent out as an
 * UpdateProfilePrefs command for the caller to save. Book infos and the single-chapter label are
 * computed in cancellable IO coroutines that read the current state snapshot. The chapter label
 * therefore depends on preferences being written to state before refreshChapterLabel is launched,
 * and on bookInfos arriving to replace the numeric fallback.
 */
package ua.fenvovan.mp.feature.bible.randomverse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.randomverse.RandomVerseModuleAccess
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences
import ua.fenvovan.mp.domain.profile.bible.withRandomVersePreferences
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo

/**
 * View model for the Random Verse screen.
 *
 * On `Open` loads bookInfos (for the single-chapter chip label) and resolves
 * the current chapter in the active module via `storedChapterToCurrent`.
 */
class RandomVerseViewModel(
    private val moduleAccess: RandomVerseModuleAccess,
    private val dispatcherProvider: DispatcherProvider,
) {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope, so later loads
     * and label refreshes can still launch; main is the default dispatcher for launches that do
     * not name another.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val _state = MutableStateFlow(RandomVerseState())
    val state: StateFlow<RandomVerseState> = _state.asStateFlow()

    /**
     * receiveAsFlow hands each command to a single collector, and the buffer lets emitCommand
     * queue commands before anyone collects.
     */
    private val _commands = Channel<RandomVerseUiCommand>(Channel.BUFFERED)
    val commands: Flow<RandomVerseUiCommand> = _commands.receiveAsFlow()

    /**
     * Working copy of the profile that each update builds on, so successive edits accumulate
     * instead of overwriting one another.
     */
    private var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT
    private var bookInfosJob: Job? = null
    private var chapterLabelJob: Job? = null

    fun onEvent(event: RandomVerseUiEvent) {
        when (event) {
            is RandomVerseUiEvent.Open -> open(event)
            RandomVerseUiEvent.Close -> close()
            is RandomVerseUiEvent.ProfilePrefsChanged -> syncProfilePrefs(event.profilePrefs)
            is RandomVerseUiEvent.SetInSingleChapter -> persist {
                it.copy(inSingleChapter = event.inSingleChapter)
            }
            is RandomVerseUiEvent.SetFirstVerseOfRandomChapter -> persist {
                it.copy(firstVerseOfRandomChapter = event.firstVerse)
            }
            is RandomVerseUiEvent.SetFromSentenceBeginning -> persist {
                it.copy(fromSentenceBeginning = event.fromSentenceBeginning)
            }
            is RandomVerseUiEvent.OpenBookSetFlow -> {
                _state.update { it.copy(bookSetFlowStart = event.start) }
            }
            RandomVerseUiEvent.CloseBookSetFlow -> {
                _state.update { it.copy(bookSetFlowStart = null) }
            }
            is RandomVerseUiEvent.BookSetApplied -> bookSetApplied(event.selection, event.customBookSets)
            is RandomVerseUiEvent.BookSetProfileContentChanged -> {
                profilePrefs = event.profilePrefs
                emitCommand(RandomVerseUiCommand.UpdateProfilePrefs(event.profilePrefs))
            }
            RandomVerseUiEvent.OpenChapterPicker -> openChapterPicker()
            RandomVerseUiEvent.DismissChapterPicker -> {
                _state.update { it.copy(showChapterPicker = false, chapterPickerReference = null) }
            }
            is RandomVerseUiEvent.ChapterPicked -> chapterPicked(event.reference)
            RandomVerseUiEvent.OpenRandomVerse -> emitCommand(RandomVerseUiCommand.OpenRandomVerse)
            RandomVerseUiEvent.Dismiss -> emitCommand(RandomVerseUiCommand.Dismiss)
        }
    }

    /**
     * Resets any open book-set flow or chapter picker, then starts both background jobs;
     * loadBookInfos refreshes the label again once its books arrive.
     */
    private fun open(event: RandomVerseUiEvent.Open) {
        profilePrefs = event.profilePrefs
        _state.update {
            it.copy(
                moduleAbbreviation = event.moduleAbbreviation,
                currentBookNumber = event.currentBookNumber,
                preferences = event.profilePrefs.bible.randomVerse.normalized(),
                bookSetFlowStart = null,
                showChapterPicker = false,
                chapterPickerReference = null,
            )
        }
        loadBookInfos()
        refreshChapterLabel()
    }

    /**
     * Cancelling both jobs stops a late result from writing into the freshly reset state;
     * profilePrefs is left as it was.
     */
    private fun close() {
        bookInfosJob?.cancel()
        chapterLabelJob?.cancel()
        _state.value = RandomVerseState()
    }

    /**
     * Re-syncs the shown preferences against new `ProfilePrefs`.
     */
    private fun syncProfilePrefs(next: ProfilePrefs) {
        profilePrefs = next
        _state.update {
            it.copy(preferences = next.bible.randomVerse.normalized())
        }
        refreshChapterLabel()
    }

    /**
     * The state is updated before refreshChapterLabel runs because the label job reads its inputs
     * from _state.value.
     */
    private fun persist(transform: (RandomVersePreferences) -> RandomVersePreferences) {
        val current = _state.value.preferences
        val normalized = transform(current).normalized()
        val updatedProfilePrefs = profilePrefs.withRandomVersePreferences(normalized)
        profilePrefs = updatedProfilePrefs
        _state.update { it.copy(preferences = normalized) }
        emitCommand(RandomVerseUiCommand.UpdateProfilePrefs(updatedProfilePrefs))
        refreshChapterLabel()
    }

    private fun bookSetApplied(selection: BookSetSelection, customBookSets: List<CustomBookSet>) {
        // Replaces the stored custom book sets and the selection in one profile copy, then closes
        // the book-set flow; the chapter label reads only the single-chapter fields, so it is not
        // refreshed here.
        val updatedProfilePrefs = profilePrefs
            .copy(bookSets = profilePrefs.bookSets.copy(customBookSets = customBookSets))
            .withRandomVersePreferences(
                _state.value.preferences.copy(bookSet = selection),
            )
        profilePrefs = updatedProfilePrefs
        _state.update {
            it.copy(
                preferences = updatedProfilePrefs.bible.randomVerse,
                bookSetFlowStart = null,
            )
        }
        emitCommand(RandomVerseUiCommand.UpdateProfilePrefs(updatedProfilePrefs))
    }

    private fun openChapterPicker() {
        val snapshot = _state.value
        // Maps the saved book and chapter, stored under the numbering recorded with them, onto the
        // current module; this call runs on the caller's thread, unlike the one in
        // refreshChapterLabel.
        val currentInModule = moduleAccess.storedChapterToCurrent(
            snapshot.moduleAbbreviation,
            snapshot.preferences.singleChapterBookNumber,
            snapshot.preferences.singleChapterChapterNumber,
            snapshot.preferences.singleChapterRussianNumbering,
        )
        // Open the picker at the top of the saved chapter.
        _state.update {
            it.copy(
                showChapterPicker = true,
                chapterPickerReference = currentInModule.copy(verseNumber = 1),
            )
        }
    }

    private fun chapterPicked(reference: BibleReference) {
        // The chosen chapter is saved together with the current module's numbering, so
        // storedChapterToCurrent can later convert it for a module that numbers differently.
        val currentIsRu = moduleAccess.isCurrentVersificationRussian(_state.value.moduleAbbreviation)
        persist {
            it.copy(
                singleChapterBookNumber = reference.bookNumber,
                singleChapterChapterNumber = reference.chapterNumber,
                singleChapterRussianNumbering = currentIsRu,
            )
        }
        // Closed only after persist, so the state already holds the new chapter when the picker
        // goes away.
        _state.update { it.copy(showChapterPicker = false, chapterPickerReference = null) }
    }

    private fun loadBookInfos() {
        // Only the newest load may write bookInfos; the abbreviation is read inside the job, so it
        // reflects the state at launch time.
        bookInfosJob?.cancel()
        bookInfosJob = scope.launch(dispatcherProvider.io) {
            val abbreviation = _state.value.moduleAbbreviation
            val infos = if (abbreviation.isBlank()) {
                emptyList()
            } else {
                // Any failure while listing books yields an empty list, which makes the label fall
                // back to the book number.
                runCatching {
                    moduleAccess.listBooks(abbreviation).map {
                        BookSetBookInfo(
                            bookNumber = it.bookNumber,
                            abbreviation = it.abbreviation,
                            title = it.title,
                        )
                    }
                }.getOrDefault(emptyList())
            }
            _state.update { old -> old.copy(bookInfos = infos) }
            // Switches to main so the label job is launched and its reference swapped on the same
            // dispatcher as the other calls to refreshChapterLabel.
            withContext(dispatcherProvider.main) { refreshChapterLabel() }
        }
    }

    private fun refreshChapterLabel() {
        // Cancelling the previous job leaves only the latest snapshot's label to be written.
        chapterLabelJob?.cancel()
        chapterLabelJob = scope.launch(dispatcherProvider.io) {
            val snapshot = _state.value
            val currentInModule = moduleAccess.storedChapterToCurrent(
                snapshot.moduleAbbreviation,
                snapshot.preferences.singleChapterBookNumber,
                snapshot.preferences.singleChapterChapterNumber,
                snapshot.preferences.singleChapterRussianNumbering,
            )
            // Uses the matching book's abbreviation when it is non-blank, otherwise the number:
            // book 10, chapter 3 gives "Abc 3" if book 10 has abbreviation "Abc", and "10 3" if
            // bookInfos is still empty.
            val bookAbbrev = snapshot.bookInfos
                .firstOrNull { it.bookNumber == currentInModule.bookNumber }
                ?.abbreviation
                ?.takeIf { it.isNotBlank() }
                ?: currentInModule.bookNumber.toString()
            val label = "$bookAbbrev ${currentInModule.chapterNumber}"
            _state.update { it.copy(chapterLabel = label) }
        }
    }

    private fun emitCommand(command: RandomVerseUiCommand) {
        // trySend returns without suspending, and its result is not checked.
        _commands.trySend(command)
    }
}
