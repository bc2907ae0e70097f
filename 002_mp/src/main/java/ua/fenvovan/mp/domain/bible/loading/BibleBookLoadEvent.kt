/*
 * Events emitted while a book loads: its metadata, chapter contents, and the ForegroundReady and
 * Complete signals.
 */
package ua.fenvovan.mp.domain.bible.loading

sealed interface BibleBookLoadEvent {
    data class Metadata(
        val book: BibleBookMetadata
    ) : BibleBookLoadEvent

    data class Content(
        val chapterContents: List<BibleChapterContent>
    ) : BibleBookLoadEvent

    data object ForegroundReady : BibleBookLoadEvent

    data object Complete : BibleBookLoadEvent
}
