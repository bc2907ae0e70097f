package ua.fenvovan.mp.domain.commentary

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification

/**
 * Holds one module's sorted articles for a book and a hyperlink index for a book. Both are tied to
 * the same bookNumber and versificationId fields. Asking for another book or versification
 * discards the stale data and calls the matching loader again. By default the hyperlink loader is
 * the article loader itself.
 */
class CommentaryModuleBookCache(
    private val moduleAbbreviation: String,
    private val loadArticles: suspend (bookNumber: Int, versificationId: String?) -> List<CommentaryArticle>,
    private val loadArticlesForHyperlinks: suspend (bookNumber: Int, versificationId: String?) -> List<CommentaryArticle> = loadArticles,
    private val rangeEndResolver: CommentaryArticleRangeEndResolver = StaticOpenEndedCommentaryRangeEndResolver,
) {
    /**
     * Zero is the value after construction and clear(). It holds whichever book was filled last,
     * so each ensure method must keep the other cache consistent when it changes this.
     */
    private var bookNumber: Int = 0
    private var articlesLoaded: Boolean = false
    private var hyperlinkIndexCreated: Boolean = false
    /**
     * Compared with plain equality, so null counts as an id, and switching between null and an id
     * counts as a change.
     */
    private var versificationId: String? = null
    private var articles: List<CommentaryArticle> = emptyList()
    private var hyperlinkIndex: CommentaryHyperlinkIndex? = null

    /**
     * Empties both caches, so the next selectApplicable or hyperlinkAt call goes back to its
     * loader.
     */
    fun clear() {
        articlesLoaded = false
        bookNumber = 0
        articles = emptyList()
        hyperlinkIndexCreated = false
        hyperlinkIndex = null
        versificationId = null
    }

    suspend fun selectApplicable(
        position: BibleReference,
        mode: CommentaryShowMode,
        versificationId: String?,
        shownFragmentRange: CommentaryArticleApplicabilityRange? = null,
        hyperlink: CommentaryHyperlinkData? = null,
        tappedFootnoteMarker: String? = null,
        isFootnoteModule: Boolean = false,
    ): List<CommentaryArticle> {
        // Loading and sorting must happen first because the selection receives this list as
        // sortedArticlesForBook.
        ensureArticlesLoaded(position.bookNumber, versificationId)
        return CommentaryArticleSelection.selectApplicable(
            sortedArticlesForBook = articles,
            mode = mode,
            position = position,
            shownFragmentRange = shownFragmentRange,
            rangeEndResolver = rangeEndResolver,
            hyperlink = hyperlink,
            tappedFootnoteMarker = tappedFootnoteMarker,
            isFootnoteModule = isFootnoteModule,
        )
    }

    suspend fun hyperlinkAt(
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
        versificationId: String?,
        preferPreceding: Boolean? = null,
    ): CommentaryHyperlinkData? {
        ensureHyperlinkIndexCreated(bookNumber, versificationId)
        // When ensureHyperlinkIndexCreated returns normally, hyperlinkIndex is set, because the
        // created flag is only raised after the index is assigned.
        return checkNotNull(hyperlinkIndex).at(chapterNumber, verseNumber, preferPreceding)
    }

    private suspend fun ensureArticlesLoaded(
        requestedBookNumber: Int,
        requestedVersificationId: String?,
    ) {
        // A versification change forces a reload even when the book is the same.
        if (versificationId != requestedVersificationId) {
            articlesLoaded = false
        }
        // Example: if book 40 is loaded under the same versification, a request for book 40
        // returns here, while a request for book 43 falls through and reloads.
        if (articlesLoaded && bookNumber == requestedBookNumber) return

        // The hyperlink index shares the book number and versification, so it is stale once they change.
        if (bookNumber != requestedBookNumber || versificationId != requestedVersificationId) {
            invalidateHyperlinkIndex()
        }
        bookNumber = requestedBookNumber
        // Sorting happens once per load, so later selections reuse the ordered list.
        articles = CommentaryArticleOrdering.sorted(
            loadArticles(requestedBookNumber, requestedVersificationId),
            rangeEndResolver,
        )
        articlesLoaded = true
        versificationId = requestedVersificationId
    }

    private suspend fun ensureHyperlinkIndexCreated(
        requestedBookNumber: Int,
        requestedVersificationId: String?,
    ) {
        // Drops the article list and the index outright, not just the flag, because
        // versificationId is about to be overwritten.
        if (versificationId != requestedVersificationId) {
            articlesLoaded = false
            articles = emptyList()
            invalidateHyperlinkIndex()
        }
        if (hyperlinkIndexCreated && bookNumber == requestedBookNumber) return

        // The articles are marked unloaded because bookNumber is about to change. Otherwise
        // ensureArticlesLoaded would see the new book with articlesLoaded still true and return
        // the old book's list. Articles for the same book are kept.
        if (articlesLoaded && bookNumber != requestedBookNumber) {
            articlesLoaded = false
            articles = emptyList()
        }
        bookNumber = requestedBookNumber
        // Uses the hyperlink loader, which in bookCache skips article text.
        hyperlinkIndex = CommentaryHyperlinkIndex.forBook(
            moduleAbbreviation = moduleAbbreviation,
            articlesForBook = loadArticlesForHyperlinks(requestedBookNumber, requestedVersificationId),
        )
        hyperlinkIndexCreated = true
        versificationId = requestedVersificationId
    }

    private fun invalidateHyperlinkIndex() {
        hyperlinkIndexCreated = false
        hyperlinkIndex = null
    }
}

fun CommentaryRepository.bookCache(
    abbreviation: String,
    currentVersification: CurrentVersification,
): CommentaryModuleBookCache {
    // The abbreviation is trimmed once, so the index's module abbreviation and every repository
    // lookup use the same key. Both lambdas ignore the versification id argument and convert by
    // currentVersification; the cache only compares that id to decide when to reload.
    val key = abbreviation.trim()
    // Loaders take a native book number and return its articles converted to the
    // current versification; the first reads article bodies, the second does not.
    return CommentaryModuleBookCache(
        moduleAbbreviation = key,
        loadArticles = { nativeBookNumber, _ ->
            loadArticlesInModuleNative(key, nativeBookNumber, currentVersification, includeText = true)
        },
        loadArticlesForHyperlinks = { nativeBookNumber, _ ->
            loadArticlesInModuleNative(key, nativeBookNumber, currentVersification, includeText = false)
        },
    )
}

private suspend fun CommentaryRepository.loadArticlesInModuleNative(
    abbreviation: String,
    nativeBookNumber: Int,
    currentVersification: CurrentVersification,
    includeText: Boolean,
): List<CommentaryArticle> {
    // An unknown module yields an empty list, which the cache stores as loaded. It is not asked
    // again until the book or versification changes or clear() is called.
    val info = readModuleInfo(abbreviation) ?: return emptyList()
    val natives = loadArticlesForBook(abbreviation, nativeBookNumber, includeText = includeText)
    return CommentaryArticleVersification.toCurrent(
        natives = natives,
        moduleInfo = info,
        currentVersification = currentVersification,
    )
}
