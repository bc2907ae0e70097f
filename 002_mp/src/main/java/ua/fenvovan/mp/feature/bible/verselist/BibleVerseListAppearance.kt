package ua.fenvovan.mp.feature.bible.verselist

import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle

data class BibleVerseListAppearance(
    val verseTextStyle: StyleTextStyle,
    val contentScalePercentage: Int = 100,
    val explanationTextStyle: StyleTextStyle? = null,
) {
    val scaledTextSizeDp: Float
        get() = verseTextStyle.textSizeDp * WorkspaceContentScale.multiplier(contentScalePercentage)

    /**
     * Note size relative to verse size; the default applies when no note style is set.
     */
    val explanationSizeRatio: Float
        get() = explanationTextStyle?.let { note ->
            val noteSize = note.textSizeDp
            val baseSize = verseTextStyle.textSizeDp
            // Non-positive sizes would give a zero, negative or infinite ratio, so the default is
            // used instead; e.g. note 10 and verse 20 give 0.5.
            if (noteSize > 0f && baseSize > 0f) noteSize / baseSize else DEFAULT_EXPLANATION_SIZE_RATIO
        } ?: DEFAULT_EXPLANATION_SIZE_RATIO

    companion object {
        const val DEFAULT_EXPLANATION_SIZE_RATIO = 0.83f

        fun of(
            bible: BibleAppearance,
            contentScalePercentage: Int = 100,
        ) = BibleVerseListAppearance(
            verseTextStyle = bible.verseTextStyle,
            contentScalePercentage = contentScalePercentage,
            explanationTextStyle = bible.noteTextStyle,
        )
    }
}
