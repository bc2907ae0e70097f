/*
 * Builds the verses sharing overlay for the Bible search screen, along with the callback lambdas
 * its child components use to report changes. Each private factory captures the view model and,
 * where needed, the caller's prefs callback and a prefs snapshot. It returns a lambda that turns a
 * child event into one or more BibleSearchUiEvent values, and when it tells both sides it calls
 * the caller's callback before the view model. BibleSearchSharingHost derives a window state and
 * module options from the selected verses and passes them to VersesSharingHost. Its callbacks are
 * wrapped in remember so each lambda instance survives recomposition while its key is unchanged.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleSearchSettings
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogMode
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.BibleSearchFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogContext
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingHost
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

// Small event-handler lambdas that the search host passes to its child components, each
// forwarding a change to the view model, to the caller's callbacks, or to both.
private fun onModuleSetPreferencesApplied(
    viewModel: BibleSearchViewModel,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
): (ProfilePrefs) -> Unit = { content ->
    onProfilePrefsChanged(content)
    viewModel.onEvent(BibleSearchUiEvent.ModuleSetPreferencesApplied(content))
}

/**
 * The three view model events always go in this order: the new prefs first, then
 * SelectCurrentModuleMode, then CloseModuleSetManager. The caller hears about the change before
 * any of them.
 */
private fun onProfilePrefsApplied(
    viewModel: BibleSearchViewModel,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
): (ProfilePrefs) -> Unit = { profilePrefs ->
    onProfilePrefsChanged(profilePrefs)
    viewModel.onEvent(BibleSearchUiEvent.ProfilePrefsChanged(profilePrefs))
    viewModel.onEvent(BibleSearchUiEvent.SelectCurrentModuleMode)
    viewModel.onEvent(BibleSearchUiEvent.CloseModuleSetManager)
}

/**
 * profilePrefs is the snapshot captured when this lambda was built. The event carries that
 * snapshot with only bookSets.customBookSets replaced by the incoming list. The caller's
 * onProfilePrefsChanged is not called here, so only the view model receives the new book sets.
 */
private fun onBookSetApplied(
    viewModel: BibleSearchViewModel,
    profilePrefs: ProfilePrefs,
): (BookSetSelection, List<CustomBookSet>) -> Unit = { selection, customBookSets ->
    viewModel.onEvent(
        BibleSearchUiEvent.BookSetApplied(
            selection = selection,
            profilePrefs = profilePrefs.copy(bookSets = profilePrefs.bookSets.copy(customBookSets = customBookSets)),
        ),
    )
}

/**
 * The settings object is forwarded as received, with no change to profile prefs and no caller
 * callback.
 */
private fun onSearchSettingsChanged(
    viewModel: BibleSearchViewModel,
): (BibleSearchSettings) -> Unit = { settings ->
    viewModel.onEvent(BibleSearchUiEvent.SearchSettingsChanged(settings))
}

/**
 * The same updated copy is built twice, once for the caller and once for the event, and each
 * replaces only bible.strongShowing in the captured profilePrefs. Both sides therefore receive
 * equal values, and the caller is told first.
 */
private fun onStrongNumberShowingSettingsChanged(
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    viewModel: BibleSearchViewModel,
): (StrongNumberShowingSettings) -> Unit = { settings ->
    onProfilePrefsChanged(
        profilePrefs.copy(
            bible = profilePrefs.bible.copy(strongShowing = settings),
        ),
    )
    viewModel.onEvent(
        BibleSearchUiEvent.ProfilePrefsChanged(
            profilePrefs.copy(
                bible = profilePrefs.bible.copy(strongShowing = settings),
            ),
        ),
    )
}

/**
 * This and the next three Boolean factories wrap the flag in its matching event and send it only
 * to the view model.
 */
private fun onSearchingAllWordHighlightColorsChanged(
    viewModel: BibleSearchViewModel,
): (Boolean) -> Unit = { enabled ->
    viewModel.onEvent(BibleSearchUiEvent.SearchingAllWordHighlightColorsChanged(enabled))
}

private fun onSearchingAllWordUnderlineColorsChanged(
    viewModel: BibleSearchViewModel,
): (Boolean) -> Unit = { enabled ->
    viewModel.onEvent(BibleSearchUiEvent.SearchingAllWordUnderlineColorsChanged(enabled))
}

private fun onSearchingAllWordUnderlineTypesChanged(
    viewModel: BibleSearchViewModel,
): (Boolean) -> Unit = { enabled ->
    viewModel.onEvent(BibleSearchUiEvent.SearchingAllWordUnderlineTypesChanged(enabled))
}

private fun onSearchingUnderlineColorAndStyleTogetherChanged(
    viewModel: BibleSearchViewModel,
): (Boolean) -> Unit = { enabled ->
    viewModel.onEvent(BibleSearchUiEvent.SearchingUnderlineColorAndStyleTogetherChanged(enabled))
}

