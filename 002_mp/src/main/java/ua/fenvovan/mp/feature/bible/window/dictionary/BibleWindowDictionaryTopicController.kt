/*
 * Turns a tapped Bible word, a Strong's number or an HTML hyperlink topic into one dictionary
 * article to open, or a list of candidates, or a miss message. It publishes the outcome as pending
 * fields on the window's shared state flow, and the clear methods reset each field afterwards.
 * `openDictionaryTopics` trims the topics and hands them to `openDictionaryTopicsResolved`. That
 * method launches a coroutine on the store's scope, loads languages and candidate modules on the
 * IO dispatcher, then tries three stages in turn: exact hyperlink hits, indexed body search and
 * exact catalog hits. A generation counter on `dictionaryLookup` throws away results from lookups
 * that a newer call has replaced.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.content.BibleWordDictionaryTopicRequest
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.dictionary.DictionaryModuleTables
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidateHit
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidates
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicResolveContext
import ua.fenvovan.mp.domain.dictionary.DictionaryType
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.dictionary.DualDictionaryLookupSide
import ua.fenvovan.mp.domain.dictionary.InstalledDictionaryModule
import ua.fenvovan.mp.domain.dictionary.dictionaryTopicPreservingStrongMorphology
import ua.fenvovan.mp.domain.dictionary.dictionaryTopicWithTappedStrongMorphology
import ua.fenvovan.mp.domain.dictionary.isStrongShapedDictionaryTopic
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupSearchRequest
import ua.fenvovan.mp.domain.dictionary.lookup.LookupBiblePlace
import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodes
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.PendingDictionaryTopicOpen
import ua.fenvovan.mp.feature.bible.window.PendingDictionaryWordTopicPatch
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesRequest

/**
 * Only `dictionaryRepository` and `moduleCatalogRepository` must be non-null for a lookup to run.
 * A null `dictionaryLookupRepository` turns off the indexed body search stage. A null
 * `dictionaryLookupIndexingCoordinator` makes readiness come from `loadLookupReady` instead.
 */
