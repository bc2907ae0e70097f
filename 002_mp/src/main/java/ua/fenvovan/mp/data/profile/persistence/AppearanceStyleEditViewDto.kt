/*
 * Converts saved style-editor view state to and from the domain view, with missing group and
 * scroll fields defaulting to empty and zero.
 */
package ua.fenvovan.mp.data.profile.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.style.AppearanceStyleEditView

@Serializable
data class AppearanceStyleEditViewDto(
    val page: String,
    @SerialName("expanded_groups") val expandedGroups: List<String> = emptyList(),
    @SerialName("scroll_px") val scrollPx: Int = 0,
) {
    /**
     * Duplicate group names collapse, and a negative scroll becomes 0.
     */
    fun toDomain(): AppearanceStyleEditView =
        AppearanceStyleEditView(page, expandedGroups.toSet(), scrollPx.coerceAtLeast(0))

    companion object {
        // Sorting gives equal sets the same stored order.
        fun from(domain: AppearanceStyleEditView): AppearanceStyleEditViewDto =
            AppearanceStyleEditViewDto(
                page = domain.page,
                expandedGroups = domain.expandedGroups.sorted(),
                scrollPx = domain.scrollPx,
            )
    }
}
