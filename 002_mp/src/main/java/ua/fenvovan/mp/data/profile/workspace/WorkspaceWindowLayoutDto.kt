/*
 * Maps a workspace window's stored layout to and from its domain form for kotlinx serialization.
 * Reading builds a landscape and a portrait placement, and falls back to the flat order, weight
 * and bounds fields for whichever orientation has no stored placement. Writing fills those flat
 * fields from the landscape placement, so both shapes of data stay readable.
 */
package ua.fenvovan.mp.data.profile.workspace

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bible.BibleShownFeaturesDto
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceWindowLayout
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceWindowPlacement
import ua.fenvovan.mp.domain.style.AppearanceStyleNames

/**
 * With EncodeDefault NEVER, the last four properties are left out of the output whenever they hold
 * their defaults (null, false, true). The other defaulted properties follow the format's
 * encodeDefaults setting.
 */
@Serializable
data class WorkspaceWindowLayoutDto(
    @SerialName("workspace_window_id")
    val workspaceWindowId: String,
    val order: Int,
    val weight: Double? = null,
    val bounds: WorkspaceWindowBoundsDto? = null,
    val landscape: WorkspaceWindowPlacementDto? = null,
    val portrait: WorkspaceWindowPlacementDto? = null,
    @SerialName("content_scale_percentage")
    val contentScalePercentage: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("bible_shown_features")
    val bibleShownFeatures: BibleShownFeaturesDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("appearance_style_name")
    val appearanceStyleName: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("appearance_style_auto_selected")
    val appearanceStyleAutoSelected: Boolean = false,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("inherits_common_style_colors")
    val inheritsCommonStyleColors: Boolean = true,
) {
    fun toDomain(): WorkspaceWindowLayout {
        // Each orientation falls back on its own. For example, data with landscape but no portrait
        // gets the stored landscape placement plus a portrait built from the flat fields.
        val landscapePlacement = landscape?.toDomain() ?: legacyPlacement()
        val portraitPlacement = portrait?.toDomain() ?: legacyPlacement()
        // Content scale is normalized only when present, so null stays null. The style name is
        // always passed through normalizeStyleReference, even when null.
        return WorkspaceWindowLayout(
            workspaceWindowId = workspaceWindowId,
            landscape = landscapePlacement,
            portrait = portraitPlacement,
            contentScalePercentage = contentScalePercentage?.let(WorkspaceContentScale::normalizedPercentage),
            bibleShownFeatures = bibleShownFeatures?.toDomain(),
            appearanceStyleName = AppearanceStyleNames.normalizeStyleReference(appearanceStyleName),
            appearanceStyleAutoSelected = appearanceStyleAutoSelected,
            inheritsCommonStyleColors = inheritsCommonStyleColors,
        )
    }

    // Fallback placement built from the top-level order/weight/bounds when no per-orientation placement is stored.
    private fun legacyPlacement(): WorkspaceWindowPlacement =
        WorkspaceWindowPlacement(
            order = order,
            weight = weight,
            bounds = bounds?.toDomain(),
        )

    companion object {
        // Values are written as the domain object holds them, with no normalization. Since the
        // flat fields copy landscape, a reader that falls back to them gets the landscape
        // placement.
        fun from(domain: WorkspaceWindowLayout): WorkspaceWindowLayoutDto =
            WorkspaceWindowLayoutDto(
                workspaceWindowId = domain.workspaceWindowId,
                order = domain.landscape.order,
                weight = domain.landscape.weight,
                bounds = domain.landscape.bounds?.let(WorkspaceWindowBoundsDto::from),
                landscape = WorkspaceWindowPlacementDto.from(domain.landscape),
                portrait = WorkspaceWindowPlacementDto.from(domain.portrait),
                contentScalePercentage = domain.contentScalePercentage,
                bibleShownFeatures = domain.bibleShownFeatures?.let(BibleShownFeaturesDto::from),
                appearanceStyleName = domain.appearanceStyleName,
                appearanceStyleAutoSelected = domain.appearanceStyleAutoSelected,
                inheritsCommonStyleColors = domain.inheritsCommonStyleColors,
            )
    }
}
