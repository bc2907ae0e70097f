/*
 * Resolves a tapped Bible word or Strong topic to a dictionary or lexicon entry for the dual
 * lookup window. The result is a DualLookupSideResult that carries one topic and module, a set of
 * module groups, or the raw topic with the fourth flag set when nothing matched. catalogLookupSide
 * is the entry point: it gathers the languages, accent flag and installed modules for the Bible
 * module in the current window state, then hands them to the word-side or Strong-side path. Both
 * paths fetch indexed hits on the io dispatcher, filter them by window kind and group them with
 * DictionaryTopicCandidates. The Strong path falls back to exact lexicon resolution when the index
 * is unavailable or finds nothing, and the preference helpers read the synced settings.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidateHit
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidates
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicResolveContext
import ua.fenvovan.mp.domain.dictionary.DictionaryType
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.dictionary.DualDictionaryLookupSide
import ua.fenvovan.mp.domain.dictionary.InstalledDictionaryModule
import ua.fenvovan.mp.domain.dictionary.dictionaryTopicPreservingStrongMorphology
import ua.fenvovan.mp.domain.dictionary.windowKind
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupTopicResult
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryProfileContent
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncedSettings
import ua.fenvovan.mp.feature.bible.window.dictionary.BibleWindowDictionaryLookupController.DualLookupSideResult

/**
 * Keeps no lookup state besides the last languages. When any of the nullable dependencies its
 * paths need is absent, the lookup methods return an unresolved result instead of failing.
 */
