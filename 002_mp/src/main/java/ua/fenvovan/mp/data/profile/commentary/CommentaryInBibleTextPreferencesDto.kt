/*
 * Converts commentary-in-Bible-text preferences between a kotlinx.serialization form with
 * snake_case keys and the domain model. Both directions pass through normalized(), so saved and
 * loaded values get the same normalization step.
 */
package ua.fenvovan.mp.data.profile.commentary

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.commentary.CommentaryInBibleTextPreferences

/**
 * Every field has a default, so a payload that lacks a key decodes to an empty list, false or an
 * empty string rather than failing.
 */
@Serializable
data class CommentaryInBibleTextPreferencesDto(
    @SerialName("items")
    val items: List<CommentaryInBibleTextEntryDto> = emptyList(),
    @SerialName("collapse_multiple_links")
    val collapseMultipleLinks: Boolean = false,
    @SerialName("collapsed_link_text")
    val collapsedLinkText: String = "",
) {
    fun toDomain(): CommentaryInBibleTextPreferences {
        return CommentaryInBibleTextPreferences(
            items = items.mapNotNull { it.toDomain() },
            collapseMultipleLinks = collapseMultipleLinks,
            collapsedLinkText = collapsedLinkText,
        ).normalized()
    }

    companion object {
        fun from(domain: CommentaryInBibleTextPreferences): CommentaryInBibleTextPreferencesDto {
            val normalized = domain.normalized()
            return CommentaryInBibleTextPreferencesDto(
                items = normalized.items.map(CommentaryInBibleTextEntryDto::from),
                collapseMultipleLinks = normalized.collapseMultipleLinks,
                collapsedLinkText = normalized.collapsedLinkText,
            )
        }
    }
}
