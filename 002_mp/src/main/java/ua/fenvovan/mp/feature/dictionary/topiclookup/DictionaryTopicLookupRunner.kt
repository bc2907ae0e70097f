/*
 * Searches dictionary topic content across a list of modules one page at a time, running on the IO
 * dispatcher inside a keep-alive wrapper. search hands off to searchInternal, which first asks the
 * lookup repository and switches to a per-module scan through dictionaryRepository when the lookup
 * returns null. Each page carries a resume value, either a lookup row offset or a module index
 * plus row offset, which the caller passes back to get the next page; a null resume means nothing
 * is left. The companion picks the module list to pass in, according to a selection mode.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.BackgroundWorkKeepAlive
import ua.fenvovan.mp.common.port.stub.StubBackgroundWorkKeepAlive
import ua.fenvovan.mp.domain.commentary.CommentaryHtmlSearchMatcher
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.dictionary.search.DictionarySearchRunner

/**
 * Topic-content search for dictionaries. Unlike [DictionarySearchRunner]
 * (which matches entry NAMES), this finds dictionary topics whose content
 * contains the query text and returns one row per topic.
 *
 * Tries the main lookup index first; when the lookup cannot answer, it
 * falls back to a per-module text scan of the module database.
 * Pagination spans the whole selection: [DictionaryTopicLookupResume]
 * carries the lookup row offset, or the current module index + its row
 * offset on the fallback path.
 */
