/*
 * Converts a dashboard arrangement between its serialized JSON form and the domain
 * DashboardArrangement, field for field in both directions.
 */
package ua.fenvovan.mp.data.profile.dashboard

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.dashboard.DashboardArrangement

/**
 * Missing item_ids or selected_item_ids keys decode to the domain defaults, so partial stored data
 * still yields a full arrangement.
 */
@Serializable
data class DashboardArrangementDto(
    @SerialName("item_ids")
    val itemIds: List<String> = DashboardArrangement.DEFAULT_ITEM_IDS,
    @SerialName("selected_item_ids")
    val selectedItemIds: List<String> = DashboardArrangement.DEFAULT_SELECTED_ITEM_IDS,
) {
    fun toDomain(): DashboardArrangement = DashboardArrangement(
        itemIds = itemIds,
        selectedItemIds = selectedItemIds,
    )

    companion object {
        fun from(domain: DashboardArrangement): DashboardArrangementDto = DashboardArrangementDto(
            itemIds = domain.itemIds,
            selectedItemIds = domain.selectedItemIds,
        )
    }
}
