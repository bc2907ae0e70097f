package ua.fenvovan.mp.domain.sync.resolution

/**
 * Block-level merging of HTML bodies.
 *
 * The HTML is split on well-known block-level tags; the blocks are then merged exactly like plain-text
 * paragraphs ([PlainTextParagraphMerger.mergeParagraphs]). No HTML parsing is required.
 */
object HtmlParagraphMerger {

    /**
     * Splits [html] into its top-level blocks. Splits *before* each block-level opening tag, so every
     * split point starts a block (the first block is whatever precedes the first tag, e.g. a preamble).
     * Nested tags are not disambiguated — the merge is whole-block, so a nested container is just part
     * of its block and is reproduced verbatim. An empty/blank input yields no blocks.
     */
    fun splitBlocks(html: String): List<String> {
        if (html.isBlank()) return emptyList()
        // Splits before opening tags such as <p, <div and <h1 to <h6. The \b stops <pre matching p
        // and <track matching tr, and closing tags never match. "<p>a</p>\n<p>b</p>" gives
        // ["<p>a</p>", "<p>b</p>"].
        return blockSplit.split(html.trim())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Blocks are rejoined with a single newline, so the original whitespace between blocks is not
     * kept.
     */
    fun joinBlocks(blocks: List<String>): String = blocks.joinToString("\n")

    /**
     * Merges HTML bodies. [base] is the common-ancestor version, or null to fall back to a two-way
     * merge. The more recently modified side's blocks come first; on a tie local is preferred.
     */
    fun merge(
        base: String?,
        local: String,
        remote: String,
        localModifiedAtMillis: Long,
        remoteModifiedAtMillis: Long,
    ): String {
        // A tie in modification time counts as local being the newer side.
        val merged = PlainTextParagraphMerger.mergeParagraphs(
            base = base?.let { splitBlocks(it) },
            local = splitBlocks(local),
            remote = splitBlocks(remote),
            preferLocal = localModifiedAtMillis >= remoteModifiedAtMillis,
        )
        return joinBlocks(merged)
    }

    /**
     * Splits just before an opening tag of a common block-level element (case-insensitive). A zero-width
     * lookahead keeps the tag with the block that follows it.
     */
    private val blockSplit = Regex(
        "(?=(?i)<(?:p|div|h[1-6]|li|blockquote|pre|section|article|header|footer|tr)\\b)",
    )
}
