package ua.fenvovan.mp.domain.commentary

import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.text.htmlToReadablePlainText
import ua.fenvovan.mp.domain.bible.sharing.decomposeToNfd

/**
 * Search primitives for commentary articles, whose text is stored as raw HTML. Matching and
 * snippet selection run over the article's plain text (see [articlePlainText]).
 */
object CommentaryHtmlSearchMatcher {
    const val MAX_SNIPPET_SENTENCES: Int = 3
    const val FIRST_PAGE_SIZE: Int = 50

    /** Splits the query into its search fragments via [SearchQuery]. */
    fun fragments(query: String): List<String> = SearchQuery.parse(query).fragments

    fun articlePlainText(html: String): String = html.htmlToReadablePlainText(true)

    /**
     * Whether ALL [fragments] appear in [plainText] case-insensitively; with
     * [ignoreAccents], both sides are folded first (lowercased + NFD-decomposed, combining
     * marks and U+00B4/U+1FBF removed — see [folded]), and a fragment that folds to empty
     * never matches. An empty fragment list is explicitly not a match.
     */
    fun matches(plainText: String, fragments: List<String>, ignoreAccents: Boolean): Boolean {
        if (fragments.isEmpty()) return false
        return if (ignoreAccents) {
            val haystack = folded(plainText)
            fragments.all { fragment ->
                val needle = folded(fragment)
                // A fragment that folds to empty is rejected explicitly, because contains("")
                // would otherwise match any text.
                needle.isNotEmpty() && haystack.contains(needle)
            }
        } else {
            fragments.all { fragment -> plainText.contains(fragment, ignoreCase = true) }
        }
    }

    /**
     * Up to [maxSentences] (default [MAX_SNIPPET_SENTENCES]) sentences of [plainText]
     * that match all [fragments], joined by spaces with a `"... "` marker before any
     * sentence that follows skipped ones, and a trailing `" ..."` when text after the last
     * shown sentence was left out.
     */
    fun snippet(
        plainText: String,
        fragments: List<String>,
        ignoreAccents: Boolean,
        maxSentences: Int = MAX_SNIPPET_SENTENCES,
    ): String {
        if (plainText.isEmpty() || fragments.isEmpty()) return ""
        // The lookbehind keeps each delimiter with the sentence before it, so "A. B! C" gives "A.
        // ", "B!" and " C". A period with no whitespace after it, as in "3.16", does not split.
        val sentences = plainText.split(SENTENCE_SPLIT_REGEX).filter { it.isNotEmpty() }
        val selected = StringBuilder()
        var shown = 0
        var sentenceSkipped = false
        for ((index, sentence) in sentences.withIndex()) {
            // Each sentence must contain every fragment on its own. Fragments spread over several
            // sentences select none of them.
            if (!matches(sentence, fragments, ignoreAccents)) {
                sentenceSkipped = true
                continue
            }
            if (selected.isNotEmpty()) selected.append(' ')
            if (sentenceSkipped) selected.append("... ")
            selected.append(sentence.trim())
            // The limit is checked only after a sentence is appended, so a maxSentences of 0 or
            // less still shows the first matching sentence.
            if (++shown >= maxSentences) {
                // Any sentence left after the last shown one counts as skipped
                sentenceSkipped = index < sentences.lastIndex
                break
            }
            sentenceSkipped = false
        }
        // A trailing marker is added only when at least one sentence was shown.
        if (sentenceSkipped && selected.isNotEmpty()) selected.append(" ...")
        return selected.toString()
    }

    /**
     * Backslash escapes %, _ and itself, so the LIKE clause that uses this needle must declare
     * backslash as its escape character. Example: "50%_A" becomes "%50\%\_a%".
     */
    fun likeNeedle(fragment: String): String = "%${escapeLikeLiteral(fragment.lowercase())}%"

    private fun folded(text: String): String = text.lowercase().decomposeToNfd().replace(DIACRITIC_RE, "").replace(APOSTROPHE_RE, "")

    private fun escapeLikeLiteral(fragment: String): String = buildString(fragment.length) {
        for (char in fragment) {
            if (char == '\\' || char == '%' || char == '_') append('\\') // LIKE escape introducer
            append(char)
        }
    }

    private val DIACRITIC_RE = Regex("\\p{M}")
    private val APOSTROPHE_RE = Regex("[\u00b4\u1fbf]") // acute accent and Greek psili

    // Split after a period followed by whitespace, or after "!" / "?".
    private val SENTENCE_SPLIT_REGEX = Regex("(?<=\\.\\s)|(?<=[!?])")
}
