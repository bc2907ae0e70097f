/*
 * Converts commentary articles, whether raw native rows or already-built CommentaryArticle values,
 * from a module's verse numbering to a target numbering. Each overload converts the two range
 * endpoints separately through convertEndpoint and rewrites Bible hyperlinks in the article HTML
 * through remapBibleHyperlinks. Hyperlink rewriting is skipped when sameNumbering finds that both
 * ids reduce to the same numbering key. The list overloads only map the single-item overloads.
 * They pass one shared target id to every element, so the default target is computed once per
 * list.
 */
package ua.fenvovan.mp.domain.commentary

import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.canonicalizeVersificationId
import ua.fenvovan.mp.domain.bible.versification.isPivotIdentityVersification
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.hyperlink.BibleHyperlinkHrefRemapper

/**
 * Remaps commentary article references (range endpoints + in-text Bible hyperlinks) from
 * the source module's versification to the target one (by default the user's currently
 * active versification).
 */
object CommentaryArticleVersification {

    /**
     * The default target id is computed from moduleInfo when the caller passes no target, and a
     * caller may pass null explicitly. The id is built from the native (unconverted) numbers, so
     * the same row gets the same id under any target versification.
     */
    fun toCurrent(
        native: CommentaryArticleNative,
        moduleInfo: CommentaryModuleInfo,
        currentVersification: CurrentVersification,
        targetVersificationId: String? = currentVersification.currentVersificationId(
            moduleInfo.versificationId,
        ),
    ): CommentaryArticle {
        val moduleVersificationId = moduleInfo.versificationId
        val (chapterFrom, verseFrom) = convertEndpoint(
            bookNumber = native.bookNumber,
            chapterNumber = native.chapterNumberFrom,
            verseNumber = native.verseNumberFrom,
            moduleVersificationId = moduleVersificationId,
            targetVersificationId = targetVersificationId,
            currentVersification = currentVersification,
        )
        val (chapterTo, verseTo) = convertEndpoint(
            bookNumber = native.bookNumber,
            chapterNumber = native.chapterNumberTo,
            verseNumber = native.verseNumberTo,
            moduleVersificationId = moduleVersificationId,
            targetVersificationId = targetVersificationId,
            currentVersification = currentVersification,
        )

        return CommentaryArticle(
            id = stableId(native),
            bookNumber = native.bookNumber,
            chapterNumberFrom = chapterFrom,
            verseNumberFrom = verseFrom,
            chapterNumberTo = chapterTo,
            verseNumberTo = verseTo,
            preceding = native.preceding,
            isFootnoteModule = moduleInfo.footnotes,
            footnoteMarker = native.footnoteMarker,
            text = remapBibleHyperlinks(
                html = native.text,
                moduleVersificationId = moduleVersificationId,
                targetVersificationId = targetVersificationId,
                currentVersification = currentVersification,
            ),
        )
    }

    /**
     * The default target id is evaluated once here and passed to every element, rather than being
     * recomputed for each article.
     */
    fun toCurrent(
        natives: List<CommentaryArticleNative>,
        moduleInfo: CommentaryModuleInfo,
        currentVersification: CurrentVersification,
        targetVersificationId: String? = currentVersification.currentVersificationId(
            moduleInfo.versificationId,
        ),
    ): List<CommentaryArticle> = natives.map { toCurrent(it, moduleInfo, currentVersification, targetVersificationId) }

    /**
     * Remaps an already-decoded [CommentaryArticle] from [moduleVersificationId] to
     * [targetVersificationId]: the range endpoints and the embedded Bible hyperlinks are
     * re-derived. Returns [article] itself when neither the endpoints nor the text changed.
     */
    fun toCurrent(
        article: CommentaryArticle,
        moduleVersificationId: String?,
        currentVersification: CurrentVersification,
        targetVersificationId: String?,
    ): CommentaryArticle {
        // The article's stored numbers are treated as being in moduleVersificationId, so calling
        // this twice with the same arguments converts twice.
        val (chapterFrom, verseFrom) = convertEndpoint(
            bookNumber = article.bookNumber,
            chapterNumber = article.chapterNumberFrom,
            verseNumber = article.verseNumberFrom,
            moduleVersificationId = moduleVersificationId,
            targetVersificationId = targetVersificationId,
            currentVersification = currentVersification,
        )
        val (chapterTo, verseTo) = convertEndpoint(
            bookNumber = article.bookNumber,
            chapterNumber = article.chapterNumberTo,
            verseNumber = article.verseNumberTo,
            moduleVersificationId = moduleVersificationId,
            targetVersificationId = targetVersificationId,
            currentVersification = currentVersification,
        )
        val remappedText = remapBibleHyperlinks(
            html = article.text,
            moduleVersificationId = moduleVersificationId,
            targetVersificationId = targetVersificationId,
            currentVersification = currentVersification,
        )
        // The text check compares references, not content. It passes when remapBibleHyperlinks
        // returned its own input, as on its same-numbering early return. Any other string
        // instance, even with equal content, leads to a copy.
        if (
            chapterFrom == article.chapterNumberFrom &&
            verseFrom == article.verseNumberFrom &&
            chapterTo == article.chapterNumberTo &&
            verseTo == article.verseNumberTo &&
            remappedText === article.text
        ) return article
        return article.copy(
            chapterNumberFrom = chapterFrom,
            verseNumberFrom = verseFrom,
            chapterNumberTo = chapterTo,
            verseNumberTo = verseTo,
            text = remappedText,
        )
    }

