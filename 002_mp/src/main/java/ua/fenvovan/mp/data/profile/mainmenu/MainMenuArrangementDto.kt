/*
 * Converts the stored main-menu layout between its JSON form, keyed by snake_case names, and the
 * domain MainMenuArrangement, copying the three fields unchanged in each direction.
 */
package ua.fenvovan.mp.data.profile.mainmenu

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuIds

/**
 * When a key is absent from the JSON, the field takes its MainMenuIds default, or an empty map for
 * the per-group items.
 */
@Serializable
data class MainMenuArrangementDto(
    @SerialName("main_item_ids")
    val mainItemIds: List<String> = MainMenuIds.DEFAULT_MAIN_ITEM_IDS,
    @SerialName("group_ids")
    val groupIds: List<String> = MainMenuIds.DEFAULT_GROUP_IDS,
    @SerialName("group_item_ids")
    val groupItemIds: Map<String, List<String>> = emptyMap(),
) {
    fun toDomain(): MainMenuArrangement = MainMenuArrangement(
        mainItemIds = mainItemIds,
        groupIds = groupIds,
        groupItemIds = groupItemIds,
    )

    companion object {
        fun from(domain: MainMenuArrangement): MainMenuArrangementDto = MainMenuArrangementDto(
            mainItemIds = domain.mainItemIds,
            groupIds = domain.groupIds,
            groupItemIds = domain.groupItemIds,
        )
    }
}
