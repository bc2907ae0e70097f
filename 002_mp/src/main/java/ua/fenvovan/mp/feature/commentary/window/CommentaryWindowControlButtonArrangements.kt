/*
 * Adapts the commentary button arrangement to the shared window-control arrangement type. This
 * lets shared normalization and ordering run with the commentary default ids. normalized converts
 * in, delegates and converts the result back, while orderedSelectedItemIds converts in and returns
 * the shared result directly. Both converters copy itemIds and selectedItemIds field for field.
 */
package ua.fenvovan.mp.feature.commentary.window

import ua.fenvovan.mp.common.ui.control.WindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonIds

object CommentaryWindowControlButtonArrangements {
    /**
     * The commentary defaults go to the shared normalizer, and its result is wrapped back so
     * callers get the commentary type again.
     */
    fun normalized(arrangement: CommentaryWindowControlButtonArrangement): CommentaryWindowControlButtonArrangement =
        arrangement.toWindowControlButtonArrangement()
            .normalizedForWindowControlButtons(
                defaultItemIds = CommentaryWindowControlButtonIds.DEFAULT_ITEM_IDS,
                defaultSelectedItemIds = CommentaryWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS,
            )
            .toCommentaryWindowControlButtonArrangement()

    /**
     * Receives the same defaults as normalized, so ordering and normalization agree on what the
     * default items are.
     */
    fun orderedSelectedItemIds(arrangement: CommentaryWindowControlButtonArrangement): List<String> =
        arrangement.toWindowControlButtonArrangement()
            .orderedSelectedItemIds(
                defaultItemIds = CommentaryWindowControlButtonIds.DEFAULT_ITEM_IDS,
                defaultSelectedItemIds = CommentaryWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS,
            )

    // Module-wide converters; the private extensions below delegate to them.
    internal fun toWindowControlButtonArrangement(arrangement: CommentaryWindowControlButtonArrangement): WindowControlButtonArrangement =
        WindowControlButtonArrangement(
            itemIds = arrangement.itemIds,
            selectedItemIds = arrangement.selectedItemIds,
        )

    /**
     * Inverse of toWindowControlButtonArrangement; a round trip keeps both id lists as they were.
     */
    internal fun toCommentaryWindowControlButtonArrangement(arrangement: WindowControlButtonArrangement): CommentaryWindowControlButtonArrangement =
        CommentaryWindowControlButtonArrangement(
            itemIds = arrangement.itemIds,
            selectedItemIds = arrangement.selectedItemIds,
        )

    /**
     * The explicit argument resolves to the one-parameter internal overload, not back to this
     * receiver extension, so the call does not recurse.
     */
    private fun CommentaryWindowControlButtonArrangement.toWindowControlButtonArrangement(): WindowControlButtonArrangement =
        toWindowControlButtonArrangement(this)

    /**
     * Same pattern as above, resolving to the internal overload that builds the commentary type.
     */
    private fun WindowControlButtonArrangement.toCommentaryWindowControlButtonArrangement(): CommentaryWindowControlButtonArrangement =
        toCommentaryWindowControlButtonArrangement(this)
}
