/*
 * Holds one workspace window's layout, with a separate placement for landscape and portrait plus
 * optional scale, feature and style settings. Callers read a placement by an orientation flag and
 * change one through withPlacement, which returns a copy and leaves the other orientation as it
 * was.
 */
package ua.fenvovan.mp.domain.profile.workspace

import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures

data class WorkspaceWindowLayout(
    val workspaceWindowId: String,
    val landscape: WorkspaceWindowPlacement,
    val portrait: WorkspaceWindowPlacement,
    val contentScalePercentage: Int? = null,
    val bibleShownFeatures: BibleShownFeatures? = null,
    val appearanceStyleName: String? = null,
    val appearanceStyleAutoSelected: Boolean = false,
    val inheritsCommonStyleColors: Boolean = true,
) {
    /**
     * Passing true returns the landscape placement and false returns the portrait one.
     */
    fun placement(landscape: Boolean): WorkspaceWindowPlacement {
        return if (landscape) this.landscape else this.portrait
    }

    fun withPlacement(
        landscape: Boolean,
        placement: WorkspaceWindowPlacement,
    ): WorkspaceWindowLayout {
        return if (landscape) {
            copy(landscape = placement)
        } else {
            copy(portrait = placement)
        }
    }

    companion object {
        fun inBothOrientations(
            workspaceWindowId: String,
            order: Int,
            weight: Double? = null,
            bounds: DeviceWorkspaceWindowBounds? = null,
            contentScalePercentage: Int? = null,
        ): WorkspaceWindowLayout {
            // Both orientations get the same placement instance. Sharing it is harmless because
            // the data class is immutable, and a later withPlacement call replaces only one side.
            val placement = WorkspaceWindowPlacement(
                order = order,
                weight = weight,
                bounds = bounds,
            )
            return WorkspaceWindowLayout(
                workspaceWindowId = workspaceWindowId,
                landscape = placement,
                portrait = placement,
                contentScalePercentage = contentScalePercentage,
            )
        }
    }
}
