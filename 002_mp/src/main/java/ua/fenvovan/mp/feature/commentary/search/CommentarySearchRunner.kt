package ua.fenvovan.mp.feature.commentary.search

import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.BackgroundWorkKeepAlive
import ua.fenvovan.mp.common.port.stub.StubBackgroundWorkKeepAlive
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.commentary.CommentaryArticleVersification
import ua.fenvovan.mp.domain.commentary.CommentaryHtmlSearchMatcher
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Runs one page of a Search-in-Commentaries query over the enabled commentary modules,
 * converting hits to current-versification coordinates and resolving display labels.
 *
 * The search runs on the IO dispatcher under [BackgroundWorkKeepAlive].
 */
class CommentarySearchRunner(
    internal val commentaryRepository: CommentaryRepository,
    private val moduleDataSource: BibleModuleRepository,
    private val versificationCoordinator: VersificationCoordinator,
    private val dispatcherProvider: DispatcherProvider,
    private val keepAlive: BackgroundWorkKeepAlive = StubBackgroundWorkKeepAlive,
    /** Overlays the user's per-book abbreviation overrides onto hit labels.
     *  Null = no overlay. */
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    /**
     * Searches [moduleAbbreviations] for [query], collecting at most [maxHits] converted hits,
     * continuing from [resume] when given. [bibleModuleAbbreviation] is the module whose
     * current versification and book names the hits are converted to / labeled with.
     *
     * Runs under the keep-alive; [keepAliveNotificationMessage] is the notification text,
     * replaced by the default when blank.
     */
    suspend fun search(
        query: String,
        moduleAbbreviations: List<String>,
        ignoreAccents: Boolean,
        bibleModuleAbbreviation: String,
        resume: CommentarySearchResume?,
        maxHits: Int,
        keepAliveNotificationMessage: String = DEFAULT_KEEP_ALIVE_MESSAGE,
    ): CommentarySearchPage {
        val message = keepAliveNotificationMessage.ifBlank { DEFAULT_KEEP_ALIVE_MESSAGE }
        return keepAlive.withKeepAlive(KEEP_ALIVE_WORK_ID, message) {
            // The IO switch sits inside the keep-alive, so the keep-alive covers the whole search.
            withContext(dispatcherProvider.io) {
                searchInternal(query, moduleAbbreviations, ignoreAccents,
                    bibleModuleAbbreviation, resume, maxHits)
            }
        }
    }

    private suspend fun searchInternal(
        query: String,
        moduleAbbreviations: List<String>,
        ignoreAccents: Boolean,
        bibleModuleAbbreviation: String,
        resume: CommentarySearchResume?,
        maxHits: Int,
    ): CommentarySearchPage {
        val fragments = CommentaryHtmlSearchMatcher.fragments(query)
        if (fragments.isEmpty() || moduleAbbreviations.isEmpty() || maxHits <= 0) {
            // No searchable fragments, no modules or a non-positive cap gives an empty page with a
            // null resume, so paging stops at once.
            return CommentarySearchPage(emptyList(), null, 0, moduleAbbreviations.size)
        }
        // Current coordinates + book labels come from the Bible module being read; its
        // versification must be prepared first.
        versificationCoordinator.ensureModulesPrepared(listOf(bibleModuleAbbreviation))
        val biblePlaceVersificationId =
            versificationCoordinator.effectiveVersificationId(bibleModuleAbbreviation)
        // A blank short name falls back to the book title.
        val loadedBookLabels = moduleDataSource.listBookDescriptors(bibleModuleAbbreviation)
            .associate { it.bookNumber to it.shortName.ifBlank { it.title } }
        // Overlay the user's per-book abbreviations onto the module's own labels.
        val bookLabels = bookAbbreviationResolver
            ?.overlayForModule(bibleModuleAbbreviation, loadedBookLabels) ?: loadedBookLabels

        val hits = ArrayList<CommentarySearchHit>()
        // The clamp keeps a resume built for a longer module list from indexing past the end. Such
        // a resume skips the loop and returns no hits with a null resume.
        var moduleIndex = resume?.moduleIndex?.coerceIn(0, moduleAbbreviations.size) ?: 0
        // The resume offset applies only to the first module visited; every later module starts at
        // row 0.
        var rowOffset = resume?.rowOffset?.coerceAtLeast(0) ?: 0
        while (moduleIndex < moduleAbbreviations.size && hits.size < maxHits) {
            val moduleAbbreviation = moduleAbbreviations[moduleIndex]
            // This is always at least 1 because of the loop condition. For example, with maxHits
            // 50 and 30 hits collected, only 20 more rows are requested.
            val remaining = maxHits - hits.size
            val page = commentaryRepository.searchArticles(
                abbreviation = moduleAbbreviation,
                fragments = fragments,
                ignoreAccents = ignoreAccents,
                rowOffset = rowOffset,
                maxHits = remaining,
            )
            // Without module info, hits keep their raw file coordinates and get an empty
            // description. With it, the module's versification is prepared before any hit is
            // converted.
            val moduleInfo = commentaryRepository.readModuleInfo(moduleAbbreviation)
            moduleInfo?.let {
                versificationCoordinator.ensureVersificationIdsPrepared(listOf(it.versificationId))
            }
            for (rawHit in page.hits) {
                val current = moduleInfo?.let {
                    CommentaryArticleVersification.toCurrent(
                        rawHit, it, versificationCoordinator.currentVersification,
                        biblePlaceVersificationId,
                    )
                }
                // Display the current-versification coordinates when available; otherwise
                // fall back to the raw file coordinates.
                val fromChapter = if (rawHit.preceding) {
                    // A preceding hit is labeled at the start of its range; any other hit is
                    // labeled at the end of its range. The verse is chosen the same way below.
                    current?.chapterNumberFrom ?: rawHit.chapterNumberFrom
                } else {
                    current?.chapterNumberTo ?: rawHit.chapterNumberTo
                }
                val fromVerse = if (rawHit.preceding) {
                    current?.verseNumberFrom ?: rawHit.verseNumberFrom
                } else {
                    current?.verseNumberTo ?: rawHit.verseNumberTo
                }
                val text = CommentaryHtmlSearchMatcher.articlePlainText(rawHit.text)
                val description = moduleInfo?.description ?: ""
                // Books without a label are shown by their number.
                val bookLabel = bookLabels[rawHit.bookNumber] ?: rawHit.bookNumber.toString()
                // Chapter or verse 0 is raised to 1 in the navigation target, while the label
                // below shows only what is valid. Chapter 0 gives a reference to verse 1:1 of the
                // book, labeled with the bare book name. A blank snippet falls back to the first
                // 240 characters of the plain text.
                hits.add(CommentarySearchHit(
                    moduleAbbreviation = moduleAbbreviation,
                    moduleDescription = description,
                    referenceLabel = formatReferenceLabel(bookLabel, fromChapter, fromVerse),
                    snippet = CommentaryHtmlSearchMatcher.snippet(
                        plainText = text,
                        fragments = fragments,
                        ignoreAccents = ignoreAccents,
                    ).ifBlank { text.take(240) },
                    fullPlainText = text,
                    navigationReference = BibleReference(
                        bookNumber = rawHit.bookNumber,
                        chapterNumber = fromChapter.coerceAtLeast(1),
                        verseNumber = fromVerse.coerceAtLeast(1),
                    ),
                ))
            }
            // A partial page returns at once with a resume inside this module at
            // page.nextRowOffset, and completedModules counts this module as moduleIndex + 1, so
            // the next call continues the same module before moving on.
            if (!page.exhausted) {
                return CommentarySearchPage(
                    hits = hits,
                    resume = CommentarySearchResume(moduleIndex, page.nextRowOffset),
                    modulesSearched = moduleIndex + 1,
                    modulesTotal = moduleAbbreviations.size,
                )
            }
            moduleIndex++
            rowOffset = 0
        }
        // Either every module is exhausted ( resume == null: the search is complete ) or the cap
        // filled the page exactly at a module boundary ( resume = start of the next module ).
        return CommentarySearchPage(
            hits = hits,
            resume = if (moduleIndex < moduleAbbreviations.size) {
                // The cap filled exactly at a module boundary, so the next page starts at row 0 of
                // the next module.
                CommentarySearchResume(moduleIndex, 0)
            } else {
                null
            },
            modulesSearched = moduleIndex.coerceAtMost(moduleAbbreviations.size),
            modulesTotal = moduleAbbreviations.size,
        )
    }

    companion object {
        const val KEEP_ALIVE_WORK_ID = "search_in_commentaries"

        /**
         * English fallback for the keep-alive notification text.
         */
        const val DEFAULT_KEEP_ALIVE_MESSAGE = "Searching in commentaries…"

        /**
         * The enabled commentary modules to search: just the current module when not searching
         * in module sets, otherwise the commentary module set's members ∩ installed. A missing
         * set, or one with no installed members, falls back to every installed commentary.
         */
        fun modulesToSearch(
            profilePrefs: ProfilePrefs,
            installedAbbreviations: List<String>,
            currentModuleAbbreviation: String,
            searchingInModuleSets: Boolean,
        ): List<String> {
            if (!searchingInModuleSets) {
                // A blank or whitespace-only current abbreviation yields an empty list. This
                // overload does not check that the module is installed.
                return currentModuleAbbreviation.trim().takeIf { it.isNotEmpty() }
                    ?.let { listOf(it) }
                    .orEmpty()
            }
            val installed = installedAbbreviations.toHashSet()
            val setName = profilePrefs.commentary.search.moduleSetName
            val set = profilePrefs.modules.moduleSets
                .filter { it.kind == ModuleKind.COMMENTARY }
                .firstOrNull { it.name == setName }
            val setMembers = set?.moduleAbbreviations.orEmpty().filter { it in installed }
            // Set members keep the set's order. An empty result falls back to every installed
            // module, which is itself empty when nothing is installed.
            return setMembers.ifEmpty { installedAbbreviations }
        }

        /**
         * The modules the [mode] covers: CURRENT → just the current module if installed,
         * SET → the commentary set's installed members (with the fallbacks of the other
         * [modulesToSearch]), SELECTED → every installed commentary NOT in
         * [excludedAbbreviations].
         */
        fun modulesToSearch(
            profilePrefs: ProfilePrefs,
            installedAbbreviations: List<String>,
            currentModuleAbbreviation: String,
            mode: ModuleSelectionForSearchMode,
            excludedAbbreviations: List<String>,
        ): List<String> {
            // Duplicates are removed here, so SELECTED and the SET fallback never list a module
            // twice.
            val installed = installedAbbreviations.distinct()
            return when (mode) {
                ModuleSelectionForSearchMode.CURRENT ->
                    currentModuleAbbreviation.trim()
                        .takeIf { it.isNotEmpty() && it in installed }
                        ?.let { listOf(it) }.orEmpty()
                ModuleSelectionForSearchMode.SELECTED -> {
                    val excluded = excludedAbbreviations.toSet()
                    installed.filterNot { it in excluded }
                }
                ModuleSelectionForSearchMode.SET -> modulesToSearch(
                    profilePrefs = profilePrefs,
                    installedAbbreviations = installed,
                    currentModuleAbbreviation = currentModuleAbbreviation,
                    searchingInModuleSets = true,
                )
            }
        }

        private fun formatReferenceLabel(
            bookLabel: String,
            chapter: Int,
            verse: Int,
        ): String = when {
            // Malformed rows ( chapter 0 ) fall back to the bare book name rather than
            // displaying the impossible coordinate "0".
            chapter <= 0 -> bookLabel
            // A missing verse gives a chapter-only label, for example "Gen 3"; otherwise the label
            // reads "Gen 3:16".
            verse <= 0 -> "$bookLabel $chapter"
            else -> "$bookLabel $chapter:$verse"
        }
    }
}
