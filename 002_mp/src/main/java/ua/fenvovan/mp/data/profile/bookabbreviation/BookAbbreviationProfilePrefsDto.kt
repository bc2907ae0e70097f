/*
 * Serializable preferences record that stores active set names under the "active_set_names" key,
 * and a missing key decodes to an empty list.
 */
package ua.fenvovan.mp.data.profile.bookabbreviation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import ua.fenvovan.mp.domain.profile.bookabbreviation.BookAbbreviationProfileContent

@Serializable
data class BookAbbreviationProfilePrefsDto(
    @SerialName("active_set_names")
    val activeSetNames: List<String> = emptyList(),
) {
    /**
     * Reads through the domain's normalized factory instead of the constructor, so every loaded
     * list is normalized before use.
     */
    fun toDomain(): BookAbbreviationProfileContent =
        BookAbbreviationProfileContent.normalized(activeSetNames)

    companion object {
        fun from(domain: BookAbbreviationProfileContent) =
            BookAbbreviationProfilePrefsDto(activeSetNames = domain.activeSetNames)
    }
}
