/*
 * Runs the picker that chooses which installed cross-reference modules appear in Bible text, and
 * which book set limits each one. Every intent enters through onEvent, which updates stateFlow
 * synchronously, except Open. Open resets the state, then a coroutine loads the module list and,
 * after it, the book list from the io dispatcher. Profile changes are never stored here: they go
 * out as UpdateProfilePrefs commands on commandsChannel. The local profilePrefs copy is replaced
 * first, so later merges in bookSetApplied and confirm build on it. Close cancels the scope, and
 * the instance is not reopened afterwards.
 */
package ua.fenvovan.mp.feature.crossreference

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo

/**
 * State holder for the cross-references-in-Bible-text modules picker. Loads the
 * installed cross-reference modules and the open Bible module's book list, keeps the
 * draft per-module book sets and the auto-showing flag, and writes them to the
 * profile on confirm.
 *
 * @property moduleCatalogRepository source of the installed cross-reference modules.
 * @property moduleDataSource source of the open Bible module's localized book list.
 * @property dispatcherProvider dispatchers for the picker scope and the background loads.
 * @property systemLocaleProvider source of the system language used for descriptions.
 * @property bookAbbreviationResolver optional book abbreviation resolver used to overlay
 * the desired book abbreviations.
 */
class CrossReferencesInBibleTextModulesPickerViewModel internal constructor(
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val moduleDataSource: BibleModuleRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val systemLocaleProvider: SystemLocaleProvider,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {

    /**
     * SupervisorJob keeps one failing child from cancelling the scope, and the main dispatcher
     * keeps state updates on one thread. After close() cancels it, any launch here starts already
     * cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val stateFlow = MutableStateFlow(CrossReferencesInBibleTextModulesPickerState())

    /** Reactive picker state; reduced by [onEvent]. */
    val state: StateFlow<CrossReferencesInBibleTextModulesPickerState> = stateFlow.asStateFlow()

    /**
     * The commands are sent with trySend, which never suspends, so onEvent stays a plain
     * synchronous call.
     */
    private val commandsChannel = Channel<CrossReferencesInBibleTextModulesPickerUiCommand>(Channel.BUFFERED)

    /** One-shot side effects; collect in the UI layer. */
    val commands: Flow<CrossReferencesInBibleTextModulesPickerUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * This is the working copy of the profile that confirm and bookSetApplied compare against and
     * copy from. ProfilePrefsChanged replaces it without emitting anything, while
     * updateProfilePrefs replaces it and also emits it.
     */
    private var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT

    /**
     * A blank value makes loadBookInfos return an empty list.
     */
    private var bibleModuleAbbreviation: String = ""

    private var loadJob: Job? = null

    /** Entry point for all user intents. */
    fun onEvent(event: CrossReferencesInBibleTextModulesPickerUiEvent) {
        // ProfilePrefsChanged and BookSetProfilePrefsChanged differ: only the second sends
        // UpdateProfilePrefs outward.
        when (event) {
            is CrossReferencesInBibleTextModulesPickerUiEvent.Open -> open(event)
            is CrossReferencesInBibleTextModulesPickerUiEvent.ProfilePrefsChanged -> profilePrefs = event.profilePrefs
            is CrossReferencesInBibleTextModulesPickerUiEvent.AutoShowingWithSameAbbreviationChanged -> stateFlow.update {
                it.copy(
                    autoShowingWithSameAbbreviation = event.enabled,
                )
            }
            is CrossReferencesInBibleTextModulesPickerUiEvent.OpenBookSetFlow -> stateFlow.update {
                it.copy(
                    bookSetFlow = CrossReferencesInBibleTextModulesPickerState.BookSetFlow(
                        abbreviation = event.abbreviation,
                        start = event.start,
                    ),
                )
            }
            CrossReferencesInBibleTextModulesPickerUiEvent.CloseBookSetFlow -> stateFlow.update { it.copy(bookSetFlow = null) }
            is CrossReferencesInBibleTextModulesPickerUiEvent.BookSetApplied -> bookSetApplied(event.selection, event.customBookSets)
            is CrossReferencesInBibleTextModulesPickerUiEvent.BookSetProfilePrefsChanged -> updateProfilePrefs(event.profilePrefs)
            is CrossReferencesInBibleTextModulesPickerUiEvent.Confirm -> confirm(event.excludedAbbreviations)
            // Cancel dismisses without writing drafts, so every draft edit is discarded.
            CrossReferencesInBibleTextModulesPickerUiEvent.Cancel -> emitCommand(CrossReferencesInBibleTextModulesPickerUiCommand.Dismiss)
            CrossReferencesInBibleTextModulesPickerUiEvent.Close -> close()
        }
    }

    private fun open(event: CrossReferencesInBibleTextModulesPickerUiEvent.Open) {
        profilePrefs = event.profilePrefs
        bibleModuleAbbreviation = event.bibleModuleAbbreviation
        val crossReference = event.profilePrefs.crossReference
        // The whole state is replaced, not copied, so modules, bookSetFlow and the earlier drafts
        // are reset on each Open. A currentBookNumber of zero or less becomes null.
        stateFlow.value = CrossReferencesInBibleTextModulesPickerState(
            loading = true,
            draftBookSets = CrossReferenceInBibleTextFilter.normalizedBookSets(crossReference.bookSetsInBibleText),
            autoShowingWithSameAbbreviation = crossReference.autoShowingWithSameAbbreviationInBibleText,
            currentBookNumber = event.currentBookNumber?.takeIf { it > 0 },
        )

        // Cancelling the earlier load stops a slow previous Open from overwriting this state with
        // stale modules or books.
        loadJob?.cancel()
        loadJob = scope.launch {
            // The language uses profilePrefs as it is when the coroutine runs, which may already
            // include a later ProfilePrefsChanged.
            val language = profilePrefs.appLocalizationLanguage(systemLocaleProvider.systemLanguageCode())
            val modules = withContext(dispatcherProvider.io) {
                // A failed listing yields an empty list, so the picker shows no modules with
                // loading false instead of an error.
                runCatching { moduleCatalogRepository.listInstalledModules(ModuleKind.CROSS_REFERENCES) }.getOrDefault(emptyList())
            }.map { it.copy(description = it.descriptionForLanguage(language)) }
            // For installed A, B and C with shown [B], the initially excluded set becomes {A, C}.
            val shown = crossReference.abbreviationsShownInBibleText.toSet()
            stateFlow.update {
                it.copy(
                    modules = modules,
                    loading = false,
                    // Modules not currently shown in the Bible text
                    initiallyExcludedAbbreviations = modules.map { module -> module.abbreviation }.filterNot { abbreviation -> abbreviation in shown }.toSet(),
                )
            }

            // Books are loaded after modules are published, so the module list appears before the
            // book list is ready.
            val bookInfos = withContext(dispatcherProvider.io) {
                loadBookInfos()
            }
            stateFlow.update { it.copy(bookInfos = bookInfos) }
        }
    }

    /**
     * The method reads bibleModuleAbbreviation and profilePrefs at call time, so it reflects the
     * latest Open. A short or long name that is blank falls back to the book title, and any
     * failure yields an empty list before the overlay.
     */
    internal suspend fun loadBookInfos(): List<BookSetBookInfo> {
        val abbreviation = bibleModuleAbbreviation
        if (abbreviation.isBlank()) return emptyList()
        val infos = runCatching {
            moduleDataSource.listBookDescriptors(abbreviation).map { book ->
                BookSetBookInfo(
                    bookNumber = book.bookNumber,
                    abbreviation = book.shortName.ifBlank { book.title },
                    title = book.longName.ifBlank { book.title },
                )
            }
        }.getOrDefault(emptyList())
        return BookSetBookInfo.overlayDesiredAbbreviations(
            infos = infos,
            moduleAbbreviation = abbreviation,
            resolver = bookAbbreviationResolver,
            activeSetNames = profilePrefs.bookAbbreviation.activeSetNames,
        )
    }

    /**
     * A result that arrives with no book set flow open is ignored. Adding the pair replaces any
     * earlier draft for the same abbreviation. Custom sets are emitted only when they differ from
     * the profile.
     */
    private fun bookSetApplied(selection: BookSetSelection, customBookSets: List<CustomBookSet>) {
        val flow = stateFlow.value.bookSetFlow ?: return
        stateFlow.update {
            it.copy(
                draftBookSets = CrossReferenceInBibleTextFilter.normalizedBookSets(it.draftBookSets + (flow.abbreviation to selection)),
                bookSetFlow = null,
            )
        }
        if (customBookSets != profilePrefs.bookSets.customBookSets) {
            updateProfilePrefs(profilePrefs.copy(bookSets = profilePrefs.bookSets.copy(customBookSets = customBookSets)))
        }
    }

    /**
     * Entries for modules that are not installed are kept untouched, and draft sets for them are
     * dropped. For example, installed {A, B}, a profile showing [B, X] and excluded [B] give shown
     * [A, X]. A book set saved for X survives, but a draft for X does not.
     */
    private fun confirm(excludedAbbreviations: List<String>) {
        val state = stateFlow.value
        val crossReference = profilePrefs.crossReference
        val allAbbreviations = state.modules.map { it.abbreviation }.toSet()
        val hiddenAbbreviations = crossReference.abbreviationsShownInBibleText.filterNot { it in allAbbreviations }
        val shown = (allAbbreviations - excludedAbbreviations.toSet() + hiddenAbbreviations).sorted()
        val hiddenBookSets = crossReference.bookSetsInBibleText.filterKeys { it !in allAbbreviations }
        val draftBookSets = CrossReferenceInBibleTextFilter.normalizedBookSets(
            hiddenBookSets + state.draftBookSets.filterKeys { it in allAbbreviations },
        )
        val next = profilePrefs.copy(
            crossReference = crossReference.copy(
                abbreviationsShownInBibleText = shown,
                bookSetsInBibleText = draftBookSets,
                autoShowingWithSameAbbreviationInBibleText = state.autoShowingWithSameAbbreviation,
            ),
        )
        // The profile update is emitted only on a real change, but Dismiss is always sent.
        if (next != profilePrefs) updateProfilePrefs(next)
        emitCommand(CrossReferencesInBibleTextModulesPickerUiCommand.Dismiss)
    }

    private fun updateProfilePrefs(next: ProfilePrefs) {
        profilePrefs = next
        emitCommand(CrossReferencesInBibleTextModulesPickerUiCommand.UpdateProfilePrefs(next))
    }

    /**
     * Cancelling the scope also cancels loadJob, so a load still running publishes nothing
     * afterwards.
     */
    private fun close() {
        loadJob?.cancel()
        scope.cancel()
    }

    private fun emitCommand(command: CrossReferencesInBibleTextModulesPickerUiCommand) {
        commandsChannel.trySend(command)
    }
}
