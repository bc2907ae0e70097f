package ua.fenvovan.mp.domain.bible.versification

/**
 * Display chapter and verse come from the section's pivot start.
 */
data class VersificationVerseSplitPart(
    val segment: Int,
    val displayChapter: Int,
    val displayVerse: Int,
    /** Break marker before this segment; may be null for the first part. */
    val breakBefore: VersificationSegmentBreak?,
)
