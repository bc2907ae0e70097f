package ua.fenvovan.mp.data.bible.module

// Chapter load callback that does nothing.
private suspend fun loadBibleBookChapterLoad(
    currentChapterNumber: Int,
) {
}
