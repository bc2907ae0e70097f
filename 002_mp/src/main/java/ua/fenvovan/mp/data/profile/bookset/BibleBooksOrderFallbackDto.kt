/*
 * Converts the two book-order fallback values to and from a serializable enum that is stored as
 * "standard" or "eastern".
 */
package ua.fenvovan.mp.data.profile.bookset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrderFallback

@Serializable
enum class BibleBooksOrderFallbackDto {
    /**
     * The serial names keep stored text separate from the constant names, so renaming a constant
     * leaves saved preferences readable.
     */
    @SerialName("standard")
    STANDARD,
    @SerialName("eastern")
    EASTERN;

    fun toDomain(): BibleBooksOrderFallback = when (this) {
        STANDARD -> BibleBooksOrderFallback.STANDARD
        EASTERN -> BibleBooksOrderFallback.EASTERN
    }

    companion object {
        /**
         * This when has no else branch, so adding a domain constant fails compilation until it is
         * mapped here.
         */
        fun from(domain: BibleBooksOrderFallback): BibleBooksOrderFallbackDto = when (domain) {
            BibleBooksOrderFallback.STANDARD -> STANDARD
            BibleBooksOrderFallback.EASTERN -> EASTERN
        }
    }
}
