/*
 * Loads the commentary for one Bible verse from the installed commentary modules that apply to it.
 * It reports progress and partial results while it works, then returns the items in the order the
 * module list was resolved. load keeps the background work alive. loadModules picks the modules
 * and reads up to two of them at a time, adding each usable item to a shared list. A mutex guards
 * that list, another guards a shared counter and a third serializes snapshot emissions. Each
 * module's item comes from mapping the verse into the module's native versification, selecting
 * covering articles and composing them into HTML and plain text.
 */
package ua.fenvovan.mp.feature.commentary

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.jetbrains.compose.resources.getString
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.BackgroundWorkKeepAlive
import ua.fenvovan.mp.common.port.stub.StubBackgroundWorkKeepAlive
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleVerseSpecialMarkers
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.BibleChapterVersificationSplitter
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.commentary.CommentaryArticleBodyHtml
import ua.fenvovan.mp.domain.commentary.CommentaryArticleVersification
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.commentary.bookCache
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDocumentComposer
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.commentary.CommentaryForVersePreferences
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_progress

/**
 * moduleDataSource and versificationCoordinator are internal, and the loader itself is passed to
 * the split-plan and source-text helpers in loadSourceVerseText. bookAbbreviationResolver is
 * optional, and keepAlive defaults to a stub.
 */
