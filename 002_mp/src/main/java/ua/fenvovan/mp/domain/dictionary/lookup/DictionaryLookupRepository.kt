package ua.fenvovan.mp.domain.dictionary.lookup

/**
 * Only isAvailable, isUpToDate, ensureBuilt, searchTopics and queryWords must be implemented;
 * every other member has a default.
 */
interface DictionaryLookupRepository {
    suspend fun isAvailable(): Boolean
    suspend fun isUpToDate(): Boolean
    /**
     * Short-circuits, so isUpToDate() is not called when isAvailable() returns false.
     */
    suspend fun isReady(): Boolean =
        isAvailable() && isUpToDate()

    /**
     * Ensures the internal search index is available and built.
     */
    suspend fun ensureBuilt(
        isCancelled: () -> Boolean = { false },
        onProgress: (DictionaryLookupIndexingUpdate) -> Unit = {},
    ): DictionaryLookupIndexingOutcome

    suspend fun searchTopics(request: DictionaryLookupSearchRequest): List<DictionaryLookupTopicResult>

    /**
     * Default delegates to the shared [DictionaryLookupWordSearch] pipeline (adapters may override).
     */
    suspend fun searchVerseNarrowedCandidates(
        request: DictionaryLookupSearchRequest,
    ): List<DictionaryLookupTopicResult> =
        DictionaryLookupWordSearch(::queryWords).searchVerseNarrowedCandidates(request)

    /**
     * Implementations without a dedicated fast path return null (default).
     */
    suspend fun searchTopicsContaining(
        fragments: List<String>,
        dictionaryAbbreviations: List<String>,
        fromBeginning: Boolean,
        rowOffset: Int,
        maxHits: Int,
    ): DictionaryTopicLookupBatch? = null

    /** Leading letters of topics; the default returns an empty list. */
    suspend fun listTopicFirstLetters(dictionaryAbbreviations: List<String>): List<String> = emptyList()

    /**
     * The default searchVerseNarrowedCandidates passes this method to DictionaryLookupWordSearch,
     * so queryWords also drives that path unless an implementation overrides it.
     */
    suspend fun queryWords(
        word: String,
        useNormalizedForm1: Boolean,
        tapPlace: LookupBiblePlace?,
        withBiblePositionFilter: Boolean,
        withLanguageFilter: Boolean,
        dictionaryLanguages: List<String>,
        bibleLanguage: String?,
        bibleHyperlinkLanguages: List<String>,
    ): List<LookupQueryRow>
}