class BibleWindowDictionaryTopicController(
    private val store: BibleWindowStateStore,
    private val viewModel: BibleWindowViewModel,
    private val dispatcherProvider: DispatcherProvider,
    internal val logger: Logger,
    private val dictionaryRepository: DictionaryRepository?,
    private val dictionaryLookupRepository: DictionaryLookupRepository?,
    private val dictionaryLookupIndexingCoordinator: DictionaryLookupIndexingCoordinator?,
    private val moduleCatalogRepository: ModuleCatalogRepository?,
    private val compositeBibleModules: CompositeBibleModules
) {
    /**
     * Both the scope and the state flow come from the store, so this controller's coroutines and
     * state updates share the window's lifecycle and state with the store's other users.
     */
    private val scope: CoroutineScope = store.scope
    private val bibleState: MutableStateFlow<BibleWindowState> = store.stateFlow
    /**
     * These are getters rather than stored values, so each access reads the helper the view model
     * holds at that moment.
     */
    private val dictionaryLookup get() = viewModel.dictionaryLookup
    private val dualLookup get() = viewModel.dualLookup
    internal val catalogLookup get() = viewModel.catalogLookup

    /**
     * Resets the miss message that a failed lookup sets on the state, once it has been shown.
     */
    internal fun clearPendingDictionaryTopicMissMessage() {
        bibleState.update { it.copy(pendingDictionaryTopicMissMessage = null) }
    }

    /**
     * Chooses which topics to look up, in priority order. On a repeated tap where the word or
     * Strong's topic is non-blank, it returns the word, then the Strong's topic unless the two are
     * equal ignoring case: word "Love" with strong "love" gives ["Love"]. In every other case it
     * returns the primary topic, then the alternate unless the two are exactly equal (case counts
     * here): primary " G26 " with alternate "G26" gives ["G26"]. If every topic is blank, the list
     * is empty.
     */
    internal fun dictionaryLookupTopics(
        request: BibleWordDictionaryTopicRequest,
        isRepeatedTap: Boolean
    ): List<String> {
        if (isRepeatedTap) {
            val word = request.wordTopic.trim()
            val strong = request.strongTopic.trim()
            if (word.isNotEmpty() || strong.isNotEmpty()) {
                return listOfNotNull(
                    word.takeIf { it.isNotEmpty() },
                    strong.takeIf { it.isNotEmpty() && !it.equals(word, ignoreCase = true) }
                )
            }
        }
        val primary = request.primaryTopic.trim()
        val alternate = request.alternateTopic?.trim()?.takeIf { it.isNotEmpty() }
        return listOfNotNull(
            primary.takeIf { it.isNotEmpty() },
            alternate?.takeIf { it != primary }
        )
    }

    /**
     * Public entry point: blank topics are removed before resolution.
     */
    internal fun openDictionaryTopics(
        topics: List<String>,
        preferredWindowKind: DictionaryWindowKind?,
        wordKey: BibleWordKey? = null,
        scrollWordLocation: BibleScrollWordLocation? = null,
        request: BibleWordDictionaryTopicRequest? = null,
        action: BibleWordAction? = null,
        repeatedTap: Boolean = false,
        htmlHyperlinkLookup: Boolean = false,
        balloonModuleAbbreviation: String = ""
    ) {
        val trimmedTopics = topics.map { it.trim() }.filter { it.isNotEmpty() }
        // When nothing is left but the request still has a topic pair, a pending open with an
        // empty topic is published. It carries only the word and Strong's topics. The lookup
        // generation is not advanced here, so a lookup already in flight can still publish its
        // result.
        if (trimmedTopics.isEmpty()) {
            val pair = request?.topicPair
            if (pair?.hasAny == true && request != null) {
                bibleState.update {
                    it.copy(
                        pendingOpenDictionaryTopic = PendingDictionaryTopicOpen(
                            topic = "",
                            wordKey = wordKey,
                            scrollWordLocation = scrollWordLocation,
                            wordTopic = request.wordTopic,
                            strongTopic = request.strongTopic
                        )
                    )
                }
            }
            return
        }
        openDictionaryTopicsResolved(
            trimmedTopics,
            preferredWindowKind,
            wordKey,
            scrollWordLocation,
            request,
            action,
            repeatedTap,
            htmlHyperlinkLookup,
            balloonModuleAbbreviation
        )
    }

    /**
     * Runs the full resolution asynchronously. Each call ends in exactly one outcome, unless a
     * newer call supersedes it: a unique pending open, a candidate list, a miss message, or no
     * state change when repositories are missing.
     */
    private fun openDictionaryTopicsResolved(
        trimmedTopics: List<String>,
        preferredWindowKind: DictionaryWindowKind?,
        wordKey: BibleWordKey? = null,
        scrollWordLocation: BibleScrollWordLocation? = null,
        request: BibleWordDictionaryTopicRequest? = null,
        action: BibleWordAction? = null,
        isRepeatedTap: Boolean = false,
        isHtmlHyperlinkLookup: Boolean = false,
        balloonModuleAbbreviation: String = ""
    ) {
        // The generation is bumped synchronously, before the repository check and the launch. A
        // call that is skipped still makes older lookups in flight drop their results.
        val lookupGeneration = dictionaryLookup.dictionaryLookupGeneration + 1
        dictionaryLookup.dictionaryLookupGeneration = lookupGeneration
        // Word-forms completion is marked deferred only when the request has a non-blank word
        // topic. The `completeWordFormsLookup` calls further down settle it.
        dictionaryLookup.replaceWordFormsLookupDeferred((request?.wordTopic ?: "").isNotBlank())
        val repository = dictionaryRepository
        val catalog = moduleCatalogRepository
        if (repository == null || catalog == null) {
            logger.log("Dictionary lookup skipped: repository not configured")
            return
        }
        scope.launch {
            // Reads the tab and book when the coroutine runs, then resolves which composite member
            // module is actually read for that book.
            val tabAbbreviation = bibleState.value.moduleAbbreviation
            val bookNumber = bibleState.value.currentReference.bookNumber
            val biblePrimaryAbbreviation =
                compositeBibleModules.resolveReadAbbreviation(tabAbbreviation, bookNumber)
            val lookupRepository = dictionaryLookupRepository
            val lookupIndexingCoordinator = dictionaryLookupIndexingCoordinator
            val installedBibleLanguages = withContext(dispatcherProvider.io) {
                loadBibleLanguages(catalog, biblePrimaryAbbreviation)
            }
            val bibleHyperlinkLanguages = withContext(dispatcherProvider.io) {
                loadBibleHyperlinkLanguages(catalog, biblePrimaryAbbreviation)
            }
            // Balloon module metadata is loaded only for HTML hyperlink lookups that name a
            // balloon module. Otherwise every balloon-derived value below is empty.
            val balloonModuleInfo = if (isHtmlHyperlinkLookup && balloonModuleAbbreviation.isNotBlank()) {
                withContext(dispatcherProvider.io) {
                    loadBalloonModuleInfo(repository, balloonModuleAbbreviation)
                }
            } else {
                null
            }
            // Combines the balloon module's language codes with its hyperlink languages, without
            // duplicates.
            val balloonLanguages = buildList {
                balloonModuleInfo?.language?.let { addAll(moduleLanguageCodes(it)) }
                balloonModuleInfo?.hyperlinkLanguages?.let { addAll(it) }
            }.distinct()
            // `distinct` keeps the first occurrence, so installed Bible languages come first, then
            // Bible hyperlink languages, then balloon languages.
            val lookupLanguageCandidates = (installedBibleLanguages + bibleHyperlinkLanguages + balloonLanguages).distinct()
            val allCandidates = withContext(dispatcherProvider.io) {
                loadAllCandidates(catalog, repository, this@BibleWindowDictionaryTopicController)
            }
            // Either preferred abbreviation may be blank. Blank ones are left out of
            // `preferredModuleByKind` below, and `bothFacesCandidateHits` skips them.
            val preferredDictionaryAbbreviation =
                catalogLookup.preferredDictionaryAbbreviationSmart(installedBibleLanguages)
            val preferredLexiconAbbreviation =
                catalogLookup.preferredLexiconAbbreviationSmart()
            // Narrows candidates to the requested window kind. DICTIONARY keeps only non-lexicon
            // modules and LEXICON keeps only lexicon modules. `allCandidates` is still used by the
            // both-faces search and `lookupHits`.
            val candidates = when (preferredWindowKind) {
                null -> allCandidates
                DictionaryWindowKind.DICTIONARY -> allCandidates.filter { !it.type.lexiconModule }
                DictionaryWindowKind.LEXICON -> allCandidates.filter { it.type.lexiconModule }
            }
            // Falls back to the balloon's own module when no installed candidate qualifies
            val exactCandidates = when {
                candidates.isNotEmpty() -> candidates
                isHtmlHyperlinkLookup && balloonModuleAbbreviation.isNotBlank() ->
                    listOf(
                        InstalledDictionaryModule(
                            abbreviation = balloonModuleAbbreviation,
                            language = balloonModuleInfo?.language.orEmpty(),
                            articlesLanguage = balloonModuleInfo?.effectiveArticlesLanguage.orEmpty(),
                            type = balloonModuleInfo?.type ?: DictionaryType.EXPLANATORY,
                            tables = DictionaryModuleTables(
                                words = true,
                                dictionary = false
                            )
                        )
                    )
                else -> candidates
            }
            // The resolve context gets the installed Bible languages on their own. Its hyperlink
            // language list combines Bible hyperlink and balloon languages but leaves the
            // installed languages out.
            val articlePrimaryLanguages = (bibleHyperlinkLanguages + balloonLanguages).distinct()
            val resolveContext = DictionaryTopicResolveContext(
                bibleLanguages = installedBibleLanguages,
                bibleHyperlinkLanguages = articlePrimaryLanguages,
                sourceLanguage = balloonModuleInfo?.language.orEmpty(),
                sourceHyperlinkLanguages = balloonModuleInfo?.hyperlinkLanguages.orEmpty(),
                preferredModuleByKind = buildMap {
                    preferredDictionaryAbbreviation.takeIf { it.isNotBlank() }?.let {
                        put(DictionaryWindowKind.DICTIONARY, it)
                    }
                    preferredLexiconAbbreviation.takeIf { it.isNotBlank() }?.let {
                        put(DictionaryWindowKind.LEXICON, it)
                    }
                }
            )
            // Hits build up here across the three stages. Each later stage runs only while this
            // list is still empty.
            val collectedCandidateHits = mutableListOf<DictionaryTopicCandidateHit>()

            // Stage one, hyperlink lookups only: exact hits per topic, stopping at the first topic
            // that returns any.
            if (isHtmlHyperlinkLookup) {
                for (topic in trimmedTopics) {
                    val normalizedTopic = topic.trim()
                    if (normalizedTopic.isEmpty()) continue
                    val hits = withContext(dispatcherProvider.io) {
                        loadExactHits(
                            normalizedTopic,
                            resolveContext,
                            exactCandidates,
                            repository
                        )
                    }
                    if (hits.isNotEmpty()) {
                        collectedCandidateHits += hits.map {
                            DictionaryTopicCandidateHit(
                                topic = it.topic,
                                moduleAbbreviation = it.moduleAbbreviation
                            )
                        }
                        break
                    }
                }
            }

            // Indexed search needs the lookup repository, the request, the word key and the
            // action. Because all four are checked here, the compiler treats them as non-null
            // inside the block.
            val canLookupIndexedBodies = lookupRepository != null &&
                request != null &&
                wordKey != null &&
                action != null
            if (collectedCandidateHits.isEmpty() && canLookupIndexedBodies) {
                // Indexed search goes ahead only if the index reports ready. The coordinator is
                // asked when present, otherwise `loadLookupReady` runs on IO.
                val lookupReady = if (lookupIndexingCoordinator != null) {
                    lookupIndexingCoordinator.prepareDictionaryLookup()
                } else {
                    withContext(dispatcherProvider.io) {
                        loadLookupReady(lookupRepository)
                    }
                }
                if (lookupReady) {
                    val containsAccents = catalogLookup.bibleModuleContainsAccents(biblePrimaryAbbreviation)
                    // Hyperlink lookups carry no Bible place. Tapped words take the book from the
                    // current state, and the chapter and verse from the word key.
                    val place = if (isHtmlHyperlinkLookup) {
                        LookupBiblePlace.NONE
                    } else {
                        LookupBiblePlace(
                            bookNumber = bibleState.value.currentReference.bookNumber,
                            chapterNumber = wordKey.chapterNumber,
                            verseNumber = wordKey.verseNumber
                        )
                    }
                    // Used as the active set for per-topic search. These are the
                    // window-kind-filtered abbreviations, while the both-faces request below uses
                    // every candidate.
                    val candidateAbbreviations = candidates.map { it.abbreviation }.toSet()
                    val searchLookupLanguages = lookupLanguageCandidates
                    // Both-faces mode searches the word and Strong's faces together. This
                    // condition must stay identical to the one that empties `lookupTopics` below,
                    // or the two searches would both run or both be skipped.
                    if (action.isLookingUpBothFacesInOrder &&
                        request.strongTopic.isNotBlank() &&
                        !isRepeatedTap &&
                        !isHtmlHyperlinkLookup
                    ) {
                        // The search word is left empty. `bothFacesLookupHits` receives each face
                        // topic separately, and only the first installed Bible language is passed.
                        val bothFacesSearchRequest = DictionaryLookupSearchRequest(
                            word = "",
                            bibleLanguage = installedBibleLanguages.firstOrNull(),
                            bibleHyperlinkLanguages = bibleHyperlinkLanguages,
                            bibleContainsAccents = containsAccents,
                            tapPlace = place,
                            activeDictionaryAbbreviations = allCandidates.map { it.abbreviation }.toSet(),
                            dictionaryLanguages = searchLookupLanguages
                        )
                        collectedCandidateHits += bothFacesCandidateHits(
                            lookupRepository = lookupRepository,
                            faceTopics = listOf(request.wordTopic, request.strongTopic),
                            tappedStrongTopic = request.strongTopic,
                            searchRequest = bothFacesSearchRequest,
                            preferredAbbreviations = if (action.isLookingUpStrongNumberFirst) {
                                listOf(preferredLexiconAbbreviation, preferredDictionaryAbbreviation)
                            } else {
                                listOf(preferredDictionaryAbbreviation, preferredLexiconAbbreviation)
                            }
                        )
                    }
                    val lookupTopics = if (action.isLookingUpBothFacesInOrder &&
                        request.strongTopic.isNotBlank() &&
                        !isRepeatedTap &&
                        !isHtmlHyperlinkLookup
                    ) {
                        emptyList()
                    } else {
                        trimmedTopics
                    }
                    // Stage two per-topic search. Hits outside the requested window kind are
                    // dropped. The loop stops after the first topic with hits, except on a
                    // repeated tap, where it keeps going so hits from every topic are gathered.
                    for (topic in lookupTopics) {
                        val normalizedTopic = topic.trim()
                        if (normalizedTopic.isEmpty()) continue
                        val hits = withContext(dispatcherProvider.io) {
                            lookupHits(
                                lookupRepository = lookupRepository,
                                bibleLanguages = installedBibleLanguages,
                                bibleHyperlinkLanguages = bibleHyperlinkLanguages,
                                balloonLanguages = balloonLanguages,
                                preferredDictionary = preferredDictionaryAbbreviation,
                                preferredLexicon = preferredLexiconAbbreviation,
                                controller = this@BibleWindowDictionaryTopicController,
                                allCandidates = allCandidates,
                                action = action,
                                trimmedTopic = normalizedTopic,
                                bibleContainsAccents = containsAccents,
                                tapPlace = place,
                                repeatedTap = isRepeatedTap,
                                activeAbbreviations = candidateAbbreviations,
                                lookupLanguages = lookupLanguageCandidates
                            )
                        }
                        val lookupHits = hits
                            .filter { preferredWindowKind == null || it.windowKind == preferredWindowKind }
                        if (lookupHits.isEmpty()) continue
                        collectedCandidateHits += lookupHits.map {
                            // The hit topic keeps the morphology of the Strong's-shaped search
                            // topic, then takes on the tapped Strong's morphology from the
                            // request.
                            DictionaryTopicCandidateHit(
                                topic = dictionaryTopicWithTappedStrongMorphology(
                                    dictionaryTopicPreservingStrongMorphology(normalizedTopic, it.topic),
                                    request.strongTopic,
                                ),
                                moduleAbbreviation = it.moduleAbbreviation
                            )
                        }
                        if (isRepeatedTap) continue
                        break
                    }
                }
            }

            if (collectedCandidateHits.isEmpty()) {
                // A single-button open stops at the first topic with exact hits. Repeated taps,
                // hyperlink lookups and the all-dictionaries action gather hits from every topic,
                // and `exactHits` gets the inverted flag.
                val singleButtonOpen =
                    !isHtmlHyperlinkLookup &&
                    !isRepeatedTap &&
                    action != BibleWordAction.ALL_DICTIONARIES_AND_STRONG_LEXICONS
                for (topic in trimmedTopics) {
                    val normalizedTopic = topic.trim()
                    if (normalizedTopic.isEmpty()) continue
                    val hits = withContext(dispatcherProvider.io) {
                        exactHits(
                            normalizedTopic,
                            resolveContext,
                            exactCandidates,
                            repository,
                            !singleButtonOpen
                        )
                    }
                    if (hits.isEmpty()) continue
                    collectedCandidateHits += hits.map {
                        DictionaryTopicCandidateHit(
                            topic = it.topic,
                            moduleAbbreviation = it.moduleAbbreviation
                        )
                    }
                    if (singleButtonOpen) break
                }
            }

            // A newer lookup has started meanwhile; drop this result
            if (lookupGeneration != dictionaryLookup.dictionaryLookupGeneration) {
                return@launch
            }
            // `uniqueHitOrNull` gives null both when nothing was found and when several groups
            // remain. `isMultiHit` then tells the two cases apart.
            val candidateGroups = DictionaryTopicCandidates.groupHits(collectedCandidateHits)
            val resolvedHit = DictionaryTopicCandidates.uniqueHitOrNull(candidateGroups)
            if (resolvedHit == null) {
                if (DictionaryTopicCandidates.isMultiHit(candidateGroups)) {
                    // Word forms complete with the first word hit, as in the combined dual lookup,
                    // so a Strong's hit picked from the list can still switch to its dictionary face.
                    val wordHit = candidateGroups.firstOrNull { !isStrongShapedDictionaryTopic(it.topic) }
                    dictionaryLookup.completeWordFormsLookup(
                        PendingDictionaryWordTopicPatch(
                            wordTopic = wordHit?.topic.orEmpty(),
                            wordTargetModuleAbbreviation = wordHit?.moduleAbbreviations?.first().orEmpty(),
                            wordCatalogSearchMiss = wordHit == null
                        )
                    )
                    // The candidate picker is labelled with the first non-blank topic. Its window
                    // id is left empty.
                    val originalTopic = trimmedTopics.firstOrNull { it.isNotBlank() }?.trim().orEmpty()
                    bibleState.update {
                        it.copy(
                            pendingOpenDictionaryTopicCandidates = DictionaryTopicCandidatesRequest(
                                windowId = "",
                                queryLabel = originalTopic,
                                groups = candidateGroups,
                                anchorWordKey = wordKey,
                                anchorScrollWordLocation = scrollWordLocation,
                                preferredDictionaryAbbreviation = preferredDictionaryAbbreviation,
                                preferredLexiconAbbreviation = preferredLexiconAbbreviation
                            )
                        )
                    }
                } else {
                    // On a miss, word forms are completed as a miss. A miss message is published
                    // only when there was a non-blank topic to name.
                    val originalTopic = trimmedTopics.firstOrNull { it.isNotBlank() }?.trim().orEmpty()
                    dictionaryLookup.completeWordFormsLookup(
                        PendingDictionaryWordTopicPatch(wordTopic = "", wordCatalogSearchMiss = true)
                    )
                    if (originalTopic.isNotEmpty()) {
                        bibleState.update {
                            it.copy(pendingDictionaryTopicMissMessage = originalTopic)
                        }
                    }
                }
                return@launch
            }
            // For a Strong-shaped hit, the word topic comes from the request. For a word hit, the
            // resolved topic is used. The Strong's topic comes from the request, or is the
            // resolved topic when the request's is blank and the hit is Strong-shaped.
            val resolvedIsStrongTopic = isStrongShapedDictionaryTopic(resolvedHit.topic)
            val openWordTopic = if (resolvedIsStrongTopic) {
                request?.wordTopic.orEmpty()
            } else {
                resolvedHit.topic
            }
            val openStrongTopic = request?.strongTopic.orEmpty().ifBlank {
                if (resolvedIsStrongTopic) resolvedHit.topic else ""
            }
            val pendingOpen = PendingDictionaryTopicOpen(
                topic = resolvedHit.topic,
                moduleAbbreviation = resolvedHit.moduleAbbreviation,
                wordKey = wordKey,
                scrollWordLocation = scrollWordLocation,
                wordTopic = openWordTopic,
                strongTopic = openStrongTopic
            )
            bibleState.update {
                it.copy(pendingOpenDictionaryTopic = pendingOpen)
            }
            // A word hit already settles the word side, so word forms complete with it right away.
            // A Strong's hit waits for the catalog word lookup below.
            if (!resolvedIsStrongTopic) {
                dictionaryLookup.completeWordFormsLookup(
                    PendingDictionaryWordTopicPatch(
                        wordTopic = resolvedHit.topic,
                        wordTargetModuleAbbreviation = resolvedHit.moduleAbbreviation
                    )
                )
            }
            // The word side is resolved through the catalog only for a Strong's hit on a tapped
            // word that has a non-blank word topic and a non-null action. In every other case, the
            // pending open above is the final result.
            if (!resolvedIsStrongTopic || openWordTopic.isBlank() || isHtmlHyperlinkLookup) {
                return@launch
            }
            if (action == null) {
                return@launch
            }
            // `catalogLookupSide` is called outside `withContext`, and the generation is checked
            // again once it returns.
            val catalogWordSide = catalogLookup.catalogLookupSide(
                side = DualDictionaryLookupSide.WORD,
                rawTopic = openWordTopic,
                wordKey = wordKey,
                action = action,
                repeatedTap = isRepeatedTap
            )
            // A newer lookup has started meanwhile; drop this result
            if (lookupGeneration != dictionaryLookup.dictionaryLookupGeneration) {
                return@launch
            }
            // When the word side is ambiguous, no word patch is published.
            if (catalogWordSide.multiHitGroups != null) {
                return@launch
            }
            // A catalog miss gives an empty word topic with the miss flag set. The same patch
            // completes word forms and is published on the state.
            val catalogWordPatch = PendingDictionaryWordTopicPatch(
                wordTopic = if (catalogWordSide.catalogMiss) {
                    ""
                } else {
                    catalogWordSide.resolvedTopic
                },
                wordTargetModuleAbbreviation = catalogWordSide.foundModuleAbbreviation,
                wordCatalogSearchMiss = catalogWordSide.catalogMiss
            )
            dictionaryLookup.completeWordFormsLookup(catalogWordPatch)
            bibleState.update {
                it.copy(pendingDictionaryWordTopicPatch = catalogWordPatch)
            }
        }
    }

    /**
     * Searches each distinct, non-blank face topic, tags the hits with the tapped Strong's
     * morphology and removes duplicates by module and topic. It then narrows the result to the
     * first preferred abbreviation (matched ignoring case) that has any hits. With preferred
     * [lexA, dictB] and hits in both modules, only the lexA hits come back. If no preferred module
     * matched, every hit is returned.
     */
    private suspend fun bothFacesCandidateHits(
        lookupRepository: DictionaryLookupRepository,
        faceTopics: List<String>,
        tappedStrongTopic: String,
        searchRequest: DictionaryLookupSearchRequest,
        preferredAbbreviations: List<String>
    ): List<DictionaryTopicCandidateHit> {
        val collected = mutableListOf<DictionaryTopicCandidateHit>()
        for (faceTopic in faceTopics.map { it.trim() }.filter { it.isNotEmpty() }.distinct()) {
            val hits = withContext(dispatcherProvider.io) {
                bothFacesLookupHits(
                    lookupRepository,
                    searchRequest,
                    faceTopic
                )
            }
            collected += hits.map {
                DictionaryTopicCandidateHit(
                    topic = dictionaryTopicWithTappedStrongMorphology(it.topic, tappedStrongTopic),
                    moduleAbbreviation = it.moduleAbbreviation
                )
            }
        }
        val distinct = collected.distinctBy { "${it.moduleAbbreviation}:${it.topic}" }
        for (preferredAbbreviation in preferredAbbreviations.map { it.trim() }.filter { it.isNotEmpty() }) {
            val matches = distinct.filter {
                it.moduleAbbreviation.equals(preferredAbbreviation, ignoreCase = true)
            }
            if (matches.isNotEmpty()) {
                return matches
            }
        }
        return distinct
    }

    /**
     * Called after the pending open has been consumed, so the same article is not opened twice.
     */
    fun clearPendingOpenDictionaryTopic() {
        bibleState.update { it.copy(pendingOpenDictionaryTopic = null) }
    }

    // Replaces the current fan-out with the next queued one, if any
    fun clearPendingDictionaryTopicsFanOut() {
        // The queued fan-out is moved into the state, and its slot is emptied so the same fan-out
        // is not published again.
        bibleState.update { state ->
            val next = dualLookup.queuedDictionaryTopicsFanOut
            dualLookup.queuedDictionaryTopicsFanOut = null
            state.copy(pendingDictionaryTopicsFanOut = next)
        }
    }

    /**
     * Resets the word patch once the dictionary window has applied it.
     */
    fun clearPendingDictionaryWordTopicPatch() {
        bibleState.update { it.copy(pendingDictionaryWordTopicPatch = null) }
    }

    /**
     * Resets the candidate list once the picker has taken it.
     */
    fun clearPendingOpenDictionaryTopicCandidates() {
        bibleState.update { it.copy(pendingOpenDictionaryTopicCandidates = null) }
    }
}
