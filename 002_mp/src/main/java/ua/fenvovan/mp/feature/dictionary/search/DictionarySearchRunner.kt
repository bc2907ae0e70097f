/*
 * Runs paged full-text search over an ordered list of dictionary modules and works out which
 * modules to search. search holds a keep-alive for the whole job, moves to the IO dispatcher and
 * hands off to searchInternal. searchInternal walks the modules in order and asks the repository
 * for entries from each one. It turns every entry into a hit with a snippet and returns a page
 * with a resume cursor. Callers pass that cursor back to get the next page. The companion's
 * modulesToSearch overloads build the module list from profile prefs, the installed modules and a
 * selection mode.
 */
package ua.fenvovan.mp.feature.dictionary.search

import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.BackgroundWorkKeepAlive
import ua.fenvovan.mp.common.port.stub.StubBackgroundWorkKeepAlive
import ua.fenvovan.mp.domain.commentary.CommentaryHtmlSearchMatcher
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

/**
 * Runs dictionary full-text search on an IO dispatcher and integrates with
 * [BackgroundWorkKeepAlive].
 */
class DictionarySearchRunner(
    private val dictionaryRepository: DictionaryRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val keepAlive: BackgroundWorkKeepAlive = StubBackgroundWorkKeepAlive,
) {

    /**
     * Searches one or more dictionary modules in [moduleAbbreviations] order. Each module gets
     * the part of the [maxHits] budget that is still left.
     */
    suspend fun search(
        query: String,
        moduleAbbreviations: List<String>,
        topicsOnly: Boolean,
        fromBeginning: Boolean,
        showArticles: Boolean,
        ignoreAccents: Boolean,
        resume: DictionarySearchResume?,
        maxHits: Int,
        keepAliveNotificationMessage: String = DEFAULT_KEEP_ALIVE_MESSAGE,
    ): DictionarySearchPage {
        // A blank or whitespace-only message falls back to the default, so the notification never
        // shows empty text.
        val label = keepAliveNotificationMessage.takeIf { it.isNotBlank() } ?: DEFAULT_KEEP_ALIVE_MESSAGE
        // The keep-alive wraps the dispatcher switch, so it covers the full search and the page
        // comes back through it unchanged.
        return keepAlive.withKeepAlive(workId = KEEP_ALIVE_WORK_ID, notificationMessage = label) {
            withContext(dispatcherProvider.io) {
                searchInternal(
                    query = query,
                    moduleAbbreviations = moduleAbbreviations,
                    topicsOnly = topicsOnly,
                    fromBeginning = fromBeginning,
                    showArticles = showArticles,
                    ignoreAccents = ignoreAccents,
                    resume = resume,
                    maxHits = maxHits,
                )
            }
        }
    }

    /**
     * Returns the distinct uppercase first letters of the module's topics, sorted; empty topics
     * are dropped by mapNotNull, e.g. topics "apple", "Avocado", "", "banana" give ["A", "B"].
     */
    suspend fun loadFirstLetters(moduleAbbreviation: String): List<String> =
        withContext(dispatcherProvider.io) {
            dictionaryRepository
                .listTopics(moduleAbbreviation)
                .mapNotNull { topic -> topic.firstOrNull()?.uppercaseChar()?.toString() }
                .distinct()
                .sorted()
        }

    private suspend fun searchInternal(
        query: String,
        moduleAbbreviations: List<String>,
        topicsOnly: Boolean,
        fromBeginning: Boolean,
        showArticles: Boolean,
        ignoreAccents: Boolean,
        resume: DictionarySearchResume?,
        maxHits: Int,
    ): DictionarySearchPage {
        val normalizedQuery = query.trim()
        val fragments =
            if (normalizedQuery.isEmpty()) emptyList() else CommentaryHtmlSearchMatcher.fragments(normalizedQuery)
        // An empty query is allowed only in topics-only mode, where it can list topics; otherwise
        // no fragments means nothing can match. The early page has no resume and reports zero
        // modules searched.
        if ((!topicsOnly && fragments.isEmpty()) || moduleAbbreviations.isEmpty() || maxHits <= 0) {
            return DictionarySearchPage(
                hits = emptyList(),
                resume = null,
                modulesSearched = 0,
                modulesTotal = moduleAbbreviations.size,
            )
        }
        // Articles are always searched when not in topics-only mode; in topics-only mode they are
        // used only if showArticles asks for them.
        val includeArticles = showArticles || !topicsOnly
        val hits = ArrayList<DictionarySearchHit>()
        // The resume cursor is clamped; an index equal to the module count skips the loop and
        // yields an empty final page with a null resume.
        var moduleIndex = resume?.moduleIndex?.coerceIn(0, moduleAbbreviations.size) ?: 0
        var rowOffset = resume?.rowOffset?.coerceAtLeast(0) ?: 0

        while (moduleIndex < moduleAbbreviations.size && hits.size < maxHits) {
            val abbreviation = moduleAbbreviations[moduleIndex]
            // Each module gets only the budget still left, e.g. with maxHits 50 and 30 hits
            // already collected, the next module is asked for at most 20.
            val remainingBudget = maxHits - hits.size
            val page =
                dictionaryRepository.searchEntries(
                    moduleAbbreviation = abbreviation,
                    queryFragments = fragments,
                    topicsOnly = topicsOnly,
                    fromBeginning = fromBeginning,
                    includeArticles = includeArticles,
                    ignoreAccentsAndDiacritics = ignoreAccents,
                    rowOffset = rowOffset,
                    maxHits = remainingBudget,
                )
            // The window kind comes from the module's type and falls back to DICTIONARY when the
            // info or its mapping is missing.
            val moduleInfo = dictionaryRepository.readModuleInfo(abbreviation)
            val windowKind =
                moduleInfo?.type?.targetWindowKind() ?: DictionaryWindowKind.DICTIONARY
            for (moduleHit in page.hits) {
                // Text for snippets and fullPlainText comes from the article's plain text when
                // articles are included and the definition is non-blank; otherwise the topic is
                // used.
                val plainSearch =
                    if (includeArticles && moduleHit.definition.isNotBlank()) {
                        CommentaryHtmlSearchMatcher.articlePlainText(moduleHit.definition)
                    } else {
                        moduleHit.topic
                    }
                // With no fragments, or when the matcher returns a blank snippet, the first 240
                // characters of the plain text are used instead.
                val snippet =
                    if (fragments.isEmpty()) {
                        plainSearch.take(240)
                    } else {
                        CommentaryHtmlSearchMatcher.snippet(
                            plainText = plainSearch,
                            fragments = fragments,
                            ignoreAccents = ignoreAccents,
                        ).ifBlank { plainSearch.take(240) }
                    }
                hits +=
                    DictionarySearchHit(
                        moduleAbbreviation = abbreviation,
                        moduleDescription = moduleInfo?.description ?: "",
                        topic = moduleHit.topic,
                        snippet = snippet,
                        fullPlainText = plainSearch,
                        windowKind = windowKind,
                    )
            }
            // The resumed row offset applies only to the first module processed; every later
            // module starts at row 0.
            rowOffset = 0
            // A module that still has rows left ends this page. The resume points back into the
            // same module at the repository's next offset, and that module counts as searched.
            if (!page.exhausted) {
                return DictionarySearchPage(
                    hits = hits,
                    resume = DictionarySearchResume(moduleIndex = moduleIndex, rowOffset = page.nextRowOffset),
                    modulesSearched = moduleIndex + 1,
                    modulesTotal = moduleAbbreviations.size,
                )
            }
            moduleIndex++
        }

        // Reached when every module was exhausted, giving a null resume, or when the budget filled
        // exactly at a module boundary. For example, with 3 modules, if module 0 finishes exactly
        // at maxHits, the resume is (1, 0) and modulesSearched is 1.
        return DictionarySearchPage(
            hits = hits,
            resume =
                if (moduleIndex < moduleAbbreviations.size) {
                    DictionarySearchResume(moduleIndex = moduleIndex, rowOffset = 0)
                } else {
                    null
                },
            modulesSearched = moduleIndex.coerceAtMost(moduleAbbreviations.size),
            modulesTotal = moduleAbbreviations.size,
        )
    }

    companion object {
        /**
         * A fixed id that identifies this search job to the keep-alive service.
         */
        const val KEEP_ALIVE_WORK_ID: String = "search_in_dictionaries"

        const val DEFAULT_KEEP_ALIVE_MESSAGE: String = "Searching in dictionaries…"

        /**
         * Ordered list of modules for dictionary search. When [searchingInModuleSets] is false,
         * only the current module (if any). Otherwise the installed modules of the dictionary
         * module set named in the profile's dictionary search settings; if that yields none,
         * every installed dictionary.
         */
        fun modulesToSearch(
            profilePrefs: ProfilePrefs,
            installedAbbreviations: List<String>,
            currentModuleAbbreviation: String,
            searchingInModuleSets: Boolean,
        ): List<String> {
            if (!searchingInModuleSets) {
                // Outside module-set mode, only the trimmed current module is searched, or nothing
                // if it is blank; it is not checked against the installed list here.
                return listOfNotNull(currentModuleAbbreviation.trim().takeIf { it.isNotEmpty() })
            }

            // The hash set is used only for membership tests; the result keeps the order of the
            // module set's own list.
            val installed = installedAbbreviations.toHashSet()
            val name = profilePrefs.dictionary.search.moduleSetName
            // Only the first dictionary-kind set whose name matches the profile setting is used; a
            // missing set, or one with no installed modules, gives an empty list.
            val inSet =
                profilePrefs.modules.moduleSets
                    .firstOrNull { it.kind == ModuleKind.DICTIONARY && it.name == name }
                    ?.moduleAbbreviations
                    .orEmpty()
                    .filter { it in installed }
            // An empty result falls back to every installed module in the order given.
            return inSet.ifEmpty { installedAbbreviations }
        }

        /**
         * Picks modules by mode. CURRENT requires the current module to be installed, SELECTED is
         * the installed list minus the exclusions, and SET defers to the module-set overload.
         */
        fun modulesToSearch(
            profilePrefs: ProfilePrefs,
            installedAbbreviations: List<String>,
            currentModuleAbbreviation: String,
            mode: ModuleSelectionForSearchMode,
            excludedAbbreviations: List<String>,
        ): List<String> {
            // distinct keeps the first occurrence of each abbreviation, so order is kept and
            // duplicates are never searched twice.
            val installed = installedAbbreviations.distinct()
            return when (mode) {
                ModuleSelectionForSearchMode.CURRENT ->
                    currentModuleAbbreviation.trim().takeIf { it.isNotEmpty() && it in installed }
                        ?.let(::listOf)
                        ?: emptyList()

                ModuleSelectionForSearchMode.SELECTED -> {
                    val excluded = excludedAbbreviations.toSet()
                    installed.filter { it !in excluded }
                }

                ModuleSelectionForSearchMode.SET ->
                    modulesToSearch(
                        profilePrefs = profilePrefs,
                        installedAbbreviations = installed,
                        currentModuleAbbreviation = currentModuleAbbreviation,
                        searchingInModuleSets = true,
                    )
            }
        }
    }
}
