/*
 * Finds dictionary topics for a tapped word by querying an injected suspend source and passing the
 * rows through a fixed cascade of DictionaryLookupFilterCascade steps. search trims the word and
 * turns it into a lookup topic. It runs findLookupResults once with normalized form 1 when the
 * Bible has accents, and again without it if that pass found nothing. It then flattens the
 * collected hits into one result per module and topic. Every query goes through lookupQuery, which
 * also records each module's DictionaryType in a map that windowKindForAbbreviation reads at the
 * end. searchVerseNarrowedCandidates skips the cascade and narrows one query by the tap place.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

import ua.fenvovan.mp.domain.dictionary.DictionaryType
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.dictionary.topicForExactDictionaryLoad

/**
 * Строит набор языков для lookup-фильтра слова.
 *
 * Состав (в порядке добавления):
 * - [bibleLanguage] после trim, если он не пустой;
 * - каждый непустой после trim токен [bibleHyperlinkLanguages];
 * - каждый из [dictionaryLanguages];
 * - «el», «grc», «Original» для греческого слова, «iw», «he», «Original» для еврейского,
 *   «syc», «Aramaic» для сирийского (по [DictionaryWordNormalizer.detectTextNature]).
 */
internal fun buildLookupLanguageFilter(
    word: String,
    bibleLanguage: String?,
    bibleHyperlinkLanguages: List<String>,
    dictionaryLanguages: List<String>,
): Set<String> {
    // Insertion-ordered set, so a duplicate keeps its first position: with bibleLanguage "el" and
    // a Greek word, the result starts with "el" and the later "el" from the Greek branch is
    // ignored.
    val result = linkedSetOf<String>()
    // A null or blank Bible language adds nothing; otherwise the trimmed value goes in first.
    bibleLanguage?.trim()?.takeIf { it.isNotEmpty() }?.let(result::add)
    bibleHyperlinkLanguages
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .let(result::addAll)
    // Dictionary languages are added as given, without trimming or blank removal.
    result.addAll(dictionaryLanguages)
    // The script is judged from at most the first four characters of the word, so a word whose
    // non-Latin letters start later gets none of the extra languages.
    when (DictionaryWordNormalizer.detectTextNature(word)) {
        DictionaryWordNormalizer.TextNature.GREEK -> {
            result.addAll(listOf("el", "grc", ORIGINAL_LANGUAGE))
        }
        DictionaryWordNormalizer.TextNature.HEBREW -> {
            result.addAll(listOf("iw", "he", ORIGINAL_LANGUAGE))
        }
        DictionaryWordNormalizer.TextNature.SYRIAC -> {
            // Unlike the Greek and Hebrew branches, Syriac does not add ORIGINAL_LANGUAGE.
            result.addAll(listOf("syc", "Aramaic"))
        }
        else -> Unit
    }
    return result
}

private const val ORIGINAL_LANGUAGE = "Original"

/**
 * Запрос строк словарей по слову.
 */
internal typealias DictionaryLookupSource =
    suspend (
        word: String,
        useNormalizedForm1: Boolean,
        tapPlace: LookupBiblePlace?,
        withBiblePositionFilter: Boolean,
        withLanguageFilter: Boolean,
        dictionaryLanguages: List<String>,
        bibleLanguage: String?,
        bibleHyperlinkLanguages: List<String>,
    ) -> List<LookupQueryRow>

/**
 * Поиск слова по словарям с каскадом фильтров (Strong → NF → место в Библии → без фильтра места).
 */
