package ua.fenvovan.mp.domain.sync.resolution

/**
 * Paragraph-level merging of plain-text bodies. Paragraphs are compared by their exact text.
 *
 * With a common ancestor ([base]) a paragraph kept on both sides stays, one deleted on either side is
 * dropped, and new paragraphs from both sides are added. Without a base, the preferred side is kept and
 * the other side's paragraphs it lacks are appended.
 */
object PlainTextParagraphMerger {

    /** Splits [text] into paragraphs on blank lines; trailing whitespace of each paragraph removed. */
    fun splitParagraphs(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        // A blank line may hold spaces or tabs: "a\n \n\nb  " gives ["a", "b"]. Only trailing
        // whitespace is trimmed, so leading indentation stays.
        return blankLineSplit.split(text.trimEnd())
            .map { it.trimEnd() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Always exactly one blank line between paragraphs, whatever spacing the input had.
     */
    fun joinParagraphs(paragraphs: List<String>): String = paragraphs.joinToString("\n\n")

    /**
     * Merges two plain-text bodies. [base] is the common-ancestor version, or null when the ancestor is
     * unknown – which falls back to the two-way merge.
     */
    fun merge(
        base: String?,
        local: String,
        remote: String,
        localModifiedAtMillis: Long,
        remoteModifiedAtMillis: Long,
    ): String {
        val merged = mergeParagraphs(
            base = base?.let { splitParagraphs(it) },
            local = splitParagraphs(local),
            remote = splitParagraphs(remote),
            preferLocal = localModifiedAtMillis >= remoteModifiedAtMillis,
        )
        return joinParagraphs(merged)
    }

    /**
     * The core merge, shared with [HtmlParagraphMerger]. A null [base] selects the two-way merge.
     */
    fun mergeParagraphs(
        base: List<String>?,
        local: List<String>,
        remote: List<String>,
        preferLocal: Boolean,
    ): List<String> = if (base == null) {
        mergeTwoWay(local, remote, preferLocal)
    } else {
        mergeThreeWay(base, local, remote, preferLocal)
    }

    // A blank line separating paragraphs may itself contain spaces or tabs.
    private val blankLineSplit = Regex("""\n[ \t]*\n+""")

    /** The preferred side as is, followed by the other side's paragraphs it does not contain. */
    private fun mergeTwoWay(
        local: List<String>,
        remote: List<String>,
        preferLocal: Boolean,
    ): List<String> {
        val preferred = if (preferLocal) local else remote
        val competitor = if (preferLocal) remote else local
        val preferredSet = preferred.toSet()
        val result = preferred.toMutableList()
        for (paragraph in competitor) {
            // Compared by exact text. Local [A, B] and remote [B, C], preferring local, give [A,
            // B, C].
            if (paragraph !in preferredSet) result.add(paragraph)
        }
        return result
    }

    /**
     * Base paragraphs kept on both sides, plus the paragraphs new on either side, ordered like the
     * preferred side first.
     */
    private fun mergeThreeWay(
        base: List<String>,
        local: List<String>,
        remote: List<String>,
        preferLocal: Boolean,
    ): List<String> {
        val inBase = base.toSet()
        val inLocal = local.toSet()
        val inRemote = remote.toSet()

        // Present in base and still on both sides: kept once.
        val result = LinkedHashSet<String>()
        // The set collapses repeated paragraphs to one. A base paragraph that was removed or
        // edited on either side is dropped.
        for (paragraph in base) {
            if (paragraph in inLocal && paragraph in inRemote) result.add(paragraph)
        }

        val (preferred, competitor) = if (preferLocal) local to remote else remote to local
        // New means absent from base, so an edited paragraph enters as its new text. Take base [A,
        // B, C], local [A, X, C] and remote [A, B], preferring local. A is kept, B and C drop and
        // X is added, giving [A, X].
        for (paragraph in preferred) if (paragraph !in inBase) result.add(paragraph)
        for (paragraph in competitor) if (paragraph !in inBase) result.add(paragraph)

        // The final order follows the two sides, not base.
        return if (preferLocal) orderLike(local, remote, result) else orderLike(remote, local, result)
    }

    /** Orders [content] like [preferred], then like [fallingBack]; anything left is appended. */
    private fun orderLike(preferred: List<String>, fallingBack: List<String>, content: Set<String>): List<String> {
        val remaining = content.toMutableSet()
        val ordered = ArrayList<String>(content.size)
        // remove succeeds only once, so each paragraph takes its first position in preferred.
        // Those found only on the other side follow in that side's order.
        for (paragraph in preferred) if (remaining.remove(paragraph)) ordered.add(paragraph)
        for (paragraph in fallingBack) if (remaining.remove(paragraph)) ordered.add(paragraph)
        ordered.addAll(remaining)
        return ordered
    }
}
