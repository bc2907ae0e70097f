/*
 * Loads verse items for several Bible modules in parallel and hands them to the caller in a fixed
 * order. The module list comes from profile preferences and installed modules, and is either kept
 * as given or reordered by language. Each module loads in its own coroutine, at most four at a
 * time. Finished items are stored by position under a mutex, and progress is reported on each
 * completion. An item goes to onItem only once every earlier position is filled, so callers see
 * load order whatever the finish order, and the returned list follows that order.
 */
package ua.fenvovan.mp.feature.bible.comparison

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesInDifferentModulesPreferences

internal suspend fun VersesInDifferentModulesLoader.loadModules(
    profilePrefs: ProfilePrefs,
    request: VersesInDifferentModulesRequest,
    onProgress: (Float) -> Unit,
    onItem: suspend (VersesInDifferentModulesItem) -> Unit,
): List<VersesInDifferentModulesItem> {
    val preferences = VersesInDifferentModulesPreferences.from(profilePrefs)
    val installedAbbreviations = moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.BIBLE)
    val abbreviations = resolveAbbreviations(
        preferences = preferences,
        profilePrefs = profilePrefs,
        installedAbbreviations = installedAbbreviations,
        currentModuleAbbreviation = request.moduleAbbreviation,
        alwaysShowCurrentModule = request.alwaysShowCurrentModule,
    )
    // No modules to show, so nothing is loaded and no progress is reported.
    if (abbreviations.isEmpty()) return emptyList()

    val bookGroups = request.orderedBookGroups()
    if (bookGroups.isEmpty()) return emptyList()

    // Red-letter highlighting is requested only when the request resolves to more than one
    // position.
    val screenSettings = VersesInDifferentModulesLoader.screenPseudoSettings(
        applyCurrentSearchOperator = true,
        applyRedLetterOfJesus = request.resolvedPositions().size > 1,
    )
    val currentModuleLanguage = moduleDataSource.loadInfo(request.moduleAbbreviation)?.language
    val infos = abbreviations.associateWith { moduleDataSource.loadInfo(it) }
    // A module-set selection keeps its own order; otherwise displayOrder arranges modules by
    // language, and a module with no info counts as having an empty language.
    val loadOrder = if (preferences.selectionFromModuleSet) {
        abbreviations
    } else {
        displayOrder(
            abbreviations = abbreviations,
            language = { infos[it]?.language.orEmpty() },
            currentModuleAbbreviation = request.moduleAbbreviation,
            currentModuleLanguage = currentModuleLanguage,
        )
    }
    val totalModules = loadOrder.size
    val ordered = arrayOfNulls<VersesInDifferentModulesItem>(totalModules)
    val emitted = BooleanArray(totalModules)
    var completed = 0
    var emittedCount = 0
    val collected = ArrayList<VersesInDifferentModulesItem>()
    val emitMutex = Mutex()
    // Caps concurrent loadItem calls at four; the other coroutines wait for a permit.
    val concurrency = Semaphore(4)

    coroutineScope {
        loadOrder.forEach { abbreviation ->
            launch {
                concurrency.withPermit {
                    val item = moduleDataSource.loadItem(
                        moduleAbbreviation = abbreviation,
                        info = infos[abbreviation],
                        bookGroups = bookGroups,
                        request = request,
                        screenSettings = screenSettings,
                        profilePrefs = profilePrefs,
                    )
                    emitMutex.withLock {
                        ordered[loadOrder.indexOf(abbreviation)] = item
                        // Counts finishes in any order; with four modules, the second finish
                        // reports 0.5.
                        completed++
                        reportProgress(onProgress, completed.toFloat() / totalModules)

                        // Items are handed out strictly in load order, as soon as all earlier ones are ready.
                        while (emittedCount < totalModules && ordered[emittedCount] != null) {
                            // Example: if slot 2 finishes before slots 0 and 1, it waits; once 0
                            // and then 1 are stored, this loop emits 1 and 2 together.
                            val ready = ordered[emittedCount]!!
                            emitted[emittedCount] = true
                            collected += ready
                            // onItem runs while the lock is held, so emissions never overlap, and
                            // a slow consumer delays other modules from storing results.
                            onItem(
                                VersesInDifferentModulesItem(
                                    abbreviation = ready.moduleAbbreviation,
                                    moduleName = ready.moduleName,
                                    loadedBooks = ready.books.sortedBy { it.bookNumber },
                                ),
                            )
                            emittedCount++
                        }
                    }
                }
            }
        }
    }
    // Sent after every child coroutine has finished.
    reportProgress(onProgress, 1f)
    return emitMutex.withLock { collected.toList() }
}