class DictionaryLookupWordSearch(
    private val queryWords: DictionaryLookupSource,
) {
    suspend fun search(request: DictionaryLookupSearchRequest): List<DictionaryLookupTopicResult> {
        val word = request.word.trim()
        val normalized = word.topicForExactDictionaryLoad()
        // When the topic form comes out empty, nothing is queried and the result is empty.
        if (normalized.isEmpty()) return emptyList()

        val dictionaryLanguages = buildDictionaryLanguages(request)
        // Shared across both passes below and handed to each cascade step as its output list; the
        // final mapping reads only this list.
        val overallResults = mutableListOf<LookupHit>()
        // Filled by every lookupQuery call with each module's dictionary type, then used to choose
        // the window kind of each result.
        val moduleTypes = mutableMapOf<String, DictionaryType>()
        var wordFormFound = false

        // Accented Bibles first try normalized form 1; only if that whole cascade reports nothing
        // found does the plain pass run.
        if (request.bibleContainsAccents) {
            wordFormFound =
                findLookupResults(
                    request = request,
                    normalized = normalized,
                    useNormalizedForm1 = true,
                    dictionaryLanguages = dictionaryLanguages,
                    overallResults = overallResults,
                    moduleTypes = moduleTypes,
                )
        }

        // Runs with useNormalizedForm1 false into the same overallResults and moduleTypes, so
        // anything the first pass placed there is kept.
        if (!wordFormFound) {
            findLookupResults(
                request = request,
                normalized = normalized,
                useNormalizedForm1 = false,
                dictionaryLanguages = dictionaryLanguages,
                overallResults = overallResults,
                moduleTypes = moduleTypes,
            )
        }

        // Each hit becomes one result per dictionary abbreviation it carries, and distinctBy keeps
        // the first of equal module and topic pairs. Example: hits ("G26", [A, B]) and ("G26",
        // [A]) give A:G26 and B:G26.
        return overallResults
            .flatMap { hit ->
                hit.dictionaryAbbreviations.map { abbr ->
                    DictionaryLookupTopicResult(
                        topic = hit.topic,
                        moduleAbbreviation = abbr,
                        windowKind = windowKindForAbbreviation(abbr, moduleTypes, request),
                    )
                }
            }
            .distinctBy { "${it.moduleAbbreviation}:${it.topic}" }
    }

    /**
     * Быстрый запрос по месту нажатия без полного каскада.
     * Для каждого модуля возвращает темы, совпадающие со стихом, а если таких нет — все темы модуля.
     */
    suspend fun searchVerseNarrowedCandidates(request: DictionaryLookupSearchRequest): List<DictionaryLookupTopicResult> {
        val word = request.word.trim()
        val normalized = word.topicForExactDictionaryLoad()
        if (normalized.isEmpty()) return emptyList()

        val dictionaryLanguages = buildDictionaryLanguages(request)
        val moduleTypes = mutableMapOf<String, DictionaryType>()

        // Accented Bibles try normalized form 1 first; here the fallback depends only on whether
        // that query returned any hits, not on a cascade conclusion.
        var overallResults: List<LookupHit> = emptyList()
        if (request.bibleContainsAccents) {
            overallResults = verseNarrowingQuery(normalized, true, request, dictionaryLanguages, moduleTypes)
        }
        if (overallResults.isEmpty()) {
            overallResults = verseNarrowingQuery(normalized, false, request, dictionaryLanguages, moduleTypes)
        }

        val activeAbbrs = request.activeDictionaryAbbreviations
        // mutableMapOf keeps insertion order, so modules are emitted in the order they first
        // appear among the hits.
        val matchingByModule = mutableMapOf<String, MutableList<LookupHit>>()
        for (hit in overallResults) {
            for (abbr in hit.dictionaryAbbreviations) {
                // An empty active list admits every module; otherwise only abbreviations contained
                // in it are grouped.
                if (activeAbbrs.isNotEmpty() && abbr !in activeAbbrs) continue
                matchingByModule.getOrPut(abbr) { mutableListOf() }.add(hit)
            }
        }

        val place = request.tapPlace
        val out = mutableListOf<DictionaryLookupTopicResult>()
        for ((modAbbr, moduleHits) in matchingByModule) {
            // With a real tap place, keeps only hits on exactly that book, chapter and verse; with
            // NONE there is no narrowing.
            val placeExact =
                if (place == LookupBiblePlace.NONE) {
                    emptyList()
                } else {
                    moduleHits.filter { hit ->
                        hit.bookNumber == place.bookNumber &&
                            hit.chapterNumber == place.chapterNumber &&
                            hit.verseNumber == place.verseNumber
                    }
                }
            // Falls back to all of the module's hits when none sit on the tapped verse. Example:
            // module hits at 40:1:1 and 40:2:3 with a tap at 40:2:3 keep only the second topic,
            // while a tap at 41:1:1 keeps both.
            val hitsForModule = if (placeExact.isNotEmpty()) placeExact else moduleHits
            // Topics are deduplicated per module only, so the same topic can appear once for each
            // module.
            val topicsDistinct = hitsForModule.map { it.topic }.distinct()
            for (topic in topicsDistinct) {
                out.add(
                    DictionaryLookupTopicResult(
                        topic = topic,
                        moduleAbbreviation = modAbbr,
                        windowKind = windowKindForAbbreviation(modAbbr, moduleTypes, request),
                    ),
                )
            }
        }
        return out
    }

    // Single query for the verse-narrowed path: the tap place is passed with the position-filter
    // flag off, and the language filter is dropped for Strong-number input.
    private suspend fun verseNarrowingQuery(
        normalized: String,
        useNormalizedForm1: Boolean,
        request: DictionaryLookupSearchRequest,
        dictionaryLanguages: List<String>,
        moduleTypes: MutableMap<String, DictionaryType>,
    ): List<LookupHit> =
        lookupQuery(
            normalized,
            request.tapPlace,
            useNormalizedForm1,
            false,
            !isStrongLookupInput(normalized),
            request,
            dictionaryLanguages,
            moduleTypes,
        )

    // Runs the filter cascade for one normalization mode and reports whether any stage succeeded.
    // Stages run in order and stop at the first success: Strong lexicon, then NF0 in a
    // concordance, then the preferred dictionary at the tapped place. After that come the
    // preferred dictionary with the position filter but no place, the preferred dictionary without
    // filters, and finally any active module when allowed. Results reach the caller only through
    // overallResults and moduleTypes.
    private suspend fun findLookupResults(
        request: DictionaryLookupSearchRequest,
        normalized: String,
        useNormalizedForm1: Boolean,
        dictionaryLanguages: List<String>,
        overallResults: MutableList<LookupHit>,
        moduleTypes: MutableMap<String, DictionaryType>,
    ): Boolean {
        // A repeated tap skips the cascade: one unfiltered query, then any active module,
        // succeeding unless that step reports NOT_FOUND.
        if (request.repeatedTap) {
            val repeatedResults =
                lookupQueryWithoutBiblePositionFilter(
                    normalized,
                    useNormalizedForm1,
                    request,
                    dictionaryLanguages,
                    moduleTypes,
                )
            val conclusion =
                DictionaryLookupFilterCascade.anyDictionary(
                    inputResults = repeatedResults,
                    outputResults = overallResults,
                    activeDictionaryAbbreviations = request.activeDictionaryAbbreviations,
                )
            return conclusion != LookupFilterConclusion.NOT_FOUND
        }

        var found = false
        // Query results cached across stages; null means the query has not run yet.
        // queryWithoutPlaceFilter is issued at most once per call, while queryResults first holds
        // the place-filtered query and is replaced at the no-place stage.
        var queryResults: List<LookupHit>? = null
        var queryWithoutPlaceFilter: List<LookupHit>? = null
        // Starts as NOT_FOUND so the concordance stage below can run even when the Strong stage is
        // skipped.
        var conclusion = LookupFilterConclusion.NOT_FOUND

        val wordIsStrongNumber = isStrongLookupInput(normalized)
        // Prepared for the NF0 step of the concordance stage, the only place it is used.
        val normalizer = DictionaryWordNormalizer().apply { setWord(normalized, request.bibleLanguage) }

        // Strong stage: unfiltered rows go to the preferred Strong lexicon. A single FOUND ends
        // here, FOUND_MANY narrows by the tapped place, and if there are still many, any active
        // module is accepted.
        if (request.strongNumberFirst || wordIsStrongNumber) {
            queryWithoutPlaceFilter =
                lookupQueryWithoutBiblePositionFilter(
                    normalized,
                    useNormalizedForm1,
                    request,
                    dictionaryLanguages,
                    moduleTypes,
                )
            conclusion =
                DictionaryLookupFilterCascade.preferredStrongLexicon(
                    inputResults = queryWithoutPlaceFilter,
                    outputResults = overallResults,
                    preferredStrongLexiconAbbreviation = request.preferredStrongLexiconAbbreviation,
                )
            found = conclusion == LookupFilterConclusion.FOUND
            if (conclusion == LookupFilterConclusion.FOUND_MANY) {
                queryResults =
                    lookupQuery(
                        normalized,
                        request.tapPlace,
                        useNormalizedForm1,
                        true,
                        !wordIsStrongNumber,
                        request,
                        dictionaryLanguages,
                        moduleTypes,
                    )
                conclusion =
                    DictionaryLookupFilterCascade.preferredStrongLexiconForCurrentPlace(
                        inputResults = queryResults,
                        outputResults = overallResults,
                        tapPlace = request.tapPlace,
                        preferredStrongLexiconAbbreviation = request.preferredStrongLexiconAbbreviation,
                    )
                if (conclusion == LookupFilterConclusion.FOUND_MANY) {
                    conclusion =
                        DictionaryLookupFilterCascade.anyDictionary(
                            inputResults = queryWithoutPlaceFilter,
                            outputResults = overallResults,
                            activeDictionaryAbbreviations = request.activeDictionaryAbbreviations,
                        )
                    found = conclusion != LookupFilterConclusion.NOT_FOUND
                } else {
                    // After place narrowing only FOUND counts; NOT_FOUND leaves conclusion
                    // NOT_FOUND, so the concordance stage stays eligible.
                    found = conclusion == LookupFilterConclusion.FOUND
                }
            }
        }

        // Concordance stage: runs only when nothing has been found yet and the preferred
        // dictionary type is a concordance, reusing the unfiltered rows if the Strong stage
        // fetched them.
        if (
            !found &&
                conclusion == LookupFilterConclusion.NOT_FOUND &&
                isConcordanceLookup(request.preferredDictionaryType)
        ) {
            if (queryWithoutPlaceFilter == null) {
                queryWithoutPlaceFilter =
                    lookupQueryWithoutBiblePositionFilter(
                        normalized,
                        useNormalizedForm1,
                        request,
                        dictionaryLanguages,
                        moduleTypes,
                    )
            }
            conclusion =
                DictionaryLookupFilterCascade.nf0InPreferredDictionary(
                    inputResults = queryWithoutPlaceFilter,
                    outputResults = overallResults,
                    wordNormalizer = normalizer,
                    dictionaryLanguages = dictionaryLanguages,
                    preferredDictionaryAbbreviation = request.preferredDictionaryAbbreviation,
                )
            // NF0 match in the preferred dictionary. When it gives many, the plain
            // preferred-dictionary step over the unfiltered rows decides, and its NOT_FOUND passes
            // control to the place stage.
            if (conclusion == LookupFilterConclusion.FOUND) {
                found = true
            } else if (conclusion == LookupFilterConclusion.FOUND_MANY) {
                conclusion =
                    DictionaryLookupFilterCascade.preferredDictionary(
                        inputResults = queryWithoutPlaceFilter,
                        outputResults = overallResults,
                        preferredDictionaryAbbreviation = request.preferredDictionaryAbbreviation,
                    )
                found = conclusion != LookupFilterConclusion.NOT_FOUND
            }
        }

        if (!found) {
            // Reuses the place-filtered rows from the Strong stage when they exist, since this
            // query has the same arguments.
            if (queryResults == null) {
                queryResults =
                    lookupQuery(
                        normalized,
                        request.tapPlace,
                        useNormalizedForm1,
                        true,
                        !wordIsStrongNumber,
                        request,
                        dictionaryLanguages,
                        moduleTypes,
                    )
            }
            conclusion =
                DictionaryLookupFilterCascade.preferredDictionaryForCurrentPlace(
                    inputResults = queryResults,
                    outputResults = overallResults,
                    tapPlace = request.tapPlace,
                    preferredDictionaryAbbreviation = request.preferredDictionaryAbbreviation,
                )
            // One hit at the tapped place ends the search; several fall back to the preferred
            // dictionary over the unfiltered rows.
            when (conclusion) {
                LookupFilterConclusion.FOUND -> {
                    found = true
                }
                LookupFilterConclusion.FOUND_MANY -> {
                    if (queryWithoutPlaceFilter == null) {
                        queryWithoutPlaceFilter =
                            lookupQueryWithoutBiblePositionFilter(
                                normalized,
                                useNormalizedForm1,
                                request,
                                dictionaryLanguages,
                                moduleTypes,
                            )
                    }
                    conclusion =
                        DictionaryLookupFilterCascade.preferredDictionary(
                            inputResults = queryWithoutPlaceFilter,
                            outputResults = overallResults,
                            preferredDictionaryAbbreviation = request.preferredDictionaryAbbreviation,
                        )
                    found = conclusion != LookupFilterConclusion.NOT_FOUND
                }
                LookupFilterConclusion.NOT_FOUND -> {}
            }
        }

        if (!found) {
            // Always re-queried: the place is null here while the position-filter flag stays true,
            // so the earlier place-filtered rows do not apply.
            queryResults =
                lookupQuery(
                    normalized,
                    null,
                    useNormalizedForm1,
                    true,
                    !wordIsStrongNumber,
                    request,
                    dictionaryLanguages,
                    moduleTypes,
                )
            conclusion =
                DictionaryLookupFilterCascade.preferredDictionary(
                    inputResults = queryResults,
                    outputResults = overallResults,
                    preferredDictionaryAbbreviation = request.preferredDictionaryAbbreviation,
                )
            when (conclusion) {
                LookupFilterConclusion.FOUND -> {
                    found = true
                }
                LookupFilterConclusion.FOUND_MANY -> {
                    if (queryWithoutPlaceFilter == null) {
                        queryWithoutPlaceFilter =
                            lookupQueryWithoutBiblePositionFilter(
                                normalized,
                                useNormalizedForm1,
                                request,
                                dictionaryLanguages,
                                moduleTypes,
                            )
                    }
                    conclusion =
                        DictionaryLookupFilterCascade.preferredDictionary(
                            inputResults = queryWithoutPlaceFilter,
                            outputResults = overallResults,
                            preferredDictionaryAbbreviation = request.preferredDictionaryAbbreviation,
                        )
                    found = conclusion != LookupFilterConclusion.NOT_FOUND
                }
                LookupFilterConclusion.NOT_FOUND -> {}
            }
        }

        if (found) return true

        // Last resort: the preferred dictionary over the unfiltered rows, where any result other
        // than NOT_FOUND counts as success.
        if (queryWithoutPlaceFilter == null) {
            queryWithoutPlaceFilter =
                lookupQueryWithoutBiblePositionFilter(
                    normalized,
                    useNormalizedForm1,
                    request,
                    dictionaryLanguages,
                    moduleTypes,
                )
        }
        conclusion =
            DictionaryLookupFilterCascade.preferredDictionary(
                inputResults = queryWithoutPlaceFilter,
                outputResults = overallResults,
                preferredDictionaryAbbreviation = request.preferredDictionaryAbbreviation,
            )
        if (conclusion != LookupFilterConclusion.NOT_FOUND) return true

        // Only with allowOtherModules may a hit come from any active module instead of the
        // preferred one.
        if (request.allowOtherModules) {
            conclusion =
                DictionaryLookupFilterCascade.anyDictionary(
                    inputResults = queryWithoutPlaceFilter,
                    outputResults = overallResults,
                    activeDictionaryAbbreviations = request.activeDictionaryAbbreviations,
                )
            return conclusion != LookupFilterConclusion.NOT_FOUND
        }

        return false
    }

    // Unfiltered query: no place, no position filter, and no language filter for Strong-number
    // input.
    private suspend fun lookupQueryWithoutBiblePositionFilter(
        normalized: String,
        useNormalizedForm1: Boolean,
        request: DictionaryLookupSearchRequest,
        dictionaryLanguages: List<String>,
        moduleTypes: MutableMap<String, DictionaryType>,
    ): List<LookupHit> =
        lookupQuery(
            normalized,
            null,
            useNormalizedForm1,
            false,
            !isStrongLookupInput(normalized),
            request,
            dictionaryLanguages,
            moduleTypes,
        )

    private suspend fun lookupQuery(
        normalized: String,
        tapPlace: LookupBiblePlace?,
        useNormalizedForm1: Boolean,
        withBiblePositionFilter: Boolean,
        withLanguageFilter: Boolean,
        request: DictionaryLookupSearchRequest,
        dictionaryLanguages: List<String>,
        moduleTypes: MutableMap<String, DictionaryType>,
    ): List<LookupHit> {
        val rows =
            queryWords(
                normalized,
                useNormalizedForm1,
                tapPlace,
                withBiblePositionFilter,
                withLanguageFilter,
                dictionaryLanguages,
                request.bibleLanguage,
                request.bibleHyperlinkLanguages,
            )
        // Records each row's dictionary type under its dictionary name; when several rows share a
        // name, the last one wins.
        for (row in rows) {
            moduleTypes[row.dictionaryName] = row.dictionaryType
        }
        // Rows become hits through mergeLookupQueryRows together with the normalized word.
        return mergeLookupQueryRows(normalized, rows)
    }

    private fun buildDictionaryLanguages(request: DictionaryLookupSearchRequest): List<String> {
        // An explicit list wins and is only deduplicated, not trimmed.
        if (request.dictionaryLanguages.isNotEmpty()) {
            return request.dictionaryLanguages.distinct()
        }
        // Otherwise the trimmed Bible language and hyperlink languages are used, with blanks
        // dropped. Example: bibleLanguage " ru " and hyperlinks ["ru", "", "en"] give ["ru",
        // "en"].
        buildList {
            request.bibleLanguage?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
            request.bibleHyperlinkLanguages
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .forEach(::add)
        }.distinct().let { dictionaryLanguages -> return dictionaryLanguages }
    }

    private fun windowKindForAbbreviation(
        abbr: String,
        moduleTypes: Map<String, DictionaryType>,
        request: DictionaryLookupSearchRequest,
    ): DictionaryWindowKind {
        // A type seen in this search's query rows decides first. Otherwise an abbreviation equal
        // to the preferred Strong lexicon, ignoring case, opens as a lexicon, and anything else
        // opens as a dictionary.
        moduleTypes[abbr]?.let { return it.targetWindowKind() }
        if (abbr.equals(request.preferredStrongLexiconAbbreviation, ignoreCase = true)) {
            return DictionaryWindowKind.LEXICON
        }
        return DictionaryWindowKind.DICTIONARY
    }
}
