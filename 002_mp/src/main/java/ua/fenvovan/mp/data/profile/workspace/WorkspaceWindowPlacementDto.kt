/*
 * Serializable form of a workspace window placement that converts to and from the domain type,
 * with bounds handled by WorkspaceWindowBoundsDto in both directions.
 */
package ua.fenvovan.mp.data.profile.workspace

import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceWindowPlacement

/**
 * Weight and bounds have null defaults, so encoded data may omit them; order has none and must be
 * present.
 */
@Serializable
data class WorkspaceWindowPlacementDto(
    val order: Int,
    val weight: Double? = null,
    val bounds: WorkspaceWindowBoundsDto? = null,
) {
    fun toDomain(): WorkspaceWindowPlacement = WorkspaceWindowPlacement(
        order = order,
        weight = weight,
        bounds = bounds?.toDomain(),
    )

    companion object {
        // Null bounds stay null in both directions.
        fun from(domain: WorkspaceWindowPlacement): WorkspaceWindowPlacementDto =
            WorkspaceWindowPlacementDto(
                order = domain.order,
                weight = domain.weight,
                bounds = domain.bounds?.let(WorkspaceWindowBoundsDto::from),
            )
    }
}
