package ua.fenvovan.mp.feature.bible.rendering

/**
 * Data-class inputs for the scroll driver; equality is by these fields.
 */
internal data class BibleScrollDriverInputs(
    val layoutReady: Boolean,
    val workspaceActive: Boolean,
    val contentBlockChapterCount: Int,
    val currentChapterNumber: Int,
    val chapterNumbers: List<Int>,
    val cachedChapterNumbers: Set<Int>,
    val insertedChapters: Set<Int>,
    val memoryPressure: Boolean,
    val atTopEdge: Boolean,
    val atBottomEdge: Boolean,
    val scrolling: Boolean,
    val deferEdgeOnDemandInsert: Boolean,
    val insertDriverRetryNonce: Int,
)