class CommentaryForVerseLoader(
    private val commentaryRepository: CommentaryRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    internal val moduleDataSource: BibleModuleRepository,
    internal val versificationCoordinator: VersificationCoordinator,
    private val htmlComposer: ModuleHtmlDocumentComposer,
    private val dispatcherProvider: DispatcherProvider,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    private val keepAlive: BackgroundWorkKeepAlive = StubBackgroundWorkKeepAlive,
) {
    /**
     * The progress message string is resolved before the keep-alive block starts. onUpdate
     * receives partial snapshots and then the final result. onProgress receives fractions of the
     * module count and ends with 1.
     */
    suspend fun load(
        request: CommentaryForVerseRequest,
        profilePrefs: ProfilePrefs,
        appearanceStyle: AppearanceStyle,
        useNightMode: Boolean,
        includeFootnoteModules: Boolean = false,
        onUpdate: suspend (CommentaryForVerseLoaded) -> Unit = {},
        onProgress: (Float) -> Unit = {},
    ): CommentaryForVerseLoaded = keepAlive.withKeepAlive(
        workId = KEEP_ALIVE_WORK_ID,
        notificationMessage = getString(Res.string.commentaries_for_verse_progress),
    ) {
        loadModules(request, profilePrefs, appearanceStyle, useNightMode, includeFootnoteModules, onUpdate, onProgress)
    }

    /**
     * All repository and composition work here runs on the io dispatcher.
     */
    private suspend fun loadModules(
        request: CommentaryForVerseRequest,
        profilePrefs: ProfilePrefs,
        appearanceStyle: AppearanceStyle,
        useNightMode: Boolean,
        includeFootnoteModules: Boolean,
        onUpdate: suspend (CommentaryForVerseLoaded) -> Unit,
        onProgress: (Float) -> Unit,
    ): CommentaryForVerseLoaded = withContext(dispatcherProvider.io) {
        val installedModules = moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.COMMENTARY)
        val moduleAbbreviations = resolveModuleAbbreviations(
            request = request,
            profilePrefs = profilePrefs,
            installedAbbreviations = installedModules,
            includeFootnoteModules = includeFootnoteModules,
        )
        val bibleAbbreviation = request.bibleModuleAbbreviation
        // The Bible module's versification must be prepared before loadModuleItem and
        // loadSourceVerseText map positions through the coordinator.
        versificationCoordinator.ensureModulesPrepared(listOf(bibleAbbreviation))
        val current = request.reference
        val currentVerse = current.verseNumber ?: 1
        val bookAbbreviationByNumber = loadBookAbbreviationByNumber(bibleAbbreviation)
        // A book with no descriptor falls back to its number, so book 40 would show as "40".
        val bookAbbreviation = bookAbbreviationByNumber[current.bookNumber] ?: current.bookNumber.toString()
        // With no modules, the verse text is still loaded, progress jumps straight to 1 and
        // onUpdate fires exactly once.
        if (moduleAbbreviations.isEmpty()) {
            val emptyResult = CommentaryForVerseLoaded(
                sourceVerseText = loadSourceVerseText(bibleAbbreviation, current),
                bookAbbreviation = bookAbbreviation,
                items = emptyList(),
            )
            onProgress(1f)
            onUpdate(emptyResult)
            return@withContext emptyResult
        }

        val items = mutableListOf<CommentaryForVerseItem>()
        val itemsMutex = Mutex()
        val emitMutex = Mutex()
        // completed is a plain var captured by every async child, so it is only changed under
        // progressMutex.
        var completed = 0
        val progressMutex = Mutex()
        // At most PARALLEL_COMMENTARY_MODULE_LOADS modules hold a permit at once; the rest wait in
        // withPermit.
        val parallelism = Semaphore(permits = PARALLEL_COMMENTARY_MODULE_LOADS)

        // coroutineScope does not return until every child finishes, and a failure or cancellation
        // in the scope cancels the other children.
        coroutineScope {
            moduleAbbreviations.map { abbreviation ->
                async {
                    parallelism.withPermit<Unit> {
                        try {
                            val item = loadModuleItem(
                                abbreviation = abbreviation,
                                bibleModuleAbbreviation = bibleAbbreviation,
                                current = current,
                                bookAbbreviation = bookAbbreviation,
                                appearanceStyle = appearanceStyle,
                                useNightMode = useNightMode,
                            )
                            if (item != null) {
                                itemsMutex.withLock { items.add(item) }
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Throwable) {
                            // A module that fails to load is skipped.
                        }
                        // The counter is incremented and read under one lock, so each module gets
                        // a distinct value. With three modules, those values are 1, 2 and 3,
                        // giving 1/3, 2/3 and 1.0.
                        val done = progressMutex.withLock {
                            completed += 1
                            completed
                        }
                        onProgress(done.toFloat() / moduleAbbreviations.size.toFloat())
                        // The emission runs while the permit is still held and reloads the source
                        // verse text each time.
                        emitPartial(
                            emitMutex = emitMutex,
                            bibleModuleAbbreviation = bibleAbbreviation,
                            current = current,
                            bookAbbreviation = bookAbbreviation,
                            itemsMutex = itemsMutex,
                            items = items,
                            onUpdate = onUpdate,
                        )
                    }
                }
            }.awaitAll()
        }

        // Items are added in completion order, so they are re-sorted by position in the resolved
        // list. For modules [A, B, C] finishing as C then A, the result is A, C. Unknown
        // abbreviations go last.
        val orderByAbbreviation = moduleAbbreviations.withIndex().associate { (index, abbreviation) -> abbreviation to index }
        val sortedItems = itemsMutex.withLock {
            items.sortedBy { item -> orderByAbbreviation[item.moduleAbbreviation] ?: Int.MAX_VALUE }
        }
        val result = CommentaryForVerseLoaded(
            sourceVerseText = loadSourceVerseText(bibleAbbreviation, current),
            bookAbbreviation = bookAbbreviation,
            items = sortedItems,
        )
        onProgress(1f)
        onUpdate(result)
        result
    }

    /**
     * Returns null when module info is missing, when no article covers the verse, when merging
     * yields nothing, or when both the plain text and the reference text are blank. Exceptions
     * propagate to loadModules, which skips the module.
     */
    internal suspend fun loadModuleItem(
        abbreviation: String,
        bibleModuleAbbreviation: String,
        current: BibleReference,
        bookAbbreviation: String,
        appearanceStyle: AppearanceStyle,
        useNightMode: Boolean,
    ): CommentaryForVerseItem? {
        val moduleInfo = commentaryRepository.readModuleInfo(abbreviation) ?: return null
        // The module's own versification must be ready before bookCache and toModuleNative use it.
        versificationCoordinator.ensureVersificationIdsPrepared(listOf(moduleInfo.versificationId))
        val cache = commentaryRepository.bookCache(
            abbreviation = abbreviation,
            currentVersification = versificationCoordinator.currentVersification,
        )

        val sourceVersificationId = versificationCoordinator.effectiveVersificationId(bibleModuleAbbreviation)
        // The reference is retagged with the Bible module and mapped from that module's effective
        // versification into the commentary's native one.
        val nativePosition = versificationCoordinator.currentVersification.toModuleNative(
            current = current.copy(moduleAbbreviation = bibleModuleAbbreviation),
            sourceVersificationId = sourceVersificationId,
            moduleVersificationId = moduleInfo.versificationId,
        )
        val nativeApplicable = cache.selectApplicable(
            position = nativePosition,
            mode = CommentaryShowMode.ALL_COVERING_CURRENT_VERSE,
            versificationId = moduleInfo.versificationId,
            isFootnoteModule = moduleInfo.footnotes,
        )
        if (nativeApplicable.isEmpty()) return null

        // The selected articles are converted back into the Bible module's versification. Their
        // references then match the verse the reader opened.
        val articles = CommentaryArticleVersification.toCurrent(
            articles = nativeApplicable,
            moduleVersificationId = moduleInfo.versificationId,
            currentVersification = versificationCoordinator.currentVersification,
            targetVersificationId = sourceVersificationId,
        )
        val merged = CommentaryArticleBodyHtml.merge(articles, bookAbbreviation, moduleInfo.footnotes)
            ?: return null
        // The leading reference header is dropped from the list body. The reference survives
        // separately as applicabilityReference.
        val listHtml = CommentaryArticleBodyHtml.withoutLeadingReferenceHeader(merged.bodyHtml)
        val page = htmlComposer.buildDocument(
            moduleAbbreviation = abbreviation,
            bodyHtml = listHtml,
            htmlStyle = moduleInfo.common.htmlStyle,
            appearanceStyle = appearanceStyle,
            useNightMode = useNightMode,
        )
        // Plain text is taken from the composed page, so the preview and the full text come from
        // the same document.
        val fullPlainText = commentaryForVersePlainTextFromDocument(page)
        // An item with only a reference text, or only a body, is still kept.
        if (fullPlainText.isBlank() && merged.referenceText.isBlank()) return null
        return CommentaryForVerseItem(
            moduleAbbreviation = abbreviation,
            moduleDescription = moduleInfo.description,
            moduleLanguage = moduleInfo.language,
            isFootnoteModule = moduleInfo.footnotes,
            applicabilityReference = merged.referenceText,
            previewText = commentaryForVersePreviewText(fullPlainText),
            fullPlainText = fullPlainText,
            bodyHtml = listHtml,
        )
    }

    /**
     * emitMutex makes onUpdate calls run one at a time. The snapshot is copied under itemsMutex,
     * so other coroutines can keep adding while onUpdate reads its own list. Locks nest only as
     * emitMutex then itemsMutex. Snapshots are in completion order and unsorted.
     */
    internal suspend fun emitPartial(
        emitMutex: Mutex,
        bibleModuleAbbreviation: String,
        current: BibleReference,
        bookAbbreviation: String,
        itemsMutex: Mutex,
        items: MutableList<CommentaryForVerseItem>,
        onUpdate: suspend (CommentaryForVerseLoaded) -> Unit,
    ) {
        emitMutex.withLock {
            val source = loadSourceVerseText(bibleModuleAbbreviation, current)
            val snapshot = itemsMutex.withLock { items.toList() }
            onUpdate(
                CommentaryForVerseLoaded(
                    sourceVerseText = source,
                    bookAbbreviation = bookAbbreviation,
                    items = snapshot,
                ),
            )
        }
    }

    /**
     * A missing verse number is read as verse 1. The verse is mapped to the Bible module's native
     * key and read inside a retained read session. Split plans are applied, and markup markers are
     * stripped. A verse that is not found gives an empty string.
     */
    private suspend fun loadSourceVerseText(
        bibleModuleAbbreviation: String,
        current: BibleReference,
    ): String {
        val currentVerse = current.verseNumber ?: 1
        return moduleDataSource.withRetainedReadSession(bibleModuleAbbreviation) {
            val nativeBrn = versificationCoordinator.toNativeForModule(
                current.copy(verseNumber = currentVerse, moduleAbbreviation = bibleModuleAbbreviation),
                bibleModuleAbbreviation,
            )
            val nativeKey = NativeVerseKey(nativeBrn.bookNumber, nativeBrn.chapterNumber, nativeBrn.verseNumber)
            val contentFeatures = moduleDataSource.loadContentFeatures(bibleModuleAbbreviation)
            // Without content features, no space is forced after Strong numbers.
            val spaceSeparated = contentFeatures?.spaceSeparated ?: false
            // The map is mutable because the splitter receives it as texts, and the final text is
            // read back from it at nativeKey.
            val versesByKey = moduleDataSource.loadVerseTextsByNativeKeys(bibleModuleAbbreviation, listOf(nativeKey)).toMutableMap()
            val splitPlanFor = CommentaryForVerseSplitPlanLoader(this@CommentaryForVerseLoader, bibleModuleAbbreviation)
            BibleChapterVersificationSplitter.applySplitPlansToVerseTexts(
                texts = versesByKey,
                keys = listOf(nativeKey),
                planFor = { bookNumber, chapterNumber, verseNumber -> splitPlanFor(bookNumber, chapterNumber, verseNumber) },
                loadTexts = CommentaryForVerseSourceTextLoader(this@CommentaryForVerseLoader, bibleModuleAbbreviation)::invoke,
            )
            BibleVerseSpecialMarkers.removeSpecialMarkers(
                verseText = versesByKey[nativeKey]?.trim().orEmpty(),
                isKeepingStrongNumbers = false,
                isKeepingMorphology = false,
                isForcingSpaceAfterStrongNumber = spaceSeparated,
                isKeepingWordsOfJesus = false,
                isKeepingInsertedWords = false,
            )
        }
    }

    /**
     * Each book number maps to its short name, or to the title when the short name is blank. The
     * resolver's overlay replaces this map when the resolver is present and returns non-null.
     */
    private suspend fun loadBookAbbreviationByNumber(moduleAbbreviation: String): Map<Int, String> {
        val moduleMap = moduleDataSource.listBookDescriptors(moduleAbbreviation).associate {
            it.bookNumber to it.shortName.ifBlank { it.title }
        }
        return bookAbbreviationResolver?.overlayForModule(moduleAbbreviation, moduleMap) ?: moduleMap
    }

    /**
     * An override wins outright. It is trimmed, blanks and duplicates are dropped, uninstalled
     * modules are removed, and it returns immediately. That early return skips the footnote filter
     * below even when includeFootnoteModules is false.
     */
    private suspend fun resolveModuleAbbreviations(
        request: CommentaryForVerseRequest,
        profilePrefs: ProfilePrefs,
        installedAbbreviations: List<String>,
        includeFootnoteModules: Boolean,
    ): List<String> {
        val installed = installedAbbreviations.toHashSet()
        val override = request.moduleAbbreviationsOverride
        val raw = when {
            override != null -> return override
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .filter { installed.contains(it) }
            else -> {
                val preferences = CommentaryForVersePreferences.from(profilePrefs)
                // Set mode uses the first commentary set whose name matches and keeps that set's
                // order. A missing set gives an empty list.
                if (preferences.selectionFromModuleSet) {
                    val selectedSetName = preferences.moduleSetName
                    val moduleSet = profilePrefs.modules.moduleSets
                        .asSequence()
                        .filter { it.kind == ModuleKind.COMMENTARY }
                        .firstOrNull { it.name == selectedSetName }
                    (moduleSet?.moduleAbbreviations ?: emptyList()).filter { installed.contains(it) }
                } else {
                    // Exclusion mode keeps the installed order. Only the excluded names are
                    // trimmed; the installed abbreviations are compared as they are.
                    val excluded = preferences.excludedModuleAbbreviations
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .toSet()
                    installedAbbreviations.filter { it !in excluded }
                }
            }
        }
        // Each candidate's info is read again. A module whose info reads as null is kept, since
        // null is not true.
        if (includeFootnoteModules) return raw
        return raw.filter { abbreviation ->
            commentaryRepository.readModuleInfo(abbreviation)?.footnotes != true
        }
    }

    private companion object {
        /**
         * This limits concurrent module loads in loadModules through the semaphore.
         */
        const val PARALLEL_COMMENTARY_MODULE_LOADS: Int = 2

        /**
         * This identifies this work to the keep-alive port.
         */
        const val KEEP_ALIVE_WORK_ID = "commentaries_for_verse"
    }
}
