/*
 * Drives a multi-module Bible search on the IO dispatcher under a keep-alive. For each module in
 * request order, it fetches candidate verses from the repository. Candidates are then either taken
 * as they are, or filtered one by one with a single shared matcher, until maxHits is reached.
 * Progress and per-module completion are reported through callbacks, and a module that fails is
 * skipped while its message is kept for the result. On hitting maxHits, a resume position records
 * where the next page starts; a later request that passes it skips earlier modules and candidates.
 * Hits from several modules are sorted by reference only when the run finished without paging or
 * cancellation.
 */
package ua.fenvovan.mp.data.bible.search

import ua.fenvovan.mp.domain.bible.search.BibleSearchRequest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.BackgroundWorkKeepAlive
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse
import ua.fenvovan.mp.domain.bible.search.BibleSearchProgress
import ua.fenvovan.mp.domain.bible.search.BibleSearchProgressPhase
import ua.fenvovan.mp.domain.bible.search.BibleSearchResult
import ua.fenvovan.mp.domain.bible.search.BibleSearchResume
import ua.fenvovan.mp.domain.bible.search.engine.BibleSearchMatcher
import ua.fenvovan.mp.domain.bible.search.engine.BibleSearchVerseText

/** True when results have to be matched against the verse text and markup one by one. */
private val BibleSearchRequest.needsProgrammaticVerseMatch: Boolean
    get() =
        queryText.isNotBlank() ||
            inWordsOfJesus ||
            inInserted ||
            inHighlighted