class DictionaryTopicLookupRunner(
    private val dictionaryRepository: DictionaryRepository,
    private val lookupRepository: DictionaryLookupRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val keepAlive: BackgroundWorkKeepAlive = StubBackgroundWorkKeepAlive,
) {
    /**
     * The keep-alive wraps the dispatcher switch, so it spans the whole search; a blank
     * notification message is replaced by the default one.
     */
    suspend fun search(
        query: String,
        moduleAbbreviations: List<String>,
        fromBeginning: Boolean,
        resume: DictionaryTopicLookupResume?,
        maxHits: Int,
        keepAliveNotificationMessage: String = DEFAULT_KEEP_ALIVE_MESSAGE,
    ): DictionaryTopicLookupPage =
        keepAlive.withKeepAlive(
            workId = KEEP_ALIVE_WORK_ID,
            notificationMessage = keepAliveNotificationMessage.ifBlank { DEFAULT_KEEP_ALIVE_MESSAGE },
        ) {
            withContext(dispatcherProvider.io) {
                searchInternal(query, moduleAbbreviations, fromBeginning, resume, maxHits)
            }
        }

    private suspend fun searchInternal(
        query: String,
        moduleAbbreviations: List<String>,
        fromBeginning: Boolean,
        resume: DictionaryTopicLookupResume?,
        maxHits: Int,
    ): DictionaryTopicLookupPage {
        // An empty selection or a non-positive maxHits returns an empty page with null resume and
        // zero counts, without touching either repository.
        if (moduleAbbreviations.isEmpty() || maxHits <= 0) {
            return DictionaryTopicLookupPage(hits = emptyList(), resume = null, modulesSearched = 0, modulesTotal = 0)
        }
        val trimmedQuery = query.trim()
        // The trimmed query only decides emptiness; fragments are built from the untrimmed query,
        // and a whitespace-only query gives an empty fragment list.
        val fragments = if (trimmedQuery.isEmpty()) emptyList() else CommentaryHtmlSearchMatcher.fragments(query)

        // Only start with the main-index lookup when there is no resume point or the resume point belongs to it.
        if (resume == null || resume.usedLookup) {
            // A negative resumed offset is clamped to 0, as is a missing one.
            val offset = resume?.rowOffset?.coerceAtLeast(0) ?: 0
            val viaLookup = searchViaLookup(fragments, moduleAbbreviations, fromBeginning, offset, maxHits)
            // A null result means the lookup could not answer. If that happens on a lookup resume,
            // the module scan below starts from module 0, row 0, because the lookup resume's
            // offsets are dropped.
            if (viaLookup != null) return viaLookup
        }

        // takeIf keeps a lookup row offset from being read as a module row offset.
        val moduleIndex = resume?.takeIf { !it.usedLookup }?.moduleIndex
        val rowOffset = resume?.takeIf { !it.usedLookup }?.rowOffset
        return searchViaModules(fragments, moduleAbbreviations, fromBeginning, moduleIndex, rowOffset, maxHits)
    }

    private suspend fun searchViaLookup(
        fragments: List<String>,
        moduleAbbreviations: List<String>,
        fromBeginning: Boolean,
        rowOffset: Int,
        maxHits: Int,
    ): DictionaryTopicLookupPage? {
        val batch = lookupRepository.searchTopicsContaining(
            fragments = fragments,
            dictionaryAbbreviations = moduleAbbreviations,
            fromBeginning = fromBeginning,
            rowOffset = rowOffset,
            maxHits = maxHits,
        ) ?: return null
        // Module info is read once per hit, and a missing module gives an empty description.
        val hits = batch.hits.map { hit ->
            DictionaryTopicLookupHit(
                moduleAbbreviation = hit.moduleAbbreviation,
                moduleDescription = dictionaryRepository.readModuleInfo(hit.moduleAbbreviation)?.description.orEmpty(),
                topic = hit.topic,
                windowKind = hit.windowKind,
            )
        }
        // The lookup covers every module in one query, so modulesSearched always equals the total;
        // resume is null once the batch is exhausted.
        return DictionaryTopicLookupPage(
            hits = hits,
            resume = if (batch.exhausted) null else DictionaryTopicLookupResume(usedLookup = true, rowOffset = batch.nextRowOffset),
            modulesSearched = moduleAbbreviations.size,
            modulesTotal = moduleAbbreviations.size,
        )
    }

    private suspend fun searchViaModules(
        fragments: List<String>,
        moduleAbbreviations: List<String>,
        fromBeginning: Boolean,
        startModuleIndex: Int?,
        startRowOffset: Int?,
        maxHits: Int,
    ): DictionaryTopicLookupPage {
        val hits = mutableListOf<DictionaryTopicLookupHit>()
        // coerceIn allows index == size, so a stale index such as 5 with 3 modules skips the loop
        // and yields no hits, null resume and modulesSearched 3.
        var index = startModuleIndex?.coerceIn(0, moduleAbbreviations.size) ?: 0
        var rowOffset = startRowOffset?.coerceAtLeast(0) ?: 0
        // Stops at the end of the list or once maxHits hits are collected.
        while (index < moduleAbbreviations.size && hits.size < maxHits) {
            val abbreviation = moduleAbbreviations[index]
            // Asks each module only for the hits still missing, e.g. maxHits 20 with 12 collected
            // requests 8.
            val batch = dictionaryRepository.searchEntries(
                abbreviation,
                fragments,
                true,
                fromBeginning,
                false,
                true,
                rowOffset,
                maxHits - hits.size,
            )
            val info = dictionaryRepository.readModuleInfo(abbreviation)
            // Falls back to DICTIONARY when the module info or its type mapping is missing.
            val windowKind = info?.type?.targetWindowKind() ?: DictionaryWindowKind.DICTIONARY
            val description = info?.description.orEmpty()
            batch.hits.forEach { hit ->
                hits += DictionaryTopicLookupHit(abbreviation, description, hit.topic, windowKind)
            }
            // A module that still has rows ends the page here, resuming the same module at the
            // next row; modulesSearched counts that partly read module.
            if (!batch.exhausted) {
                return DictionaryTopicLookupPage(
                    hits = hits,
                    resume = DictionaryTopicLookupResume(usedLookup = false, moduleIndex = index, rowOffset = batch.nextRowOffset),
                    modulesSearched = index + 1,
                    modulesTotal = moduleAbbreviations.size,
                )
            }
            index += 1
            // Only the first module scanned uses the resumed row offset; every later module starts
            // at its top.
            rowOffset = 0
        }
        // Reached when all modules are exhausted or the hit cap is met at a module boundary. For
        // example, with maxHits 10 and module 0 returning exactly 10 rows and exhausted, index
        // becomes 1, the loop ends and resume points to module 1, row 0.
        return DictionaryTopicLookupPage(
            hits = hits,
            resume = if (index < moduleAbbreviations.size) {
                // The next module has not been read yet, so its row offset is 0.
                DictionaryTopicLookupResume(usedLookup = false, moduleIndex = index, rowOffset = 0)
            } else {
                null
            },
            modulesSearched = index.coerceAtMost(moduleAbbreviations.size),
            modulesTotal = moduleAbbreviations.size,
        )
    }

    companion object {
        /**
         * Work id passed to the keep-alive, shared by every topic lookup run.
         */
        const val KEEP_ALIVE_WORK_ID = "dictionary_topic_lookup"
        const val DEFAULT_KEEP_ALIVE_MESSAGE = "Looking up dictionary topics…"

        /**
         * Resolves the modules a topic lookup should read from.
         *
         * The SET branch delegates to [DictionarySearchRunner.modulesToSearch] through
         * a [ProfilePrefs] whose search module-set is replaced by the topic-lookup
         * module set (or the search one when the topic-lookup set is not defined).
         */
        fun modulesToSearch(
            profilePrefs: ProfilePrefs,
            readableAbbreviations: List<String>,
            currentModuleAbbreviation: String,
            mode: ModuleSelectionForSearchMode,
            excludedAbbreviations: List<String>,
        ): List<String> {
            // distinct drops duplicate abbreviations and keeps first-seen order, so no module is
            // searched twice.
            val readable = readableAbbreviations.distinct()
            return when (mode) {
                // Returns the trimmed current abbreviation alone if it is readable; a blank or
                // unreadable one gives an empty list.
                ModuleSelectionForSearchMode.CURRENT ->
                    currentModuleAbbreviation.trim()
                        .ifEmpty { null }
                        ?.takeIf { it in readable }
                        ?.let(::listOf)
                        .orEmpty()
                // All readable modules except the excluded ones, in readable order; unknown
                // excluded entries have no effect.
                ModuleSelectionForSearchMode.SELECTED -> {
                    val excluded = excludedAbbreviations.toSet()
                    readable.filter { it !in excluded }
                }
                // The copies leave the caller's profilePrefs untouched; only the search module-set
                // name changes in the value passed on.
                ModuleSelectionForSearchMode.SET -> {
                    // Point the shared search-set resolver at the topic-lookup module set.
                    val lookupAsSearchSet = profilePrefs.copy(
                        dictionary = profilePrefs.dictionary.copy(
                            search = profilePrefs.dictionary.search.copy(
                                moduleSetName = profilePrefs.dictionary.topicLookup.moduleSetName
                                    ?: profilePrefs.dictionary.search.moduleSetName,
                            ),
                        ),
                    )
                    // searchingInModuleSets is fixed to true here, because this branch only runs
                    // in SET mode.
                    DictionarySearchRunner.modulesToSearch(
                        profilePrefs = lookupAsSearchSet,
                        installedAbbreviations = readable,
                        currentModuleAbbreviation = currentModuleAbbreviation,
                        searchingInModuleSets = true,
                    )
                }
            }
        }
    }
}
