package ua.fenvovan.mp.data.bible.module

import kotlin.coroutines.cancellation.CancellationException
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleChapter
import ua.fenvovan.mp.domain.commentary.BibleChapterCommentaryHyperlinksLoader
import ua.fenvovan.mp.domain.commentary.CommentariesInBibleTextChapter
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.subheading.BibleChapterExternalSubheadingsLoader
import ua.fenvovan.mp.domain.subheading.BibleExternalSubheading

/**
 * The logger is optional; without it, load failures are swallowed silently.
 */
class BibleModuleTextRepositoryImpl(
    private val commentariesDataSource: CommentariesDataSource,
    private val bookSourceFactory: BibleBookSourceFactory,
    private val objectBoxStore: ObjectBoxStore,
    private val articleTextTransformer: ArticleTextTransformer,
    private val logger: Logger?
) : BibleModuleTextRepository {

    // Loads external subheadings for the chapter's verses; a failed load is logged and yields no subheadings.
    private suspend fun loadExternalSubheadingsForChapter(
        chapter: BibleModuleChapter,
        shownFeatures: BibleShownFeatures,
        externalSubheadingsLoader: BibleChapterExternalSubheadingsLoader?
    ): Map<Int, List<BibleExternalSubheading>> {
        // With subheadings hidden or no loader given, nothing is loaded or logged.
        if (!shownFeatures.showSubheadings || externalSubheadingsLoader == null) {
            return emptyMap()
        }

        // Verse numbers keep the chapter's verse order; an empty chapter passes an empty list.
        val verseNumbers = chapter.verses.map { it.verseNumber }

        // Any exception from the loader other than cancellation is caught here and never reaches
        // the caller; a null error message is logged as empty text.
        return runCatching {
            externalSubheadingsLoader.load(
                chapter.chapterNumber,
                verseNumbers
            )
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            logger?.log("External subheadings load failed for chapter ${chapter.chapterNumber}: ${error.message.orEmpty()}")
            emptyMap()
        }
    }

    // Loads in-text commentary hyperlinks for the chapter's verses; a failed load is logged and yields EMPTY.
    private suspend fun loadCommentaryHyperlinksForChapter(
        chapter: BibleModuleChapter,
        shownFeatures: BibleShownFeatures,
        commentaryHyperlinksLoader: BibleChapterCommentaryHyperlinksLoader?
    ): CommentariesInBibleTextChapter {
        // Hidden hyperlinks or a missing loader return EMPTY without calling any loader.
        if (!shownFeatures.showCommentaryHyperlinks || commentaryHyperlinksLoader == null) {
            return CommentariesInBibleTextChapter.EMPTY
        }

        val verseNumbers = chapter.verses.map { it.verseNumber }

        // Handled like the subheadings load: any exception other than cancellation is logged and
        // replaced by EMPTY rather than thrown.
        return runCatching {
            commentaryHyperlinksLoader.load(
                chapter.chapterNumber,
                verseNumbers
            )
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            logger?.log("In-text commentary hyperlinks load failed for chapter ${chapter.chapterNumber}: ${error.message.orEmpty()}")
            CommentariesInBibleTextChapter.EMPTY
        }
    }

    companion object
}