class BibleSearchRunner(
    private val repository: BibleSearchRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val keepAlive: BackgroundWorkKeepAlive,
) {
    /**
     * The keep-alive encloses the whole IO-bound search, so it lasts until the final result is
     * built. Both callbacks are invoked from inside the IO context.
     */
    suspend fun run(
        request: BibleSearchRequest,
        onProgress: (BibleSearchProgress) -> Unit = {},
        onModuleComplete: suspend (
            moduleIndex: Int,
            moduleAbbreviation: String,
            newMatches: List<BibleSearchFoundVerse>,
        ) -> Unit = { _, _, _ -> },
    ): BibleSearchResult = keepAlive.withKeepAlive(
        workId = KEEP_ALIVE_WORK_ID,
        notificationMessage = request.keepAliveNotificationMessage,
    ) {
        withContext(dispatcherProvider.io) {
            runSearch(request, onProgress, onModuleComplete)
        }
    }

    private suspend fun runSearch(
        request: BibleSearchRequest,
        onProgress: (BibleSearchProgress) -> Unit,
        onModuleComplete: suspend (Int, String, List<BibleSearchFoundVerse>) -> Unit,
    ): BibleSearchResult {
        // Blank names are dropped before indexing, so module indexes and resume positions count
        // only non-blank names. In ["A", "", "B"], B has index 1.
        val abbreviations = request.moduleAbbreviations.filter { it.isNotBlank() }
        // With no modules or a non-positive limit, nothing is searched and the result is empty and
        // not cancelled.
        if (abbreviations.isEmpty() || request.maxHits <= 0) {
            return BibleSearchResult(verses = emptyList<BibleSearchFoundVerse>(), cancelled = false, matchCount = 0)
        }

        // One matcher is reused across all modules.
        val matcher = BibleSearchMatcher(
            request.queryText,
            request.isCaseSensitive,
            request.isWholeWords,
            request.matchAccents,
            request.isDistinguishingQuoteAndDashTypes,
            request.isWordsInArbitraryOrder,
            request.maxVersesBetween > 0,
        )

        // Deduplicates on book, chapter and verse across modules. It is consulted only in the
        // one-by-one matching branch.
        val seenPositions = if (request.singleOccurrence) mutableSetOf<BibleReference>() else null
        val hits = mutableListOf<BibleSearchFoundVerse>()
        var isCancelled = false
        // Message of the first module search that failed; reported with the result.
        var firstUnsupportedScopeMessage: String? = null
        // Clamped into range. A module index equal to the module count skips every module and
        // yields an empty result; for example, 5 with three modules becomes 3.
        val resumeModuleIndex = (request.resume?.moduleIndex ?: 0).coerceIn(0, abbreviations.size)
        // A negative offset becomes 0. The offset applies only to the module being resumed.
        val resumeCandidateOffset = (request.resume?.candidateOffset ?: 0).coerceAtLeast(0)
        var pageResume: BibleSearchResume? = null

        for ((moduleIndex, moduleAbbreviation) in abbreviations.withIndex()) {
            if (moduleIndex < resumeModuleIndex) continue
            // Coroutine cancellation throws here, while the request's own flag ends the loop with
            // cancelled set to true.
            currentCoroutineContext().ensureActive()
            if (request.isCancelled() || matcher.isCancelled()) {
                isCancelled = true
                break
            }

            // Builds a snapshot each time it is called, capturing this module's index and the hit
            // count at that moment.
            fun emitProgress(
                phase: BibleSearchProgressPhase,
                phasePercentComplete: Int?,
            ) = onProgress(
                BibleSearchProgress(
                    moduleIndex = moduleIndex,
                    moduleCount = abbreviations.size,
                    moduleAbbreviation = moduleAbbreviation,
                    phase = phase,
                    phasePercent = phasePercentComplete,
                    foundCount = hits.size,
                ),
            )

            emitProgress(BibleSearchProgressPhase.SEARCHING, null)

            // Depends only on the request, so every module takes the same branch.
            val moduleNeedsProgrammaticMatch = request.needsProgrammaticVerseMatch

            // Only BibleSearchException is caught; any other exception, including coroutine
            // cancellation, ends the whole run.
            val verses = try {
                repository.search(
                    moduleAbbreviation = moduleAbbreviation,
                    bookNumbers = request.bookNumbers,
                    inHighlighted = request.inHighlighted,
                    matcher = matcher,
                    isCancelled = { request.isCancelled() || matcher.isCancelled() },
                    onBuildingWordsIndex = { emitProgress(BibleSearchProgressPhase.INDEXING, null) },
                    onWordsIndexReady = { emitProgress(BibleSearchProgressPhase.SEARCHING, null) },
                )
            } catch (e: BibleSearchException) {
                if (firstUnsupportedScopeMessage == null) {
                    firstUnsupportedScopeMessage = e.message
                }
                // A failed module still gets a completion callback, with no matches.
                onModuleComplete(moduleIndex, moduleAbbreviation, emptyList())
                continue
            }

            // Verse text is normalized according to the quote, dash and accent options. The
            // returned hits carry this prepared text rather than the raw verse text.
            val candidates = if (moduleNeedsProgrammaticMatch) {
                verses.map { verse ->
                    verse.copy(
                        verseText = BibleSearchVerseText.prepareForMatching(
                            verseText = verse.verseText,
                            isDistinguishingQuoteAndDashTypes = request.isDistinguishingQuoteAndDashTypes,
                            matchAccents = request.matchAccents,
                        ),
                    )
                }
            } else {
                verses
            }
            if (request.isCancelled() || matcher.isCancelled()) {
                isCancelled = true
                break
            }

            // Later modules always start from their first candidate.
            val moduleStartCandidateOffset = if (moduleIndex == resumeModuleIndex) {
                resumeCandidateOffset
            } else {
                0
            }

            val newMatchesThisModule = mutableListOf<BibleSearchFoundVerse>()

            // Here the SQL has already applied every filter, so a page is just a slice. Example:
            // maxHits 50, 30 hits so far, offset 10 and 100 candidates: candidates 10 to 29 are
            // taken, hits reach 50, and the resume point becomes this module at offset 30.
            if (!moduleNeedsProgrammaticMatch) {
                val remainingHits = request.maxHits - hits.size
                val page = candidates.drop(moduleStartCandidateOffset).take(remainingHits.coerceAtLeast(0))
                newMatchesThisModule += page
                hits += page
                emitProgress(BibleSearchProgressPhase.SEARCHING, 100)
                onModuleComplete(moduleIndex, moduleAbbreviation, newMatchesThisModule.toList())
                if (hits.size >= request.maxHits) {
                    pageResume = resumeAfter(
                        moduleIndex,
                        moduleStartCandidateOffset + page.size,
                        candidates.size,
                        abbreviations.size,
                    )
                    break
                }
                if (request.isCancelled() || matcher.isCancelled()) {
                    isCancelled = true
                    break
                }
            } else {
                // Called once per module before the per-candidate loop.
                matcher.preparePatterns()

                emitProgress(
                    phase = BibleSearchProgressPhase.SEARCHING,
                    phasePercentComplete = if (candidates.isEmpty()) 100 else 0,
                )
                var lastPercent = if (candidates.isEmpty()) 100 else 0
                var reachedMaxHits = false

                for (candidateIndex in candidates.indices) {
                    // Skipped candidates stay in the list, so cross-verse matching can still
                    // combine a resumed candidate with earlier verses.
                    if (candidateIndex < moduleStartCandidateOffset) continue

                    currentCoroutineContext().ensureActive()
                    if (request.isCancelled() || matcher.isCancelled()) {
                        isCancelled = true
                        break
                    }

                    // The percentage is computed from the absolute candidate index and emitted
                    // only when it changes. Example: index 49 of 200 candidates gives 25; a
                    // resumed run starts near its offset's percentage.
                    val percent = if (candidates.isEmpty()) 100 else (candidateIndex + 1) * 100 / candidates.size
                    if (percent != lastPercent) {
                        lastPercent = percent
                        emitProgress(BibleSearchProgressPhase.SEARCHING, percent)
                    }

                    val candidate = candidates[candidateIndex]
                    if (matchesRequest(matcher, request, candidates, candidateIndex, candidate)) {
                        val position = BibleReference(
                            bookNumber = candidate.bookNumber,
                            chapterNumber = candidate.chapter,
                            verseNumber = candidate.verse,
                        )
                        // With deduplication on, add returns false for a reference already seen,
                        // and that candidate is skipped.
                        if (seenPositions == null || seenPositions.add(position)) {
                            newMatchesThisModule += candidate
                            hits += candidate
                            if (hits.size >= request.maxHits) {
                                // The next page starts right after the candidate that filled the
                                // limit.
                                pageResume = resumeAfter(
                                    moduleIndex,
                                    candidateIndex + 1,
                                    candidates.size,
                                    abbreviations.size,
                                )
                                reachedMaxHits = true
                                break
                            }
                        }
                    }
                }

                // 100 is reported even when the loop stopped early because of cancellation or the
                // hit limit.
                emitProgress(BibleSearchProgressPhase.SEARCHING, 100)

                // Receives a copy of this module's new matches, so later additions do not change
                // what the callback got.
                onModuleComplete(moduleIndex, moduleAbbreviation, newMatchesThisModule.toList())
                if (reachedMaxHits) break
                if (isCancelled || request.isCancelled() || matcher.isCancelled()) {
                    isCancelled = true
                    break
                }
            }
        }

        // Sorts only when the run was neither paged nor cancelled and covered more than one
        // module. The order is book, chapter, verse, then module name ignoring case. Otherwise
        // hits stay in module and candidate order, which is the order resume offsets are counted
        // in.
        val sorted = if (pageResume != null || isCancelled || abbreviations.size <= 1) {
            hits
        } else {
            hits.sortedWith(
                compareBy<BibleSearchFoundVerse> { it.bookNumber }
                    .thenBy { it.chapter }
                    .thenBy { it.verse }
                    .thenBy(String.CASE_INSENSITIVE_ORDER) { it.moduleAbbreviation },
            )
        }
        // Resume is dropped for a cancelled run. A failure message can accompany results gathered
        // from other modules.
        return BibleSearchResult(
            verses = sorted,
            cancelled = isCancelled,
            matchCount = sorted.size,
            resume = pageResume.takeUnless { isCancelled },
            failureMessage = firstUnsupportedScopeMessage,
        )
    }

    // Next page continues in the same module if candidates remain, else at the start of the next module.
    private fun resumeAfter(
        moduleIndex: Int,
        nextCandidateOffset: Int,
        candidateCount: Int,
        moduleCount: Int,
    ): BibleSearchResume? = when {
        // Example with 100 candidates: offset 30 continues in the same module. Offset 100 moves to
        // the next module at 0 if one exists. An exhausted last module gives null, meaning there
        // is no next page.
        nextCandidateOffset < candidateCount -> {
            BibleSearchResume(
                moduleIndex = moduleIndex,
                candidateOffset = nextCandidateOffset,
            )
        }

        moduleIndex + 1 < moduleCount -> {
            BibleSearchResume(
                moduleIndex = moduleIndex + 1,
                candidateOffset = 0,
            )
        }

        else -> null
    }

    /**
     * The verse alone is tried first. If maxVersesBetween is positive, text windows are then grown
     * forward, and after that backward, from the candidate. Each window is checked against the
     * candidate's own highlighted words. Windows contain only verses the repository returned, and
     * the distance is measured from the candidate's verse number. Example: with a limit of 2 and
     * candidate verse 5, a following candidate 6 is joined, but 8 stops the scan.
     */
    private fun matchesRequest(
        matcher: BibleSearchMatcher,
        request: BibleSearchRequest,
        candidates: List<BibleSearchFoundVerse>,
        candidateIndex: Int,
        candidate: BibleSearchFoundVerse,
    ): Boolean {
        if (matchesVerse(matcher, request, candidate)) {
            return true
        }

        if (request.maxVersesBetween <= 0) {
            return false
        }

        var combinedTextFrom = candidate.verseText
        // Stops at the first following candidate in another book or chapter, or too far away; this
        // relies on candidates being in reference order.
        for (next in candidateIndex + 1..<candidates.size) {
            val nextVerse = candidates[next]
            if (
                nextVerse.bookNumber != candidate.bookNumber ||
                nextVerse.chapter != candidate.chapter ||
                nextVerse.verse - candidate.verse > request.maxVersesBetween
            ) {
                break
            }

            combinedTextFrom = combineVerseTexts(
                first = combinedTextFrom,
                second = nextVerse.verseText,
                isSpaceSeparated = candidate.isSpaceSeparated,
            )
            if (matchesVerseText(matcher, request, combinedTextFrom, candidate)) {
                return true
            }
        }

        var combinedTextTo = candidate.verseText
        // Same rule scanning backward, prepending each earlier verse to the text.
        for (previous in candidateIndex - 1 downTo 0) {
            val previousVerse = candidates[previous]
            if (
                previousVerse.bookNumber != candidate.bookNumber ||
                previousVerse.chapter != candidate.chapter ||
                candidate.verse - previousVerse.verse > request.maxVersesBetween
            ) {
                break
            }

            combinedTextTo = combineVerseTexts(
                first = previousVerse.verseText,
                second = combinedTextTo,
                isSpaceSeparated = candidate.isSpaceSeparated,
            )
            if (matchesVerseText(matcher, request, combinedTextTo, candidate)) {
                return true
            }
        }

        return false
    }

    private fun matchesVerse(
        matcher: BibleSearchMatcher,
        request: BibleSearchRequest,
        verse: BibleSearchFoundVerse,
    ): Boolean {
        return matchesVerseText(matcher, request, verse.verseText, verse)
    }

    /**
     * Sends the request's highlight, underline, words-of-Jesus and inserted-word options along
     * with the given text. For combined windows, that text is longer than the verse's own.
     */
    private fun matchesVerseText(
        matcher: BibleSearchMatcher,
        request: BibleSearchRequest,
        verseText: String,
        verse: BibleSearchFoundVerse,
    ): Boolean {
        return matcher.isVerseTextThatWeSearchFor(
            verseTextWithUsefulFenvoVanMarkupInStandardFormUnchangedCase = verseText,
            highlightedWords = verse.highlightedWords,
            isSpaceSeparated = verse.isSpaceSeparated,
            isSearchingForWordHighlights = request.inHighlighted,
            isSearchingAllWordUnderlineColors = request.searchingAllWordUnderlineColors,
            isSearchingAllWordUnderlineTypes = request.searchingAllWordUnderlineTypes,
            isSearchingUnderlineColorAndStyleTogether = request.searchingUnderlineColorAndStyleTogether,
            searchWordUnderlineColorIndexes = request.searchWordUnderlineColorIndexes,
            searchWordUnderlineTypeIndexes = request.searchWordUnderlineTypeIndexes,
            isSearchingAllWordHighlightColors = request.searchingAllWordHighlightColors,
            searchWordHighlightColorIndexes = request.searchWordHighlightColorIndexes,
            isSearchingInWordsOfJesus = request.inWordsOfJesus,
            isSearchingInInsertedWords = request.inInserted,
        )
    }

    /**
     * Joins with a space for space-separated scripts, and with plain concatenation otherwise.
     */
    private fun combineVerseTexts(
        first: String,
        second: String,
        isSpaceSeparated: Boolean,
    ): String =
        if (isSpaceSeparated) "$first $second" else first + second

    companion object {
        /**
         * The work id under which every run's keep-alive is registered.
         */
        const val KEEP_ALIVE_WORK_ID = "search_in_bible"
    }
}
