package ua.fenvovan.mp.feature.bible.comparison

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.getString
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.BackgroundWorkKeepAlive
import ua.fenvovan.mp.common.port.stub.StubBackgroundWorkKeepAlive
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfo
import ua.fenvovan.mp.domain.bible.sharing.GatherSelectedVersesUseCase
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingCopyTextProcessor
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.VersesInDifferentModulesPreferences
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpanBuilder
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_progress

/**
 * Given a chapter position, reference and text selection, finds text reading modules that
 * contain those verses, loads them and produces verses info in the same format as
 * copying ([GatherSelectedVersesUseCase]).
 */
class VersesInDifferentModulesLoader(
    internal val moduleCatalogRepository: ModuleCatalogRepository,
    private val bibleModuleTextRepository: BibleModuleTextRepository,
    internal val moduleDataSource: BibleModuleRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val gatherSelectedVersesUseCase: GatherSelectedVersesUseCase = GatherSelectedVersesUseCase(),
    // Optional: when null, selections and verse numbers are used as the request gives them.
    internal val versificationCoordinator: VersificationCoordinator? = null,
    // Resolves each loaded module's own abbreviation for the book. Null falls back to the
    // module-supplied short name.
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    // Keeps the process alive for the whole fetch.
    private val keepAlive: BackgroundWorkKeepAlive = StubBackgroundWorkKeepAlive,
) {

    /**
     * Loads matching modules and formats each one's reference and text into the sharing
     * presentation model, using the shared sharing pipeline.
     *
     * @param onItem an optional callback invoked as soon as a single module's fetch completes
     * (in addition to the returned list) so the UI can show the first module on screen the
     * moment it is ready instead of waiting for every module to finish.
     * @param onProgress share (0f..1f) of modules processed so far, reported on the main dispatcher.
     */
    suspend fun load(
        request: VersesInDifferentModulesRequest,
        profilePrefs: ProfilePrefs,
        onItem: suspend (VersesInDifferentModulesItem) -> Unit = {},
        onProgress: (Float) -> Unit = {},
    ): List<VersesInDifferentModulesItem> {
        // The progress text is resolved before entering withKeepAlive, so it serves as the status
        // for the whole fetch.
        val status = getString(Res.string.verses_in_different_modules_progress)
        return keepAlive.withKeepAlive(KEEP_ALIVE_WORK_ID, status) {
            loadModules(request, profilePrefs, onItem, onProgress)
        }
    }

    private suspend fun loadModules(
        request: VersesInDifferentModulesRequest,
        profilePrefs: ProfilePrefs,
        onItem: suspend (VersesInDifferentModulesItem) -> Unit,
        onProgress: (Float) -> Unit,
    ): List<VersesInDifferentModulesItem> = withContext(dispatcherProvider.io) {
        val abbreviations = abbreviationsToQuery(request, profilePrefs)
        // If two installed modules share an abbreviation, associateBy keeps the last one. A
        // missing entry gives an empty description and language.
        val modules = moduleCatalogRepository.listInstalledModules(ModuleKind.BIBLE).associateBy { it.abbreviation }
        // The reference and verse numbers are always on for loading. The screen passes its own
        // toggles to the format methods.
        val settings = screenPseudoSettings(withReference = true, withVerseNumbers = true)
        val showExplanations = showingExplanations(profilePrefs)
        val total = abbreviations.size
        val items = ArrayList<VersesInDifferentModulesItem>()
        var done = 0
        // Modules load in chunks of PARALLEL_MODULE_LOADS, and each chunk must finish before the
        // next one starts. With 10 modules the chunks are 4, 4 and 2, so progress is reported as
        // 0.4, 0.8 and 1.0.
        abbreviations.chunked(PARALLEL_MODULE_LOADS).forEach { chunk ->
            val loaded = coroutineScope {
                chunk.map { abbreviation ->
                    async {
                        // An abbreviation absent from the map still gets loaded, just with an
                        // empty description and language.
                        val module = modules[abbreviation]
                        loadItem(
                            abbreviation,
                            module?.description.orEmpty(),
                            module?.language.orEmpty(),
                            request.orderedBookGroups(),
                            request,
                            settings,
                            showExplanations,
                        )
                    }
                }.awaitAll()
            }
            loaded.filterNotNull().forEach { item ->
                items.add(item)
                // onItem runs on the io dispatcher, unlike onProgress, which is switched to main.
                // Within a chunk, items are emitted in abbreviation order, not in completion
                // order.
                onItem(item)
            }
            done += chunk.size
            // Modules that returned null still count toward done. When there are no abbreviations,
            // chunked yields no chunks, so this division never runs with a zero total.
            reportProgress(onProgress, done.toFloat() / total)
        }
        items
    }

    // onProgress is notified on the main dispatcher.
    private suspend fun reportProgress(onProgress: (Float) -> Unit, value: Float) {
        // onProgress is not a suspend function, so the switch to main is done here for each
        // report.
        withContext(dispatcherProvider.main) { onProgress(value) }
    }

    /**
     * Formats one module's loaded books into the sharing presentation model, passing
     * all formatting (main-reference styling, per-module verse transforms, spacing) to processor.
     */
    fun formatItemVersesInfos(
        item: VersesInDifferentModulesItem,
        request: VersesInDifferentModulesRequest,
        settings: VersesSharingSettings,
    ): List<BibleVersesInfo> = item.loadedBooks.map { book ->
        formatBookInfo(item.abbreviation, book, book.verseSelection, request.selectingIndividualWords, settings)
    }

    // Plain-text composition of the same info list, used for Copy / Share from the screen.
    fun formatItemText(
        item: VersesInDifferentModulesItem,
        request: VersesInDifferentModulesRequest,
        settings: VersesSharingSettings,
    ): String = VersesSharingCopyTextProcessor.joinPlainText(formatItemVersesInfos(item, request, settings))

    /**
     * The on-screen representation: per book the reference line plus the text spans built by
     * [BibleVerseListTextSpanBuilder.build]. Empty sections are dropped. Copy/Share
     * still uses [formatItemText].
     */
    private fun formatScreenSections(
        item: VersesInDifferentModulesItem,
        request: VersesInDifferentModulesRequest,
        settings: VersesSharingSettings,
    ): List<VersesInDifferentModulesScreenSection> {
        return item.loadedBooks.mapNotNull { book ->
            val info = formatBookInfo(
                item.abbreviation,
                book,
                book.verseSelection,
                request.selectingIndividualWords,
                settings,
            )
            // Reference type 0 is what screenPseudoSettings produces for withReference = false,
            // and it yields an empty reference line.
            val line = if (settings.copyVersesReferenceType == 0) "" else info.referenceInConfiguredStyle
            val remap = versificationCoordinator?.let { vc ->
                { bookNumber: Int, chapter: Int, verse: Int ->
                    val mapped = vc.toCurrentForModule(
                        BibleReferenceNative(bookNumber, chapter, verse, moduleAbbreviation = item.abbreviation),
                    )
                    // The chapter always comes from the mapped reference. The verse falls back to
                    // the original number when the mapping gives none.
                    BibleChapterVerse(mapped.chapterNumber, mapped.verseNumber ?: verse)
                }
            }
            val spans = BibleVerseListTextSpanBuilder.build(
                bookNumber = book.bookNumber,
                chapterContents = book.chapterContents,
                verseSelection = book.verseSelection,
                selectingIndividualWords = request.selectingIndividualWords,
                withVerseNumbers = settings.copyingWithVerseNumbers,
                toCurrentChapterVerse = remap,
            )
            // A section is dropped only when it has neither a reference line nor any spans.
            if (line.isBlank() && spans.isEmpty()) null
            else VersesInDifferentModulesScreenSection(line, info.shortReference, spans, book.bookNumber)
        }
    }

    /**
     * A blank mainBibleModuleAbbreviation is replaced by this module's own abbreviation before
     * gathering.
     */
    private fun formatBookInfo(
        moduleAbbreviation: String,
        book: VersesInDifferentModulesLoadedBook,
        verseSelection: BibleVerseSelection,
        selectingIndividualWords: Boolean,
        settings: VersesSharingSettings,
    ): BibleVersesInfo = gatherSelectedVersesUseCase.gather(
        bookNumber = book.bookNumber,
        bookAbbreviation = book.bookAbbreviation,
        bookTitle = book.bookTitle,
        moduleAbbreviation = moduleAbbreviation,
        chapterContents = book.chapterContents,
        verseSelection = verseSelection,
        selectingIndividualWords = selectingIndividualWords,
        settings = settings.copy(
            mainBibleModuleAbbreviation = settings.mainBibleModuleAbbreviation
                .ifBlank { moduleAbbreviation },
        ),
        toCurrentChapterVerse = versificationCoordinator?.let { coordinator ->
            { bn: Int, ch: Int, v: Int ->
                val current = coordinator.toCurrentForModule(
                    BibleReferenceNative(bn, ch, v, moduleAbbreviation = moduleAbbreviation),
                )
                // This uses the same fallback as the on-screen remap, so copied and displayed
                // verse numbers agree.
                BibleChapterVerse(current.chapterNumber, current.verseNumber ?: v)
            }
        },
    )

    internal suspend fun loadItem(
        abbreviation: String,
        description: String,
        language: String,
        bookGroups: List<VersesInDifferentModulesRequest.BookVerseGroup>,
        request: VersesInDifferentModulesRequest,
        settings: VersesSharingSettings,
        showExplanations: Boolean,
    ): VersesInDifferentModulesItem? {
        // True iff some loaded word of the key's chapter belongs to the key's verse.
        fun hasNativeVerse(
            chapterContents: List<BibleChapterContent>,
            nativeKey: NativeVerseKey,
        ): Boolean {
            // blocksFor returns null when the chapter is absent from the loaded contents, and that
            // counts as a missing verse.
            val chapterBlocks = BibleChapterContent.blocksFor(
                chapterContents = chapterContents,
                chapterNumber = nativeKey.chapterNumber,
            ) ?: return false
            return chapterBlocks.any { block ->
                block.words.any { word -> word.verseNumber == nativeKey.verseNumber }
            }
        }

        val loadedBooks = mutableListOf<VersesInDifferentModulesLoadedBook>()
        for (group in bookGroups) {
            // Retarget the request selection (request-module numbering) to this candidate's own
            // numbering; it drives both the loaded verses and the stored selection.
            val retargeted = versificationCoordinator
                ?.alignVerseSelection(
                    request.moduleAbbreviation,
                    abbreviation,
                    group.bookNumber,
                    group.verseSelection,
                ) ?: group.verseSelection
            // Keep this module's requested verses in native coordinates.
            val requestedKeysInNativeChapterGroup = retargeted.selectedVerses().mapNotNull { verse ->
                val verseNumber = verse.verseNumber
                // Entries with no verse number or a non-positive chapter produce no key, so they
                // are neither loaded nor checked for availability.
                if (verseNumber == null || verse.chapterNumber <= 0) null
                else NativeVerseKey(
                    bookNumber = group.bookNumber,
                    chapterNumber = verse.chapterNumber,
                    verseNumber = verseNumber,
                )
            }
            // Skipping here avoids querying the module for a book when no verse key survived
            // retargeting.
            if (requestedKeysInNativeChapterGroup.isEmpty()) continue
            // The book descriptor is checked before any verse text is loaded, so a module without
            // the book costs a single lookup.
            val bookMetadata = moduleDataSource.loadBookDescriptor(abbreviation, group.bookNumber)
                ?: continue // The requested book is not present in this module.

            // Bookmarks, remarks, highlights, tags and cross references are turned off. Only
            // explanations follow the profile's Strong usage preference.
            val chapterContents = bibleModuleTextRepository.loadNativeVerseContents(
                moduleAbbreviation = abbreviation,
                bookNumber = group.bookNumber,
                keys = requestedKeysInNativeChapterGroup,
                shownFeatures = BibleShownFeatures.DEFAULT.copy(
                    showRemarks = false,
                    showWordsHighlighting = false,
                    showCrossReferences = false,
                    showExplanations = showExplanations,
                ),
            )
            if (chapterContents.isEmpty()) continue
            // Keep the candidate only when every requested verse really exists in this translation.
            val available = requestedKeysInNativeChapterGroup.all {
                hasNativeVerse(chapterContents, it)
            }
            if (!available) continue
            // The short name falls back to the title when it is blank. The title itself falls back
            // to the long name further down.
            val moduleShortName = bookMetadata.shortName.ifBlank { bookMetadata.title }
            // Resolve this module's own abbreviation for the book, falling back to the
            // module-supplied short name.
            val bookAbbreviation = bookAbbreviationResolver
                ?.resolve(abbreviation, group.bookNumber, moduleShortName)
                ?: moduleShortName
            loadedBooks.add(
                VersesInDifferentModulesLoadedBook(
                    bookNumber = group.bookNumber,
                    bookAbbreviation = bookAbbreviation,
                    bookTitle = bookMetadata.title.ifBlank { bookMetadata.longName },
                    chapterContents = chapterContents,
                    verseSelection = retargeted,
                ),
            )
        }
        // Returning null means this module has no book where all requested verses exist. The
        // caller filters such results out.
        if (loadedBooks.isEmpty()) return null
        val base = VersesInDifferentModulesItem(
            abbreviation = abbreviation,
            description = description,
            language = language,
            loadedBooks = loadedBooks,
            screenSections = emptyList(),
        )
        // screenSections is left empty in the base item, because formatScreenSections reads only
        // the item's abbreviation and loaded books.
        val sections = formatScreenSections(base, request, settings)
        // A module whose books all format to nothing is dropped, just like a module with no loaded
        // books.
        if (sections.isEmpty()) return null
        return base.copy(screenSections = sections)
    }

    /** The installed Bible modules to query, in display order. */
    suspend fun abbreviationsToQuery(
        request: VersesInDifferentModulesRequest,
        profilePrefs: ProfilePrefs,
    ): List<String> = withContext(dispatcherProvider.io) {
        val preferences = VersesInDifferentModulesPreferences.from(profilePrefs)
        val installedModules = moduleCatalogRepository.listInstalledModules(ModuleKind.BIBLE)
        // associate keeps the last language for a duplicated abbreviation.
        val languages = installedModules.associate { it.abbreviation to it.language }
        val resolved = resolveAbbreviations(
            preferences = preferences,
            profilePrefs = profilePrefs,
            installedAbbreviations = installedModules.map { it.abbreviation },
            currentModuleAbbreviation = request.moduleAbbreviation,
            alwaysShowCurrentModule = request.alwaysShowCurrentModule,
        )
        displayOrder(
            abbreviations = resolved,
            languageOf = { abbr -> languages[abbr].orEmpty() },
            currentModuleAbbreviation = request.moduleAbbreviation,
            currentModuleLanguage = languages[request.moduleAbbreviation].orEmpty(),
        )
    }

    /**
     * Picks the installed abbreviations to query: the chosen Bible module set (optionally with the
     * current module pinned first), or every installed module that is not excluded.
     */
    internal fun resolveAbbreviations(
        preferences: VersesInDifferentModulesPreferences,
        profilePrefs: ProfilePrefs,
        installedAbbreviations: List<String>,
        currentModuleAbbreviation: String,
        alwaysShowCurrentModule: Boolean,
    ): List<String> {
        val installedSet = installedAbbreviations.toHashSet()
        if (preferences.selectionFromModuleSet) {
            val selectedSetName = preferences.moduleSetName
            val selectedSet = bibleModuleSets(profilePrefs).firstOrNull { it.name == selectedSetName }
            // An unknown set name leaves the selection empty. Only a pinned current module can
            // then be queried.
            val setAbbreviations = selectedSet
                ?.moduleAbbreviations.orEmpty()
            // Set entries that are not installed are dropped while the set's order is kept.
            // displayOrder re-sorts the list later.
            val installedSelection = setAbbreviations
                    .filter { it in installedSet }
                    .toMutableList()
            // Force-include the current module when it's missing from the set; pin it first, once.
            if (alwaysShowCurrentModule &&
                currentModuleAbbreviation.isNotBlank() &&
                currentModuleAbbreviation in installedSet &&
                currentModuleAbbreviation !in installedSelection
            ) installedSelection.add(0, currentModuleAbbreviation)
            return installedSelection
        }
        // The exclusion path keeps installed modules in catalog order until displayOrder sorts
        // them.
        val excluded = preferences.excludedModuleAbbreviations.toSet()
        // An excluded current module still passes when it must always be shown.
        return installedAbbreviations.filter { abbr ->
            if (abbr in excluded && (!alwaysShowCurrentModule || abbr != currentModuleAbbreviation)) {
                false
            } else {
                true
            }
        }
    }

    private fun displayOrder(
        abbreviations: List<String>,
        languageOf: (String) -> String,
        currentModuleAbbreviation: String,
        currentModuleLanguage: String,
    ): List<String> {
        // The current module first, then modules in the current module's language, then the rest;
        // within that by language and abbreviation.
        val byRelevance = compareBy<String> { abbr ->
            when {
                // The current module ranks first even when its language differs from
                // currentModuleLanguage.
                abbr == currentModuleAbbreviation -> 0
                // Languages come from the installed catalog, so an unknown abbreviation gets an
                // empty language. It ranks 1 only when currentModuleLanguage is also empty.
                languageOf(abbr) == currentModuleLanguage -> 1
                else -> 2
            }
        }
        val byLanguage = byRelevance.thenBy { languageOf(it) }
        // Ties are broken by abbreviation, so the order is fully determined by the abbreviation
        // and its language. For example, with current X (en), Y (en), Z (uk) and W (de), the order
        // is X, Y, W, Z.
        return abbreviations.sortedWith(byLanguage.thenBy { it })
    }

    companion object {
        // Number of modules loaded concurrently.
        private const val PARALLEL_MODULE_LOADS = 4
        /**
         * This is the identifier under which the keep-alive work is registered.
         */
        private const val KEEP_ALIVE_WORK_ID = "verses_in_different_modules"

        // Sharing settings for the on-screen sections; the reference and verse-number toggles come
        // from the screen.
        fun screenPseudoSettings(withReference: Boolean, withVerseNumbers: Boolean): VersesSharingSettings =
            VersesSharingSettings(
                copyVersesReferenceType = if (withReference) 1 else 0,
                referenceWithModuleAbbreviation = false,
                copyingWithVerseNumbers = withVerseNumbers,
            )

        fun showingExplanations(profilePrefs: ProfilePrefs): Boolean =
            profilePrefs.dictionary.strongUsage.showingExplanations

        // The module sets of BIBLE kind.
        fun bibleModuleSets(profilePrefs: ProfilePrefs): List<ModuleSet> =
            profilePrefs.modules.moduleSets.filter { it.kind == ModuleKind.BIBLE }
    }
}
