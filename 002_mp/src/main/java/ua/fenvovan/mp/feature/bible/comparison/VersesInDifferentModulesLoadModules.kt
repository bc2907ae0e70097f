/*
 * Loads verse text for several Bible modules at once and hands each result to a callback in a
 * fixed display order. It first works out which installed modules to show, then orders them either
 * as selected from a module set or by language relative to the current module. It launches one
 * coroutine per module, with at most four loading at a time, and stores each result in a slot
 * array. A cursor guarded by a mutex emits the longest ready run of slots, so onItem sees items in
 * order even when loads finish out of order.
 */
package ua.fenvovan.mp.feature.bible.comparison

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesInDifferentModulesPreferences

/**
 * Loads the requested modules and passes each item to [onItem] in load order as soon as
 * all earlier items are ready. Returns all emitted items.
 */
internal suspend fun VersesInDifferentModulesLoader.loadModules(
    profilePrefs: ProfilePrefs,
    request: VersesInDifferentModulesRequest,
    onProgress: (Float) -> Unit,
    onItem: suspend (VersesInDifferentModulesItem) -> Unit,
): List<VersesInDifferentModulesItem> {
    val versesInDifferentModulesPreferences = VersesInDifferentModulesPreferences.from(profilePrefs)
    val installedModuleAbbreviations = moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.BIBLE)
    val abbreviations = resolveAbbreviations(
        preferences = versesInDifferentModulesPreferences,
        profilePrefs = profilePrefs,
        installedAbbreviations = installedModuleAbbreviations,
        currentModuleAbbreviation = request.moduleAbbreviation,
        alwaysShowCurrentModule = request.alwaysShowCurrentModule,
    )
    // Both early returns happen before any loading, so onProgress and onItem are never called in
    // these cases.
    if (abbreviations.isEmpty()) return emptyList()
    val bookGroups = request.orderedBookGroups()
    if (bookGroups.isEmpty()) return emptyList()

    val screenSettings = VersesInDifferentModulesLoader.screenPseudoSettings(
        singlePanel = true,
        multiFragment = request.resolvedPositions().size > 1,
    )
    val currentModuleInfo: BibleModuleInfo? = moduleDataSource.loadInfo(request.moduleAbbreviation)
    val currentModuleLanguage = currentModuleInfo?.language
    val displayOptions = VersesInDifferentModulesLoader.DisplayOptions.from(profilePrefs)
    val strongsRegex = displayOptions.strongNumberShowing?.let { strongNumberDisplayContext(it) }

    // Module info is loaded once per abbreviation and reused both for ordering and for each load;
    // a missing module maps to null.
    val moduleInfosByAbbreviation =
        abbreviations.associateWith { moduleDataSource.loadInfo(it) }

    // With selection from a module set the resolved order is kept; otherwise the order comes
    // from displayOrder, based on each module's language and the current module.
    val orderedAbbreviations = if (versesInDifferentModulesPreferences.selectionFromModuleSet) {
        abbreviations
    } else {
        displayOrder(
            abbreviations = abbreviations,
            languageByAbbreviation = { abbreviation -> moduleInfosByAbbreviation[abbreviation]?.language.orEmpty() },
            currentModuleAbbreviation = request.moduleAbbreviation,
            currentModuleLanguage = currentModuleLanguage,
        )
    }

    // At most four module loads run at once; the remaining coroutines wait for a permit.
    val parallelism = Semaphore(permits = 4)
    // dataReady and slots are indexed by position in orderedAbbreviations, and nextEmitIndex is
    // the first position not yet emitted; the flags and counters change only under emitLock.
    val dataReady = BooleanArray(orderedAbbreviations.size)
    val slots = arrayOfNulls<VersesInDifferentModulesItem>(orderedAbbreviations.size)
    var nextEmitIndex = 0
    var modulesDone = 0
    val emitted = mutableListOf<VersesInDifferentModulesItem>()
    val emitLock = Mutex()

    // coroutineScope returns only after every launched load has finished.
    coroutineScope {
        orderedAbbreviations.forEachIndexed { sourceIndex, abbreviation ->
            launch(Dispatchers.Default) {
                parallelism.withPermit {
                    val info = moduleInfosByAbbreviation[abbreviation]
                    // A thrown exception or a null result becomes a placeholder item that marks
                    // every book group as having no data, so every slot gets filled and emission
                    // never stalls on a failed module.
                    val item = runCatching {
                        loadModuleItem(
                            abbreviation = abbreviation,
                            info = info,
                            bookGroups = bookGroups,
                            request = request,
                            isRightToLeft = screenSettings.screenIsRightToLeft,
                            isBlackText = screenSettings.screenIsBlackText,
                            showBookmarkColors = displayOptions.showBookmarkColors,
                            showRedLetters = displayOptions.showRedLetters,
                            forceBlackText = displayOptions.forceBlackText,
                            showStrongNumbers = displayOptions.strongNumberShowing != null,
                            strongsRegex = strongsRegex,
                            lineSpacingPercent = displayOptions.lineSpacingPercent,
                        )
                    }.getOrNull() ?: VersesInDifferentModulesItem(
                        abbreviation = abbreviation,
                        rawModuleName = info?.shortName ?: info?.abbreviation ?: abbreviation,
                        effectiveTextDirection = screenSettings.effectiveTextDirection,
                        bookSummaries = bookGroups.map { chapters ->
                            BookSummary(chapters.first().book, BookDataFlag.BOOK_DATA_NO_DATA_FOR_MODULE)
                        },
                        lowerModuleNotification = LowerVersesModuleNotification.NO_VERSES,
                    )
                    // The slot is written before its ready flag is set under the lock, so the emit
                    // loop finds a non-null item whenever the flag is true.
                    slots[sourceIndex] = item
                    emitLock.withLock {
                        dataReady[sourceIndex] = true
                        // Emit items in load order as soon as all earlier ones are ready.
                        while (nextEmitIndex < dataReady.size && dataReady[nextEmitIndex]) {
                            val next = slots[nextEmitIndex] ?: break
                            emitted.add(next)
                            // onItem runs while emitLock is held, so calls never overlap, and a
                            // slow callback delays the other coroutines' emits.
                            onItem(next)
                            nextEmitIndex += 1
                        }
                        modulesDone += 1
                        // Progress counts completed loads, not emitted items; with 3 of 4 done it
                        // reports 0.75 even if nothing has been emitted yet.
                        reportProgress(onProgress, modulesDone.toFloat() / orderedAbbreviations.size)
                    }
                }
            }
        }
    }
    // A final 1 is always reported once all loads are done.
    reportProgress(onProgress, 1f)
    // The lock is taken so the returned copy reflects every emit made by the finished coroutines.
    return emitLock.withLock { emitted.toList() }
}
