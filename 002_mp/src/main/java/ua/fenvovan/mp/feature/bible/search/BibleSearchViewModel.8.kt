/*
 * Keeps the Bible search screen's state in a MutableStateFlow and queues one-off UI commands in a
 * buffered channel. Commands include persisting preferences, reporting changed sharing
 * preferences, and opening verses in other modules. Copy and share actions turn the selected found
 * verses into text using the active sharing settings, then pass it to the Clipboard or TextShare
 * ports. Verse references are converted between the current and native versification through an
 * optional coordinator, falling back to identity conversion when none is given.
 */
package ua.fenvovan.mp.feature.bible.search

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingCopyTextProcessor
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.profile.bible.BibleSearchPreferences
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.profile.bible.withBibleSearchPreferences
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest

/**
 * Constructed with the two output ports; the versification coordinator may be omitted, in which
 * case every reference conversion below uses the identity versification.
 */
@StabilityInferred(parameters = 0)
class BibleSearchViewModel(
    private val clipboard: Clipboard,
    private val textShare: TextShare,
    private val versificationCoordinator: VersificationCoordinator? = null,
) {
    private val _state = MutableStateFlow(BibleSearchState())
    /**
     * Commands wait in the buffer until the UI collects them; trySend here does not suspend the
     * caller.
     */
    private val _commands = Channel<BibleSearchUiCommand>(Channel.BUFFERED)
    /**
     * Used as the reference database abbreviation of the other-translations request.
     */
    private var windowCurrentModuleAbbreviation: String = "main"
    /**
     * Passed as the subject to every text share.
     */
    private var shareSubject: String = "main"
    /**
     * Stays null until shareSettingsApplied stores a value; until then activeSharingSettings
     * derives settings from the profile prefs in the current state.
     */
    private var versesSharingPreferences: VersesSharingPreferences? = null

    /**
     * Gives an empty string when no book info has this number, so callers must cope with a blank
     * title.
     */
    private fun bookTitleFor(
        bookNumber: Int,
        state: BibleSearchState,
    ): String = state.bookInfos.firstOrNull { it.bookNumber == bookNumber }?.title.orEmpty()

    /**
     * The preview text comes from the same selectedItemsText path as sharing, but with the
     * settings adjusted by forCopyShareDialogPreview.
     */
    fun sharePreviewText(settings: VersesSharingSettings): String =
        selectedItemsText(settings.forCopyShareDialogPreview())

    /**
     * Builds a comma-separated list of the selected verses in native numbering, e.g. book short
     * name X at native 3:16 and 3:17 gives "X 3:16, X 3:17"; a blank short name falls back to the
     * book title, and indexes outside displayedVerses are dropped by getOrNull.
     */
    private fun selectedReferencesText(state: BibleSearchState = _state.value): String {
        val indexes = selectedItemIndexes(state)
        return indexes
            .mapNotNull { state.displayedVerses.getOrNull(it) }
            .joinToString(", ") { verse ->
                val nativeRef = verse.displayedVerseToNative()
                "${verse.bookShortName.ifBlank { bookTitleFor(verse.bookNumber, state) }} " +
                    "${nativeRef.chapterNumber}:${nativeRef.verseNumber}"
            }
    }

    /**
     * Picks the per-action settings from the stored preferences, or from preferences built from
     * the profile prefs with "main" for both module abbreviations.
     */
    private fun activeSharingSettings(action: VersesSharingAction): VersesSharingSettings {
        val settings =
            versesSharingPreferences
                ?: VersesSharingPreferences.fromProfilePrefs(
                    _state.value.profilePrefs,
                    moduleAbbreviation = "main",
                    windowModuleAbbreviation = "main",
                )
        return settings.activeSettings(action)
    }

    /**
     * The default argument is evaluated at each call, so it reflects the preferences stored at
     * that moment.
     */
    private fun copySelectedItems(settings: VersesSharingSettings = activeSharingSettings(VersesSharingAction.COPY)) {
        val preparedText =
            VersesSharingCopyTextProcessor.prepareCopyText(
                selectedItemsVersesInfos(settings),
                settings,
            )
        // A blank result leaves the clipboard unchanged.
        if (preparedText.plainText.isBlank()) {
            return
        }
        clipboard.copyText(preparedText.plainText, preparedText.htmlText)
    }

    private fun shareSelectedItems(settings: VersesSharingSettings = activeSharingSettings(VersesSharingAction.SHARE)) {
        // With auto-copy on, the same settings are copied first, so the clipboard and the shared
        // text match.
        if (settings.autoCopyVerses) {
            copySelectedItems(settings)
        }
        val text = selectedItemsText(settings)
        if (text.isNotBlank()) {
            textShare.shareText(text, shareSubject)
        }
    }

    /**
     * Order matters: the preferences are stored first so later copy and share calls use them, then
     * listeners are told, the dialog is hidden, and finally the share runs.
     */
    private fun shareSettingsApplied(settings: VersesSharingPreferences) {
        versesSharingPreferences = settings
        _commands.trySend(
            BibleSearchUiCommand.VersesSharingPreferencesChanged(
                settings = settings,
                action = VersesSharingAction.SHARE,
            ),
        )
        updateState { it.copy(shareSettingsVisible = false) }
        shareSelectedItems(settings.activeSettings(VersesSharingAction.SHARE))
    }

    /**
     * Builds a comparison request for the selection and does nothing when nothing valid is
     * selected.
     */
    private fun openOtherTranslations() {
        val state = _state.value
        if (state.selectedIndexes.isEmpty()) {
            return
        }
        // Sorting makes first the verse with the lowest displayed index, which fixes the reference
        // book.
        val selectedVerses = state.selectedIndexes.sorted().mapNotNull { state.displayedVerses.getOrNull(it) }
        if (selectedVerses.isEmpty()) {
            return
        }
        val first = selectedVerses.first()
        val selectedBookNumbers = selectedVerses.map { it.bookNumber }.toSet()
        val selectedVerseReferences =
            selectedVerses.map { verse ->
                verse.reference.copy(
                    moduleAbbreviation = verse.moduleAbbreviation,
                    parallelModulesReferences = null,
                )
            }
        // Only verses in the first verse's book go into the chapter/verse map; e.g. a selection
        // across books 1 and 2 maps only book 1's verses, while every verse is carried in
        // selectedVersesReferences.
        val selectedBookVerses = selectedVerses.filter { it.bookNumber == first.bookNumber }
        val selectedVersesMap =
            selectedBookVerses.associate { verse ->
                val nativeRef = verse.displayedVerseToNative()
                // Keys are native chapter and verse numbers; each value is an empty set.
                BibleChapterVerse(nativeRef.chapterNumber, nativeRef.verseNumber) to emptySet<Int>()
            }
        val bookInfo = state.bookInfos.firstOrNull { it.bookNumber == first.bookNumber }
        val request =
            VersesInDifferentModulesRequest(
                referenceChapterHint = "",
                referenceDatabaseAbbreviation = windowCurrentModuleAbbreviation,
                referenceBookNumber = first.bookNumber,
                referenceBookAbbreviation = first.bookShortName.ifBlank { bookInfo?.abbreviation.orEmpty() },
                referenceBookTitle = bookInfo?.title?.takeIf { it.isNotBlank() } ?: first.bookShortName,
                selectedVersesMap = BibleVerseSelection(selectedVersesMap),
                versesSelectorHint = false,
                // Explicit references are only needed when the selection spans several books.
                selectedVersesReferences = if (selectedBookNumbers.size > 1) selectedVerseReferences else emptyList(),
                isCompactVariant = false,
            )
        emitCommand(BibleSearchUiCommand.OpenVersesInDifferentModules(request))
    }

    /**
     * Snapshots the state into search preferences, turning blank module set and module names into
     * null.
     */
    private fun currentPreferences(): BibleSearchPreferences {
        val state = _state.value
        return BibleSearchPreferences.DEFAULT.copy(
            searchBookSet = state.searchBookSet,
            selectedModuleSetName = state.selectedModuleSetName.takeIf { it.isNotBlank() },
            moduleSelectionMode = state.moduleSelectionMode,
            currentModuleAbbreviation = state.currentModuleAbbreviation.takeIf { it.isNotBlank() },
            excludedAbbreviations = state.excludedAbbreviations,
            searchSettings = state.searchSettings,
            searchingAllWordHighlightColors = state.searchingAllWordHighlightColors,
            searchingAllWordUnderlineColors = state.searchingAllWordUnderlineColors,
            searchingAllWordUnderlineTypes = state.searchingAllWordUnderlineTypes,
            searchingUnderlineColorAndStyleTogether = state.searchingUnderlineColorAndStyleTogether,
            searchWordHighlightColorIndexes = state.searchWordHighlightColorIndexes,
            searchWordUnderlineColorIndexes = state.searchWordUnderlineColorIndexes,
            searchWordUnderlineTypeIndexes = state.searchWordUnderlineTypeIndexes,
            lastQueryText = state.queryText,
            searchHistory = state.searchHistory,
            copyingOnClick = state.copyingOnClick,
        )
    }

    /**
     * The elvis operator falls back to identity conversion whenever the coordinator call gives
     * null, including when no coordinator was supplied.
     */
    fun BibleSearchFoundVerse.foundVerseToCurrent(): BibleReference =
        versificationCoordinator?.toCurrentForModule(reference)
            ?: CurrentVersification.identity().toCurrent(reference, null)

    /**
     * Same fallback as foundVerseToCurrent, but the verse's own module abbreviation is passed to
     * the coordinator.
     */
    private fun BibleSearchDisplayedVerse.displayedVerseToNative(): BibleReferenceNative =
        versificationCoordinator?.toNativeForModule(reference, moduleAbbreviation)
            ?: CurrentVersification.identity().toNative(reference, null)

    /**
     * Nothing is written here; a command carrying the profile prefs merged with the current
     * preferences is emitted for the UI to handle.
     */
    private fun persistPreferences() {
        emitCommand(
            BibleSearchUiCommand.PersistPreferences(
                _state.value.profilePrefs.withBibleSearchPreferences(currentPreferences()),
            ),
        )
    }
}
