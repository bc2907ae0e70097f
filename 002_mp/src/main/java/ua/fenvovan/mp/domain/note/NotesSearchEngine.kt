/*
 * Pages through a repository's notes in one folder scope and returns the notes whose plain text
 * matches a parsed query, each with sentence excerpts. search sorts the note paths, skips past a
 * resume path, and calls searchNote for each path until maxHits hits are found. The last scanned
 * path then becomes the cursor for the next call. plainTextOffsetOfOccurrence splits text and
 * counts matching sentences the same way searchNote does, so an excerpt's occurrence number maps
 * back to a character offset.
 */
package ua.fenvovan.mp.domain.note

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.domain.note.html.NoteHtmlParser

/**
 * Full-text search over notes in a folder scope (current folder or folder + subfolders).
 */
class NotesSearchEngine(private val noteRepository: NoteRepository) {
    suspend fun search(
        query: String,
        folderRelativePath: String = "",
        includeNested: Boolean = true,
        maxHits: Int = Int.MAX_VALUE,
        resumeAfterPath: String? = null,
    ): NotesSearchPage {
        val parsed = SearchQuery.parse(query)
        // A blank query or a non-positive page size gives an empty page with no resume cursor.
        if (parsed.blank || maxHits <= 0) return NotesSearchPage(emptyList())
        val scopePath = NotePaths.normalizeRelative(folderRelativePath)

        // Sorting by the lowercased path with Locale.ROOT keeps the order stable across calls, and
        // the resume cursor depends on that.
        val paths = noteRepository.listNotePaths(scopePath, includeNested)
            .sortedBy { it.normalizedRelativePath.lowercase(java.util.Locale.ROOT) }

        val startIdx = when {
            resumeAfterPath.isNullOrEmpty() -> 0
            else -> {
                val i = paths.indexOfFirst {
                    it.normalizedRelativePath == NotePaths.normalizeRelative(resumeAfterPath)
                }
                // An unknown resume path restarts the scan at the first note rather than failing;
                // otherwise scanning begins just after it.
                if (i < 0) 0 else i + 1
            }
        }

        val hits = mutableListOf<NoteSearchHit>()
        var lastScanned: String? = null

        for (index in startIdx until paths.size) {
            // Throws if the coroutine was cancelled, so a long scan stops between notes.
            coroutineContext.ensureActive()
            val path = paths[index]
            lastScanned = path.normalizedRelativePath
            val hit = searchNote(path, parsed)
            if (hit != null) {
                hits.add(hit)
                if (hits.size >= maxHits) {
                    // The cursor is set only when notes remain after this one; with 10 paths and
                    // the limit reached at index 9, resumeAfterPath is null.
                    val hasMore = index + 1 < paths.size
                    return NotesSearchPage(
                        hits = hits,
                        resumeAfterPath = if (hasMore) lastScanned else null,
                    )
                }
            }
        }
        return NotesSearchPage(hits = hits, resumeAfterPath = null)
    }

    suspend fun countNotesInScope(folderRelativePath: String, includeNested: Boolean): Int {
        val scopePath = NotePaths.normalizeRelative(folderRelativePath)
        return noteRepository.listNotePaths(scopePath, includeNested).size
    }

    private suspend fun searchNote(path: NotePath, parsed: SearchQuery): NoteSearchHit? {
        // Notes the repository cannot read are treated as non-hits.
        val content = noteRepository.readNote(path) ?: return null
        val searchable = plainTextForSearch(content.content, content.isHtml)
        if (!parsed.matchesField(searchable)) return null

        val fragments = parsed.fragments
        val excerpts = mutableListOf<NoteSearchExcerpt>()
        var occurrence = 1

        // Splits on every '.' and newline: for "Cat. Dog" with the fragment "dog", this yields one
        // excerpt "Dog" with occurrence 1.
        val sentences = searchable.split(SENTENCE_SPLIT_REGEX)
        for (sentence in sentences) {
            if (sentenceContainsAnyFragment(sentence, fragments)) {
                excerpts.add(
                    NoteSearchExcerpt(
                        sentence = sentence.trim(),
                        occurrence = occurrence,
                    )
                )
                occurrence += 1
            }
        }

        // When the query matches the text but no single sentence holds a fragment, the whole text,
        // with newlines flattened, becomes one excerpt.
        if (excerpts.isEmpty()) {
            val preview = searchable.trim().replace('\n', ' ')
            excerpts.add(NoteSearchExcerpt(sentence = preview, occurrence = 1))
        }

        return NoteSearchHit(
            path = path,
            displayPath = path.normalizedRelativePath,
            excerpts = excerpts,
        )
    }

    companion object {
        const val FIRST_PAGE_SIZE = 50
        private val SENTENCE_SPLIT_REGEX = Regex("[.\\n]")

        fun plainTextForSearch(content: String, isHtml: Boolean): String =
            if (isHtml) NoteHtmlParser.plainTextFromHtmlForSearch(content) else content

        /** Plain-text string offset for the Nth occurrence of a query in a sentence-based excerpt list. */
        fun plainTextOffsetOfOccurrence(plainText: String, query: String, occurrence: Int): Int? {
            val fragments = SearchQuery.parse(query).fragments
            // occurrence is one-based, matching the numbering that searchNote assigns.
            if (fragments.isEmpty() || occurrence < 1) return null
            var n = 0
            var offset = 0
            for (sentence in plainText.split(SENTENCE_SPLIT_REGEX)) {
                if (sentenceContainsAnyFragment(sentence, fragments)) {
                    n += 1
                    if (n == occurrence) return offset + (firstFragmentIndex(sentence, fragments) ?: return null)
                }
                // The extra 1 counts the separator character that split removed, which keeps
                // offset aligned with plainText.
                offset += sentence.length + 1
            }
            // Mirrors searchNote's whole-text fallback excerpt, which is always occurrence 1.
            if (occurrence == 1) return firstFragmentIndex(plainText, fragments)
            return null
        }

        private fun sentenceContainsAnyFragment(sentence: String, fragments: List<String>): Boolean =
            fragments.any { sentence.contains(it, ignoreCase = true) }

        /**
         * Returns the smallest case-insensitive index among all fragments, or null if none occurs.
         */
        private fun firstFragmentIndex(text: String, fragments: List<String>): Int? =
            fragments.mapNotNull { fragment ->
                val i = text.indexOf(fragment, ignoreCase = true)
                if (i >= 0) i else null
            }.minOrNull()

    }
}
