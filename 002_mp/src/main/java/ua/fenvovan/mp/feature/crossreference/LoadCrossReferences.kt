/*
 * Loads cross references for one verse from the installed cross-reference modules not excluded in
 * the profile, reading them inside a retained read session on the requested Bible module once its
 * versification is prepared. If no module remains, it returns an empty result straight away.
 */
package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs

internal suspend fun loadCrossReferences(
    profilePrefs: ProfilePrefs,
    loader: CrossReferencesForVerseLoader,
    request: CrossReferencesForVerseRequest,
    onProgress: (Float) -> Unit,
    onUpdate: suspend (CrossReferencesForVerseLoaded) -> Unit,
    allowedBookNumbers: Set<Int>?,
    sortedByRelevance: Boolean,
): CrossReferencesForVerseLoaded {
    // Entries are trimmed and blank ones dropped before they are matched against installed
    // abbreviations.
    val excludedAbbrs = profilePrefs.crossReference.abbreviationsExcludedInSeparateWindow
        .map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    val selectedRefsAbbrs = loader.moduleCatalogRepository
        .listInstalledModuleAbbreviations(ModuleKind.CROSS_REFERENCES)
        .filterNot { it in excludedAbbrs }
    val bibleModuleAbbr = request.bibleModuleAbbreviation
    // This runs before currentVersification is read below.
    loader.versificationCoordinator.ensureModulesPrepared(listOf(bibleModuleAbbr))
    val resolvedReference = request.reference
    val currentVersification = loader.versificationCoordinator.currentVersification
    // This is used only by the empty result, so a reference with no verse number gives verse 1.
    val fallbackVerseNumber = resolvedReference.verseNumber ?: 1
    return if (selectedRefsAbbrs.isNotEmpty()) {
        loader.moduleDataSource.withRetainedReadSession(bibleModuleAbbr) {
            crossReferencesReadSession(
                onProgress,
                selectedRefsAbbrs,
                loader,
                bibleModuleAbbr,
                resolvedReference,
                currentVersification,
                allowedBookNumbers,
                sortedByRelevance,
                onUpdate,
            )
        }
    } else {
        // Even with no modules, progress is reported as complete and the empty result goes to
        // onUpdate before it is returned.
        CrossReferencesForVerseLoaded(emptyList(), fallbackVerseNumber, 0, emptyList()).also { result ->
            onProgress(1f)
            onUpdate(result)
        }
    }
}