class BibleWindowDictionaryCatalogLookup(
    private val store: BibleWindowStateStore,
    private val syncedSettings: BibleWindowSyncedSettings,
    private val bibleModuleTextRepository: BibleModuleTextRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val dictionaryRepository: DictionaryRepository?,
    private val dictionaryLookupRepository: DictionaryLookupRepository?,
    private val dictionaryLookupIndexingCoordinator: DictionaryLookupIndexingCoordinator?,
    private val moduleCatalogRepository: ModuleCatalogRepository?,
    private val compositeBibleModules: CompositeBibleModules,
) {
    /**
     * Same flow object as the store's, so reading value here sees the store's current window
     * state.
     */
    internal val stateFlow: MutableStateFlow<BibleWindowState> = store.stateFlow
    /**
     * Written by each catalogLookupSide call and used as the default languages for
     * preferredDictionaryAbbreviationSmart. It stays empty until the first lookup, so a call
     * before then resolves the preference with no languages.
     */
    private var lastLookupBibleLanguages: List<String> = emptyList()

    internal suspend fun catalogLookupSide(
        side: DualDictionaryLookupSide,
        rawTopic: String,
        wordKey: BibleWordKey?,
        action: BibleWordAction,
        repeatedTap: Boolean = false,
        includeLexiconHits: Boolean = false,
    ): DualLookupSideResult {
        // Without the dictionary or catalog repository no lookup is possible, so the raw topic
        // comes back with an empty module, no groups and the flag false.
        val repository = dictionaryRepository ?: return DualLookupSideResult(rawTopic, "", null, false)
        val moduleCatalog = moduleCatalogRepository ?: return DualLookupSideResult(rawTopic, "", null, false)
        // Languages come from the module that resolveReadAbbreviation picks for the current module
        // and book number, so a composite module can give different languages per book.
        val languageModuleAbbreviation = compositeBibleModules.resolveReadAbbreviation(
            stateFlow.value.moduleAbbreviation,
            stateFlow.value.currentReference.bookNumber,
        )
        // Both language loads run one after the other on the io dispatcher, before any hit search
        // starts.
        val moduleLanguages = withContext(dispatcherProvider.io) {
            loadBibleLanguages(moduleCatalog, languageModuleAbbreviation)
        }
        val hyperlinkDictionaryLanguages = withContext(dispatcherProvider.io) {
            loadBibleHyperlinkLanguages(moduleCatalog, languageModuleAbbreviation)
        }
        // Merged without duplicates, keeping first-seen order: module ["uk"] plus hyperlink ["uk",
        // "en"] gives ["uk", "en"]. Only moduleLanguages is kept as the default for the dictionary
        // preference.
        val dictionaryLanguages = (moduleLanguages + hyperlinkDictionaryLanguages).distinct()
        lastLookupBibleLanguages = moduleLanguages
        // Accent detection uses the same resolved abbreviation as the language loads, not the raw
        // window module.
        val bibleContainsAccents = bibleModuleContainsAccents(languageModuleAbbreviation)
        val candidates = withContext(dispatcherProvider.io) {
            loadAllCandidates(moduleCatalog, repository)
        }
        // Word taps go through the index only, while Strong taps can also fall back to exact
        // lexicon matching, which needs the dictionary repository.
        return when (side) {
            DualDictionaryLookupSide.WORD -> catalogLookupWordSide(
                rawTopic = rawTopic,
                wordKey = wordKey,
                action = action,
                moduleLanguages = moduleLanguages,
                hyperlinkDictionaryLanguages = hyperlinkDictionaryLanguages,
                dictionaryLanguages = dictionaryLanguages,
                bibleContainsAccents = bibleContainsAccents,
                allCandidates = candidates,
                repeatedTap = repeatedTap,
                includeLexiconHits = includeLexiconHits,
            )
            DualDictionaryLookupSide.STRONG -> catalogLookupStrongSide(
                rawTopic = rawTopic,
                wordKey = wordKey,
                moduleLanguages = moduleLanguages,
                hyperlinkDictionaryLanguages = hyperlinkDictionaryLanguages,
                dictionaryLanguages = dictionaryLanguages,
                bibleContainsAccents = bibleContainsAccents,
                allCandidates = candidates,
                repository = repository,
                repeatedTap = repeatedTap,
            )
        }
    }

    /**
     * Searches the index for a tapped word. With includeLexiconHits on a first tap, lexicon-kind
     * hits win over word-kind hits and mark the result as settled on the Strong side.
     */
    private suspend fun catalogLookupWordSide(
        rawTopic: String,
        wordKey: BibleWordKey?,
        action: BibleWordAction,
        moduleLanguages: List<String>,
        hyperlinkDictionaryLanguages: List<String>,
        dictionaryLanguages: List<String>,
        bibleContainsAccents: Boolean,
        allCandidates: List<InstalledDictionaryModule>,
        repeatedTap: Boolean,
        includeLexiconHits: Boolean,
    ): DualLookupSideResult {
        val lookupRepository = dictionaryLookupRepository
            ?: return DualLookupSideResult(rawTopic, "", null, false)
        // The coordinator's answer is used when a coordinator exists; loadLookupReady runs only
        // when none was supplied.
        val lookupReady = dictionaryLookupIndexingCoordinator?.prepareDictionaryLookup()
            ?: withContext(dispatcherProvider.io) {
                loadLookupReady(lookupRepository)
            }
        // An index that is not ready gives the same empty result as a missing repository, not the
        // not-found result with the flag true.
        if (!lookupReady) {
            return DualLookupSideResult(rawTopic, "", null, false)
        }
        val preferredAbbreviation = preferredDictionaryAbbreviationSmart(moduleLanguages)
        val preferredLexiconAbbreviation = preferredLexiconAbbreviationSmart()
        // Abbreviations of the installed candidates, handed to the raw search together with the
        // candidates themselves.
        val activeModuleAbbreviations = allCandidates.map { it.abbreviation }.toSet()
        val rawLookupHits = withContext(dispatcherProvider.io) {
            catalogLookupWordSideRawLookupHits(
                lookupRepository = lookupRepository,
                bibleLanguages = moduleLanguages,
                wordKey = wordKey,
                preferredDictionary = preferredAbbreviation,
                preferredLexicon = preferredLexiconAbbreviation,
                lookup = this@BibleWindowDictionaryCatalogLookup,
                allCandidates = allCandidates,
                action = action,
                rawTopic = rawTopic,
                bibleHyperlinkLanguages = hyperlinkDictionaryLanguages,
                bibleContainsAccents = bibleContainsAccents,
                repeatedTap = repeatedTap,
                activeAbbreviations = activeModuleAbbreviations,
                dictionaryLanguages = dictionaryLanguages,
            )
        }
        // A repeated tap skips the lexicon pass, so its result is never marked settled.
        val lexiconHits = if (includeLexiconHits && !repeatedTap) {
            lookupHitsForSide(rawLookupHits, DualDictionaryLookupSide.STRONG, repeatedTap = false)
        } else {
            emptyList()
        }
        // Lexicon hits found for a word tap settle the result on the Strong side.
        val settledSide = if (lexiconHits.isNotEmpty()) DualDictionaryLookupSide.STRONG else null
        // When the lexicon pass found nothing, word-kind hits are used instead, or every hit on a
        // repeated tap.
        val hits = lexiconHits.ifEmpty {
            lookupHitsForSide(rawLookupHits, DualDictionaryLookupSide.WORD, repeatedTap)
        }
        val collectedHits = hits.map { hit ->
            DictionaryTopicCandidateHit(
                topic = hit.topic,
                moduleAbbreviation = hit.moduleAbbreviation,
            )
        }
        // Grouping decides the outcome: a unique hit is returned directly, several become groups
        // for the caller, and none gives the raw topic with the flag true.
        val moduleGroups = DictionaryTopicCandidates.groupHits(collectedHits)
        val resolvedSide = DictionaryTopicCandidates.uniqueHitOrNull(moduleGroups)
        // settledSide is passed only in the two branches that found hits; the not-found result
        // leaves it at its default.
        return when {
            resolvedSide != null -> DualLookupSideResult(
                resolvedSide.topic,
                resolvedSide.moduleAbbreviation,
                null,
                false,
                settledSide,
            )
            DictionaryTopicCandidates.isMultiHit(moduleGroups) -> DualLookupSideResult(
                "",
                "",
                moduleGroups,
                false,
                settledSide,
            )
            else -> DualLookupSideResult(rawTopic, "", null, true)
        }
    }

    /**
     * Tries the index first and returns as soon as it yields a unique hit or several groups. An
     * index that is missing, not ready or empty falls through to exact resolution against
     * installed lexicon modules.
     */
    private suspend fun catalogLookupStrongSide(
        rawTopic: String,
        wordKey: BibleWordKey?,
        moduleLanguages: List<String>,
        hyperlinkDictionaryLanguages: List<String>,
        dictionaryLanguages: List<String>,
        bibleContainsAccents: Boolean,
        allCandidates: List<InstalledDictionaryModule>,
        repository: DictionaryRepository,
        repeatedTap: Boolean,
    ): DualLookupSideResult {
        // The lexicon preference drives both the raw search and the exact fallback, while the
        // dictionary preference is only passed to the raw search.
        val preferredAbbreviation = preferredLexiconAbbreviationSmart()
        val preferredDictionaryAbbreviation = preferredDictionaryAbbreviationSmart(moduleLanguages)
        val lookupRepository = dictionaryLookupRepository
        // A null lookup repository makes this false without asking the coordinator; otherwise the
        // coordinator's answer wins over loadLookupReady, as on the word side.
        val lookupReady = lookupRepository != null && (
            dictionaryLookupIndexingCoordinator?.prepareDictionaryLookup()
                ?: withContext(dispatcherProvider.io) {
                    loadLookupReady(lookupRepository)
                }
            )
        // lookupRepository is checked again because the compiler cannot smart-cast it to non-null
        // through the lookupReady Boolean.
        if (lookupReady && lookupRepository != null) {
            val activeModuleAbbreviations = allCandidates.map { it.abbreviation }.toSet()
            val rawLookupHits = withContext(dispatcherProvider.io) {
                catalogLookupStrongSideRawLookupHits(
                    lookupRepository = lookupRepository,
                    bibleLanguages = moduleLanguages,
                    wordKey = wordKey,
                    preferredDictionary = preferredDictionaryAbbreviation,
                    preferredLexicon = preferredAbbreviation,
                    lookup = this@BibleWindowDictionaryCatalogLookup,
                    allCandidates = allCandidates,
                    rawTopic = rawTopic,
                    bibleHyperlinkLanguages = hyperlinkDictionaryLanguages,
                    bibleContainsAccents = bibleContainsAccents,
                    repeatedTap = repeatedTap,
                    activeAbbreviations = activeModuleAbbreviations,
                    dictionaryLanguages = dictionaryLanguages,
                )
            }
            // repeatedTap is passed through here, so a repeated Strong tap keeps hits of every
            // kind.
            val hits = lookupHitsForSide(rawLookupHits, DualDictionaryLookupSide.STRONG, repeatedTap)
            // Each hit topic is combined with the raw topic through
            // dictionaryTopicPreservingStrongMorphology, so the returned topic is built from both
            // rather than taken from the index alone.
            val collectedHits = hits.map { hit ->
                DictionaryTopicCandidateHit(
                    topic = dictionaryTopicPreservingStrongMorphology(rawTopic, hit.topic),
                    moduleAbbreviation = hit.moduleAbbreviation,
                )
            }
            val indexedGroups = DictionaryTopicCandidates.groupHits(collectedHits)
            val indexedUnique = DictionaryTopicCandidates.uniqueHitOrNull(indexedGroups)
            // Unlike the word side, these results carry no settled side.
            if (indexedUnique != null) {
                return DualLookupSideResult(
                    indexedUnique.topic,
                    indexedUnique.moduleAbbreviation,
                    null,
                    false,
                )
            }
            // Zero grouped hits fall through to the exact search rather than returning not-found.
            if (DictionaryTopicCandidates.isMultiHit(indexedGroups)) {
                return DualLookupSideResult("", "", indexedGroups, false)
            }
        }
        // Fall back to exact topic resolution in the installed lexicons.
        val lexiconCandidates = allCandidates.filter { it.type.lexiconModule }
        // The lexicon preference is added under the LEXICON kind only when non-empty; otherwise
        // the map is empty and the context carries only the languages.
        val resolveContext = DictionaryTopicResolveContext(
            bibleLanguages = moduleLanguages,
            preferredModuleByKind = buildMap {
                if (preferredAbbreviation.isNotEmpty()) {
                    put(DictionaryWindowKind.LEXICON, preferredAbbreviation)
                }
            },
        )
        // The exact search object is built and invoked at once on the io dispatcher, checking only
        // candidates whose type is a lexicon module.
        val hits = withContext(dispatcherProvider.io) {
            CatalogLookupStrongSideExactHits(
                rawTopic = rawTopic,
                resolveContext = resolveContext,
                lexiconCandidates = lexiconCandidates,
                repository = repository,
            )()
        }
        val collectedHits = hits.map { hit ->
            DictionaryTopicCandidateHit(
                topic = dictionaryTopicPreservingStrongMorphology(rawTopic, hit.topic),
                moduleAbbreviation = hit.moduleAbbreviation,
            )
        }
        // Only this fallback narrows hits by the preferred lexicon abbreviation before grouping;
        // the indexed path groups every hit.
        val hitsForPicker =
            DictionaryTopicCandidates.preferredModuleHitsOrAll(collectedHits, preferredAbbreviation)
        val moduleGroups = DictionaryTopicCandidates.groupHits(hitsForPicker)
        val resolvedSide = DictionaryTopicCandidates.uniqueHitOrNull(moduleGroups)
        return when {
            resolvedSide != null -> DualLookupSideResult(
                resolvedSide.topic,
                resolvedSide.moduleAbbreviation,
                null,
                false,
            )
            DictionaryTopicCandidates.isMultiHit(moduleGroups) -> DualLookupSideResult(
                "",
                "",
                moduleGroups,
                false,
            )
            else -> DualLookupSideResult(rawTopic, "", null, true)
        }
    }

    /**
     * On a repeated tap every hit is returned unfiltered. Otherwise only hits whose window kind
     * equals side.windowKind() are kept: with hits of kinds K, K and L and a side mapped to K, two
     * remain.
     */
    private fun lookupHitsForSide(
        hits: List<DictionaryLookupTopicResult>,
        side: DualDictionaryLookupSide,
        repeatedTap: Boolean,
    ): List<DictionaryLookupTopicResult> {
        if (repeatedTap) {
            return hits
        }
        val requiredKind = side.windowKind()
        return hits.filter { hit -> hit.windowKind == requiredKind }
    }

    /**
     * An exception from the repository, a null feature set and a null accents value all count as
     * false; only an explicit true yields true.
     */
    internal suspend fun bibleModuleContainsAccents(moduleAbbreviation: String): Boolean =
        withContext(dispatcherProvider.io) {
            runCatching {
                bibleModuleTextRepository.moduleContentFeatures(moduleAbbreviation)?.accents
            }.getOrNull() == true
        }

    /**
     * Tries the per-language preference map and the current dictionary first. A blank result falls
     * back to the first shown dictionary module, which may itself be blank and then gives an empty
     * string.
     */
    internal fun preferredDictionaryAbbreviationSmart(
        bibleLanguages: List<String> = lastLookupBibleLanguages,
    ): String {
        val resolved = DictionaryProfileContent.resolvePreferredDictionaryAbbreviation(
            syncedSettings.preferredDictionariesByLanguage,
            syncedSettings.currentDictionaryAbbreviation,
            bibleLanguages,
        )
        // Only the fallback is trimmed; a non-blank resolved value is returned exactly as the
        // resolver gave it.
        return resolved.ifBlank {
            syncedSettings.firstShownDictionaryModuleAbbreviation.trim()
        }
    }

    /**
     * Current lexicon first, then the first shown lexicon, both trimmed. An empty string means no
     * preference, which catalogLookupStrongSide turns into no LEXICON entry in its resolve
     * context.
     */
    internal fun preferredLexiconAbbreviationSmart(): String =
        syncedSettings.currentLexiconAbbreviation.trim().ifBlank {
            syncedSettings.firstShownLexiconModuleAbbreviation.trim()
        }

    /**
     * Returns the type of the first candidate whose abbreviation matches the trimmed preference,
     * or null when the preference is blank or nothing matches.
     */
    internal fun preferredDictionaryType(
        allCandidates: List<InstalledDictionaryModule>,
        preferredAbbreviation: String,
    ): DictionaryType? {
        val preferred = preferredAbbreviation.trim()
        if (preferred.isEmpty()) return null
        // The match ignores case, so the preference " ABC " trims to "ABC" and matches a candidate
        // abbreviated "abc".
        return allCandidates.firstOrNull { it.abbreviation.equals(preferred, ignoreCase = true) }?.type
    }
}
