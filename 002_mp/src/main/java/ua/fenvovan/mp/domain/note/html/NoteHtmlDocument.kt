/*
 * Holds a note's plain text with its inline and paragraph style spans; `plain` builds one without
 * spans.
 */
package ua.fenvovan.mp.domain.note.html

data class NoteHtmlDocument(
    val plainText: String,
    val spans: List<NoteFormattedSpan> = emptyList(),
    val paragraphSpans: List<NoteParagraphSpan> = emptyList(),
) {
    companion object {
        fun plain(text: String) = NoteHtmlDocument(plainText = text)
    }
}
