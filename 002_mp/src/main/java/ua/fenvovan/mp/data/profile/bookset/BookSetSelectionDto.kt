/*
 * Converts a serialized book-set choice to and from the domain BookSetSelection. Reading prefers a
 * non-blank custom set id over any preset, and falls back to ENTIRE_BIBLE when the preset is
 * missing or unresolved. Writing normalizes the domain value first, then emits either only the
 * custom id or a preset key.
 */
package ua.fenvovan.mp.data.profile.bookset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.bookset.BookSetPreset
import ua.fenvovan.mp.domain.bookset.BookSetSelection

@Serializable
data class BookSetSelectionDto(
    @SerialName("preset")
    val preset: String? = null,
    @SerialName("custom_set_id")
    val customSetId: String? = null,
    @SerialName("individual_book_numbers")
    val individualBookNumbers: List<Int> = emptyList()
) {
    fun toDomain(): BookSetSelection {
        // Trimming makes a whitespace-only id count as absent, so " " falls through to the preset
        // path.
        val normalizedCustomId = customSetId?.trim()?.takeIf { it.isNotEmpty() }
        if (normalizedCustomId != null) {
            return BookSetSelection.custom(normalizedCustomId)
        }

        val resolvedPreset = preset?.let(BookSetPreset::fromStorageKey) ?: BookSetPreset.ENTIRE_BIBLE
        return if (resolvedPreset == BookSetPreset.INDIVIDUAL) {
            // Book numbers are used only for INDIVIDUAL; other presets ignore them.
            BookSetSelection.individual(individualBookNumbers)
        } else {
            BookSetSelection.preset(resolvedPreset)
        }
    }

    companion object {
        fun from(domain: BookSetSelection): BookSetSelectionDto {
            val normalized = domain.normalized()
            return when {
                // A custom id wins, so the preset and book numbers are left at their defaults.
                !normalized.customSetId.isNullOrBlank() -> BookSetSelectionDto(customSetId = normalized.customSetId)
                else -> BookSetSelectionDto(
                    preset = (normalized.preset ?: BookSetPreset.ENTIRE_BIBLE).storageKey,
                    individualBookNumbers = if (normalized.preset == BookSetPreset.INDIVIDUAL) normalized.individualBookNumbers else emptyList()
                )
            }
        }
    }
}
