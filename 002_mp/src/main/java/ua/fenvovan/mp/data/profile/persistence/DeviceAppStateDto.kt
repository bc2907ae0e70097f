package ua.fenvovan.mp.data.profile.persistence

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.AppearanceModeDto
import ua.fenvovan.mp.data.profile.AutomaticScreenOffDto
import ua.fenvovan.mp.data.profile.CloudSyncDirectionDto
import ua.fenvovan.mp.data.profile.ScreenOrientationLockDto
import ua.fenvovan.mp.data.profile.widget.WidgetDeviceContentDto
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.domain.profile.bible.FindInBibleBookPanelRelativePosition
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.profile.workspace.withLegacyContentScaleMigration
import ua.fenvovan.mp.domain.style.AppearanceStyleNames
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.domain.widget.WidgetDeviceContent

/**
 * Every property except `updatedAt` and `activeProfilePath` has a default, so files that lack
 * newer keys still decode. Properties marked `EncodeDefault.Mode.NEVER` are not written while they
 * equal their default, which is null or empty here.
 */
@Serializable
data class DeviceAppStateDto(
    val kind: String = "fenvovan.app.device",
    @SerialName("schema_version")
    val schemaVersion: Int = 1,
    @SerialName("updated_at")
    val updatedAt: String,
    @SerialName("active_profile_path")
    val activeProfilePath: String,
    @SerialName("active_appearance_style")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val activeAppearanceStyle: String? = null,
    @SerialName("appearance_mode")
    val appearanceMode: AppearanceModeDto = AppearanceModeDto.SYSTEM,
    @SerialName("screen_orientation_lock")
    val screenOrientationLock: ScreenOrientationLockDto = ScreenOrientationLockDto.SYSTEM,
    @SerialName("tip_on_long_touch")
    val tipOnLongTouch: Boolean = false,
    @SerialName("automatic_screen_off")
    val automaticScreenOff: AutomaticScreenOffDto = AutomaticScreenOffDto(),
    @SerialName("bootstrap_cloud_provider")
    val bootstrapCloudProvider: String? = null,
    @SerialName("cloud_sync_upload_only")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val cloudSyncUploadOnly: Boolean? = null,
    @SerialName("cloud_sync_direction")
    val cloudSyncDirection: CloudSyncDirectionDto? = null,
    @SerialName("cloud_sync_paused")
    val cloudSyncPaused: Boolean = false,
    @SerialName("wide_window_text_content_max_width_dp")
    val wideWindowTextContentMaxWidthDp: Float? = null,
    @SerialName("content_scale_percentage")
    val contentScalePercentage: Int = 100,
    @SerialName("notes_content_scale_percentage")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val notesContentScalePercentage: Int? = null,
    @SerialName("interface_scale_percentage")
    val interfaceScalePercentage: Int = 100,
    @SerialName("auto_select_appearance_style_by_language")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val autoSelectAppearanceStyleByLanguage: Boolean? = null,
    @SerialName("auto_select_appearance_style_by_module")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val autoSelectAppearanceStyleByModule: Boolean? = null,
    @SerialName("appearance_styles_for_languages")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val appearanceStylesForLanguages: Map<String, String>? = null,
    @SerialName("appearance_styles_for_modules")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val appearanceStylesForModules: Map<String, String>? = null,
    @SerialName("bible_book_find_panel_position_x_percent")
    val findInBibleBookPanelPositionXPercent: Float? = null,
    @SerialName("bible_book_find_panel_position_y_percent")
    val findInBibleBookPanelPositionYPercent: Float? = null,
    @SerialName("action_shortcuts")
    val actionShortcuts: Map<String, List<String>>? = null,
    @SerialName("action_shortcuts_defaults_version")
    val actionShortcutsDefaultsVersion: Int? = null,
    @SerialName("appearance_style_edit_views")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val appearanceStyleEditViews: Map<String, AppearanceStyleEditViewDto>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val widgets: WidgetDeviceContentDto? = null,
    val extensions: Map<String, String> = emptyMap(),
) {
    // Builds the domain state with fallbacks for absent values. No field is passed through without
    // being read, so a new property must be mapped here and in `from`.
    fun toDomain(): DeviceAppState {
        // Without a stored direction, the upload-only flag decides.
        val cloudSyncDirection = cloudSyncDirection?.toDomain()
            ?: if (cloudSyncUploadOnly == true) SyncDirection.UPLOAD_ONLY else SyncDirection.TWO_WAY
        // Every scale goes through `WorkspaceContentScale.normalizedPercentage`. The notes scale
        // stays null when it is absent instead of falling back to 100, so "not set" stays distinct
        // from an explicit value.
        val normalizedContentScalePercentage =
            WorkspaceContentScale.normalizedPercentage(contentScalePercentage)
        val normalizedNotesContentScalePercentage =
            notesContentScalePercentage?.let(WorkspaceContentScale::normalizedPercentage)
        val normalizedInterfaceScalePercentage =
            WorkspaceContentScale.normalizedPercentage(interfaceScalePercentage)
        // A position exists only when both coordinates are stored. A lone x or a lone y gives null
        // rather than a half-filled point.
        val findInBibleBookPanelPosition = findInBibleBookPanelPositionXPercent
            ?.let { x ->
                findInBibleBookPanelPositionYPercent?.let { y ->
                    FindInBibleBookPanelRelativePosition.normalized(x, y)
                }
            }
        // A file without a stored defaults version counts as version 1. `from` always writes 2, so
        // only files written before this field existed take the version-1 path.
        val resolvedActionShortcuts = actionShortcuts.toDomainActionShortcuts(
            savedDefaultsVersion = actionShortcutsDefaultsVersion ?: 1,
        )
        // A missing map becomes empty, so the domain never sees null edit views.
        val resolvedAppearanceStyleEditViews = (appearanceStyleEditViews ?: emptyMap())
            .mapValues { (_, dto) -> dto.toDomain() }
        // Missing widgets become an empty `WidgetDeviceContent`, which mirrors `from` leaving them
        // out when there are no instances.
        val resolvedWidgets = widgets?.toDomain() ?: WidgetDeviceContent()
        // `kind` and `schemaVersion` are fixed here, whatever was decoded. The migration runs on
        // the finished object, so it sees the already normalized scales.
        return DeviceAppState(
            kind = "fenvovan.app.device",
            schemaVersion = 1,
            updatedAt = updatedAt,
            activeProfilePath = activeProfilePath,
            appearanceMode = appearanceMode.toDomain(),
            screenOrientationLock = screenOrientationLock.toDomain(),
            tipOnLongTouch = tipOnLongTouch,
            automaticScreenOff = automaticScreenOff.toDomain(),
            bootstrapCloudProvider = bootstrapCloudProvider,
            cloudSyncDirection = cloudSyncDirection,
            cloudSyncPaused = cloudSyncPaused,
            wideWindowTextContentMaxWidthDp = wideWindowTextContentMaxWidthDp,
            contentScalePercentage = normalizedContentScalePercentage,
            notesContentScalePercentage = normalizedNotesContentScalePercentage,
            interfaceScalePercentage = normalizedInterfaceScalePercentage,
            findInBibleBookPanelPosition = findInBibleBookPanelPosition,
            actionShortcuts = resolvedActionShortcuts,
            appearanceStyleEditViews = resolvedAppearanceStyleEditViews,
            widgets = resolvedWidgets,
            extensions = extensions,
        ).withLegacyContentScaleMigration()
    }

    // Returns null when all five older appearance fields are absent, which signals there is
    // nothing to migrate. If even one is present, for example only
    // `autoSelectAppearanceStyleByLanguage = false`, the result is non-null. In that example
    // `activeStyleName` comes from normalizing "Material 1" and both auto-select flags are false.
    // A null or blank stored style name also falls back to "Material 1". Every style name,
    // including the map values, passes through `AppearanceStyleNames.normalizeStyleName`.
    // `persisted` is always true.
    fun toAppearanceMigrationOrNull(): AppearanceProfileContent? {
        if (
            activeAppearanceStyle == null &&
            autoSelectAppearanceStyleByLanguage == null &&
            autoSelectAppearanceStyleByModule == null &&
            appearanceStylesForLanguages == null &&
            appearanceStylesForModules == null
        ) {
            return null
        }
        return AppearanceProfileContent(
            activeStyleName = AppearanceStyleNames.normalizeStyleName(
                activeAppearanceStyle?.takeIf { it.isNotBlank() }
                    ?: "Material 1",
            ),
            autoSelectByLanguage = autoSelectAppearanceStyleByLanguage == true,
            autoSelectByModule = autoSelectAppearanceStyleByModule == true,
            stylesForLanguages = (appearanceStylesForLanguages ?: emptyMap())
                .mapValues { (_, styleName) -> AppearanceStyleNames.normalizeStyleName(styleName) },
            stylesForModules = (appearanceStylesForModules ?: emptyMap())
                .mapValues { (_, styleName) -> AppearanceStyleNames.normalizeStyleName(styleName) },
            persisted = true,
        )
    }

    companion object {
        fun from(domain: DeviceAppState): DeviceAppStateDto {
            // Read once so both coordinates come from the same position, and both are null when no
            // position is set.
            val findInBibleBookPanelPosition = domain.findInBibleBookPanelPosition
            return DeviceAppStateDto(
                updatedAt = domain.updatedAt,
                activeProfilePath = domain.activeProfilePath,
                appearanceMode = AppearanceModeDto.from(domain.appearanceMode),
                screenOrientationLock = ScreenOrientationLockDto.from(domain.screenOrientationLock),
                tipOnLongTouch = domain.tipOnLongTouch,
                automaticScreenOff = AutomaticScreenOffDto.from(domain.automaticScreenOff),
                bootstrapCloudProvider = domain.bootstrapCloudProvider,
                cloudSyncDirection = CloudSyncDirectionDto.from(domain.cloudSyncDirection),
                cloudSyncPaused = domain.cloudSyncPaused,
                wideWindowTextContentMaxWidthDp = domain.wideWindowTextContentMaxWidthDp,
                contentScalePercentage = domain.contentScalePercentage,
                notesContentScalePercentage = domain.notesContentScalePercentage,
                interfaceScalePercentage = domain.interfaceScalePercentage,
                findInBibleBookPanelPositionXPercent = findInBibleBookPanelPosition?.xPercent,
                findInBibleBookPanelPositionYPercent = findInBibleBookPanelPosition?.yPercent,
                actionShortcuts = domain.actionShortcuts.toDtoActionShortcuts(),
                actionShortcutsDefaultsVersion = 2,
                appearanceStyleEditViews = domain.appearanceStyleEditViews
                    .mapValues { (_, domainValue) -> AppearanceStyleEditViewDto.from(domainValue) }
                    .takeIf { it.isNotEmpty() },
                widgets = WidgetDeviceContentDto.from(domain.widgets).takeIf { it.instances.isNotEmpty() },
                extensions = domain.extensions,
            )
        }
    }
}
