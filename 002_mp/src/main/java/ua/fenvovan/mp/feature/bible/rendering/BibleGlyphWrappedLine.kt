package ua.fenvovan.mp.feature.bible.rendering

/** One wrapped display line in Android pixel coordinates. */
public data class BibleGlyphWrappedLine(
    val text: String,
    val start: Int,
    val endExclusive: Int,
    val widthPx: Float,
)