    /**
     * Each element follows the single-article rule, so unchanged articles come back as the same
     * instances.
     */
    fun toCurrent(
        articles: List<CommentaryArticle>,
        moduleVersificationId: String?,
        currentVersification: CurrentVersification,
        targetVersificationId: String?,
    ): List<CommentaryArticle> = articles.map { toCurrent(it, moduleVersificationId, currentVersification, targetVersificationId) }

    fun remapBibleHyperlinks(
        html: String,
        moduleVersificationId: String?,
        targetVersificationId: String?,
        currentVersification: CurrentVersification,
    ): String {
        // This early return hands back the very same html instance, which the reference check in
        // the CommentaryArticle overload relies on.
        if (sameNumbering(moduleVersificationId, targetVersificationId)) return html
        // The lambda is invoked for each Bible reference the remapper finds in the HTML. It gets
        // the book, chapter and verse from the link and returns the chapter and verse produced by
        // toModuleNative with the module and target ids.
        return BibleHyperlinkHrefRemapper { bookNumber, chapterNumber, verseNumber ->
            val remapped = currentVersification.toModuleNative(
                bookNumber,
                chapterNumber,
                verseNumber,
                moduleVersificationId,
                targetVersificationId,
            )
            BibleHyperlinkHrefRemapper.ChapterVerse(remapped.chapterNumber, remapped.verseNumber)
        }.remap(html)
    }

    private fun sameNumbering(a: String?, b: String?): Boolean =
        numberingKey(a) == numberingKey(b)

    /**
     * Ids that canonicalize to null and pivot-identity ids both become null. So a null module id
     * paired with a pivot-identity target counts as the same numbering, and hyperlinks are left
     * untouched.
     */
    private fun numberingKey(id: String?): String? {
        val canonical = canonicalizeVersificationId(id)
        if (canonical == null || isPivotIdentityVersification(canonical)) {
            return null
        }
        return canonical
    }

    /**
     * This is applied to the range start and the range end independently, so the converted end is
     * not checked against the converted start.
     */
    private fun convertEndpoint(
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
        moduleVersificationId: String?,
        targetVersificationId: String?,
        currentVersification: CurrentVersification,
    ): Pair<Int, Int> {
        // Chapter 0 is left as is
        if (chapterNumber == 0) {
            return chapterNumber to verseNumber
        }
        val converted = currentVersification.remapNative(
            BibleReferenceNative(bookNumber, chapterNumber, verseNumber),
            moduleVersificationId,
            targetVersificationId,
        )
        // A verse of 0 stays 0 whatever remapNative returns, so a chapter-level endpoint such as
        // (5, 0) becomes (converted chapter, 0) rather than taking on a verse.
        return converted.chapterNumber to (if (verseNumber == 0) 0 else converted.verseNumber)
    }

    /**
     * The id is made of book, range, a 'p'/'c' flag for preceding and an optional marker. For
     * example, book 40, 5:3 to 5:12, not preceding, marker "a" gives "40:5:3-5:12:c:a".
     */
    private fun stableId(native: CommentaryArticleNative): String = buildString {
        append(native.bookNumber)
        append(':')
        append(native.chapterNumberFrom)
        append(':')
        append(native.verseNumberFrom)
        append('-')
        append(native.chapterNumberTo)
        append(':')
        append(native.verseNumberTo)
        append(':')
        append(if (native.preceding) 'p' else 'c')
        // A null marker and an empty marker both add nothing, so they produce the same id.
        if (!native.footnoteMarker.isNullOrEmpty()) {
            append(':')
            append(native.footnoteMarker)
        }
    }
}
