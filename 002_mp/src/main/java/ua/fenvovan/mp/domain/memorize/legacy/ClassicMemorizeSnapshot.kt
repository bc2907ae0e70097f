package ua.fenvovan.mp.domain.memorize.legacy

/** In-memory snapshot of legacy memorize bookmarks and completions. */
data class ClassicMemorizeSnapshot(
    val bookmarks: List<ClassicMemorizeBookmarkRow> = emptyList(),
    val completions: List<ClassicMemorizeCompletionRow> = emptyList(),
)
