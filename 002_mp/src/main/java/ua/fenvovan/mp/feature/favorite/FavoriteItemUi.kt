/*
 * Display data for one favorite row, deriving a preview through commentaryForVersePreviewText and
 * whether the row can expand.
 */
package ua.fenvovan.mp.feature.favorite

import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.feature.commentary.commentaryForVersePreviewText

data class FavoriteItemUi(
    val id: String,
    val moduleAbbreviation: String,
    val positionLabel: String,
    val timestampLabel: String,
    val previewText: String,
    val dictionaryTopic: String? = null,
    val commentaryKey: FavoriteCommentaryKey? = null,
) {
    val shortenedPreview: String
        get() = commentaryForVersePreviewText(previewText)

    /**
     * Blank text never expands; otherwise the row expands only when the derived preview differs
     * from the full text.
     */
    val isExpandable: Boolean
        get() = previewText.isNotBlank() && shortenedPreview != previewText
}
