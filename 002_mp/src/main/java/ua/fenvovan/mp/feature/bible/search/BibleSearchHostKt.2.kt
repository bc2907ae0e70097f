package ua.fenvovan.mp.feature.bible.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.BibleSearchFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogContext
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogMode
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingHost
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

// Full-size box holding the verses sharing host for the verses selected in the search list.
@Composable
private fun BibleSearchSharingHost(
    dependencies: BibleSearchFeatureDependencies,
    hostSize: IntSize,
    anchorVerse: BibleSearchDisplayedVerse?,
    currentModuleAbbreviation: String,
    currentBibleReference: BibleReference?,
    versesSharingPreferences: VersesSharingPreferences,
    profilePrefs: ProfilePrefs,
    selectedVerses: List<BibleSearchDisplayedVerse>,
    onVersesSharingPreferencesChanged: (ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences, List<String>) -> Unit,
    viewModel: BibleSearchViewModel,
) {
    // The window state is rebuilt on every recomposition, not remembered. With no anchor verse,
    // both book names are empty strings, and with no current reference either, the fixed fallback
    // reference is used.
    Box(modifier = Modifier.fillMaxSize()) {
        // Without an anchor verse, the current module and reference are used.
        val hostState = BibleWindowState(
            moduleAbbreviation = anchorVerse?.moduleAbbreviation ?: currentModuleAbbreviation,
            reference = anchorVerse?.reference ?: currentBibleReference ?: BibleReference(10, 1, 1),
            bookShortName = anchorVerse?.bookShortName ?: "",
            bookFullName = anchorVerse?.bookShortName ?: "",
        )
        // Module list keeps each non-blank abbreviation once, in first-seen order. For example,
        // verses from "A", "", "A", "B" give ["A", "B"]. If none qualify, the current module is
        // used, or an empty list if it is blank too. Callbacks are remembered per key, so the same
        // lambda instances are passed while the callback or view model stays unchanged. The
        // preferences adapter drops the host's third argument.
        VersesSharingHost(
            versesSharing = dependencies.versesSharing,
            hostSize = hostSize,
            mode = VersesSharingDialogMode.SHARE,
            context = VersesSharingDialogContext.SEARCH_LIST,
            state = hostState,
            versesSharingPreferences = versesSharingPreferences,
            expandedGroups = profilePrefs.bible.sharing.expandedGroups.toSet(),
            moduleAbbreviations = selectedVerses
                .map { it.moduleAbbreviation }
                .filter { it.isNotBlank() }
                .distinct()
                .ifEmpty { listOf(currentModuleAbbreviation).filter { it.isNotBlank() } },
            onVersesSharingPreferencesChanged = remember(onVersesSharingPreferencesChanged) {
                { preferences, expandedGroups, _ ->
                    onVersesSharingPreferencesChanged(preferences, expandedGroups)
                }
            },
            onVersesSharingEvent = remember(viewModel) {
                { preferences, mode ->
                    viewModel.onEvent(
                        BibleSearchUiEvent.RunShareAction(
                            versesSharing = preferences,
                            mode = mode,
                        ),
                    )
                }
            },
            onDismissShareDialog = remember(viewModel) { { viewModel.onEvent(BibleSearchUiEvent.CloseShareSettings) } },
            onEvent = remember(viewModel) { viewModel::onEvent },
        )
    }
}
