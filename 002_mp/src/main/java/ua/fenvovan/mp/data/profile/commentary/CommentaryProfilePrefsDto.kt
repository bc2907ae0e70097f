package ua.fenvovan.mp.data.profile.commentary

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.commentary.CommentaryProfileContent

/**
 * Keys are snake_case through SerialName, except search, which keeps its property name. Absent
 * sections decode to default-constructed nested DTOs, and an absent copying flag decodes to null.
 */
@Serializable
data class CommentaryProfilePrefsDto(
    @SerialName("for_verse")
    val forVerse: CommentaryForVersePreferencesDto = CommentaryForVersePreferencesDto(),
    @SerialName("in_bible_text")
    val inBibleText: CommentaryInBibleTextPreferencesDto = CommentaryInBibleTextPreferencesDto(),
    val search: CommentarySearchPreferencesDto = CommentarySearchPreferencesDto(),
    @SerialName("copying_on_click_in_commentary_for_verse")
    val copyingOnClickInCommentaryForVerse: Boolean? = null,
) {
    /**
     * The nullable copying flag passes through unchanged, so null stays distinct from false in the
     * domain model.
     */
    fun toDomain(): CommentaryProfileContent = CommentaryProfileContent(
        forVerse = forVerse.toDomain(),
        inBibleText = inBibleText.toDomain(),
        search = search.toDomain(),
        copyingOnClickInCommentaryForVerse = copyingOnClickInCommentaryForVerse,
    )

    companion object {
        fun from(domain: CommentaryProfileContent): CommentaryProfilePrefsDto = CommentaryProfilePrefsDto(
            forVerse = CommentaryForVersePreferencesDto.from(domain.forVerse),
            inBibleText = CommentaryInBibleTextPreferencesDto.from(domain.inBibleText),
            search = CommentarySearchPreferencesDto.from(domain.search),
            copyingOnClickInCommentaryForVerse = domain.copyingOnClickInCommentaryForVerse,
        )
    }
}
