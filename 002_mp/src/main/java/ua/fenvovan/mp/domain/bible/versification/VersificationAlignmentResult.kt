/*
 * Pairs an optional aligned reference with its match quality and its direction source.
 */
package ua.fenvovan.mp.domain.bible.versification

data class VersificationAlignmentResult<out T>(
    val reference: T?,
    val matchQuality: VersificationAlignmentMatchQuality,
    val directionSource: VersificationAlignmentDirectionSource
) {
    /**
     * Requires both a non-null reference and a quality other than UNMAPPED.
     */
    val isMapped: Boolean
        get() = reference != null && matchQuality != VersificationAlignmentMatchQuality.UNMAPPED
}
