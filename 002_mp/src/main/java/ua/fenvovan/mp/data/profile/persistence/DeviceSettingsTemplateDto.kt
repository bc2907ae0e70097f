package ua.fenvovan.mp.data.profile.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.workspace.WorkspaceLayoutDto
import ua.fenvovan.mp.domain.profile.DeviceSettingsTemplate

/**
 * When decoding, a missing workspace_layout falls back to an empty WorkspaceLayoutDto and a
 * missing push_id to null, but settings and updated_at must be present.
 */
@Serializable
data class DeviceSettingsTemplateDto(
    @SerialName("workspace_layout") val workspaceLayout: WorkspaceLayoutDto = WorkspaceLayoutDto(),
    val settings: ProfileDeviceSettingsDto,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("push_id") val pushId: String? = null,
) {
    fun toDomain(): DeviceSettingsTemplate = DeviceSettingsTemplate(
        workspaceLayout = workspaceLayout.toDomain(),
        settings = settings.toDomain(),
        updatedAt = updatedAt,
        pushId = pushId,
    )

    companion object {
        fun from(domain: DeviceSettingsTemplate): DeviceSettingsTemplateDto =
            DeviceSettingsTemplateDto(
                workspaceLayout = WorkspaceLayoutDto.from(domain.workspaceLayout),
                settings = ProfileDeviceSettingsDto.from(domain.settings),
                updatedAt = domain.updatedAt,
                pushId = domain.pushId,
            )
    }
}