/**
 * This and the next two index-set factories pass the set through as given, so an empty set reaches
 * the view model like any other.
 */
private fun onSearchWordHighlightColorIndexesChanged(
    viewModel: BibleSearchViewModel,
): (Set<Int>) -> Unit = { indexes ->
    viewModel.onEvent(BibleSearchUiEvent.SearchWordHighlightColorIndexesChanged(indexes))
}

private fun onSearchWordUnderlineColorIndexesChanged(
    viewModel: BibleSearchViewModel,
): (Set<Int>) -> Unit = { indexes ->
    viewModel.onEvent(BibleSearchUiEvent.SearchWordUnderlineColorIndexesChanged(indexes))
}

private fun onSearchWordUnderlineTypeIndexesChanged(
    viewModel: BibleSearchViewModel,
): (Set<Int>) -> Unit = { indexes ->
    viewModel.onEvent(BibleSearchUiEvent.SearchWordUnderlineTypeIndexesChanged(indexes))
}

/**
 * Adapts the sharing host's three-argument callback to the caller's two-argument one by dropping
 * the middle list argument unread.
 */
private fun onVersesSharingPreferencesAndActionChosen(
    onVersesSharingPreferencesChanged: (VersesSharingPreferences, VersesSharingAction) -> Unit,
): (VersesSharingPreferences, List<*>, VersesSharingAction) -> Unit =
    { sharing, _, action ->
        onVersesSharingPreferencesChanged(sharing, action)
    }

/**
 * The dialog mode argument is ignored and only the preferences reach the view model. In this file
 * the host is always opened in SHARE mode.
 */
private fun onShareSettingsApplied(
    viewModel: BibleSearchViewModel,
): (VersesSharingPreferences, VersesSharingDialogMode) -> Unit = { sharing, _ ->
    viewModel.onEvent(BibleSearchUiEvent.ShareSettingsApplied(sharing))
}

// Full-size box holding the verses sharing host for the verses selected in the search list.
@Composable
internal fun BibleSearchSharingHost(
    dependencies: BibleSearchFeatureDependencies,
    hostSize: IntSize,
    anchorVerse: BibleSearchDisplayedVerse?,
    currentModuleAbbreviation: String,
    currentBibleReference: BibleReference?,
    versesSharingPreferences: VersesSharingPreferences,
    profilePrefs: ProfilePrefs,
    selectedVerses: List<BibleSearchDisplayedVerse>,
    onVersesSharingPreferencesChanged: (VersesSharingPreferences, VersesSharingAction) -> Unit,
    viewModel: BibleSearchViewModel,
) {
    // hostState is rebuilt on every recomposition. Its reference falls back from the anchor verse,
    // to currentBibleReference, and then to a fixed reference. Both book fields take the anchor's
    // bookShortName.
    Box(modifier = Modifier.fillMaxSize()) {
        // Without an anchor verse, the current module and reference are used.
        val hostState = BibleWindowState(
            moduleAbbreviation = anchorVerse?.moduleAbbreviation ?: currentModuleAbbreviation,
            currentReference = anchorVerse?.reference ?: currentBibleReference ?: BibleReference(10, 1, 1),
            bookAbbreviation = anchorVerse?.bookShortName ?: "",
            bookTitle = anchorVerse?.bookShortName ?: "",
        )
        // Module options keep the first occurrence of each non-blank abbreviation among the
        // selected verses. For example, "X", " ", "X", "Y" gives [X, Y]. With no such abbreviation
        // the list falls back to the current module, or stays empty if that is blank too.
        // expandedGroups is turned into a set, so duplicates collapse.
        VersesSharingHost(
            dependencies = dependencies.versesSharing,
            hostSize = hostSize,
            mode = VersesSharingDialogMode.SHARE,
            context = VersesSharingDialogContext.SEARCH_LIST,
            windowState = hostState,
            preferences = versesSharingPreferences,
            expandedGroups = profilePrefs.bible.sharing.expandedGroups.toSet(),
            moduleAbbreviationOptions = selectedVerses
                .map { it.moduleAbbreviation }
                .filter { it.isNotBlank() }
                .distinct()
                .ifEmpty { listOf(currentModuleAbbreviation).filter { it.isNotBlank() } },
            onPreferencesChanged = remember(onVersesSharingPreferencesChanged) {
                // The adapter is rebuilt only when the caller passes a new callback, while
                // onPrimaryAction and onDismiss are rebuilt only for a new view model.
                onVersesSharingPreferencesAndActionChosen(onVersesSharingPreferencesChanged)
            },
            onPrimaryAction = remember(viewModel) { onShareSettingsApplied(viewModel) },
            onDismiss = remember(viewModel) { { viewModel.onEvent(BibleSearchUiEvent.CloseShareSettings) } },
        )
    }
}
