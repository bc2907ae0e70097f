package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bookset.BookSetSelectionDto
import ua.fenvovan.mp.domain.profile.bible.SingleChapterMode
import ua.fenvovan.mp.domain.profile.bible.SingleChapterModeSettings

@Serializable
data class SingleChapterModeSettingsDto(
    @SerialName("enabled")
    val enabled: Boolean? = null,
    @SerialName("mode")
    val mode: String = SingleChapterMode.ENTIRE_BOOK_ALWAYS.storageKey,
    @SerialName("book_set")
    val bookSet: BookSetSelectionDto? = null,
) {
    fun toDomain(): SingleChapterModeSettings {
        val parsedMode = SingleChapterMode.fromStorageKey(mode)
        // A missing enabled flag becomes false for ENTIRE_BOOK_ALWAYS and true for any other mode;
        // a missing book set falls back to DEFAULT_SELECTED_BOOKS.
        return SingleChapterModeSettings(
            enabled = enabled ?: (parsedMode != SingleChapterMode.ENTIRE_BOOK_ALWAYS),
            mode = parsedMode.normalizedForStorage(),
            bookSet = bookSet?.toDomain() ?: SingleChapterModeSettings.DEFAULT_SELECTED_BOOKS,
        ).normalized()
    }

    companion object {
        fun from(domain: SingleChapterModeSettings): SingleChapterModeSettingsDto {
            val normalized = domain.normalized()
            return SingleChapterModeSettingsDto(
                enabled = normalized.enabled,
                mode = normalized.mode.storageKey,
                bookSet = BookSetSelectionDto.from(normalized.bookSet),
            )
        }
    }
}
