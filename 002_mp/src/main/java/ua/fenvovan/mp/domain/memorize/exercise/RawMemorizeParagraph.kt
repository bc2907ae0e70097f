/*
 * Pairs a paragraph's raw string with a space-separation flag and optional label positions, both
 * null by default.
 */
package ua.fenvovan.mp.domain.memorize.exercise

data class RawMemorizeParagraph(val value: String, val meta: Meta) {
    data class Meta(
        val isSpaceSeparated: Boolean,
        val labelStartPos: Int? = null,
        val labelEndPos: Int? = null
    )
}
