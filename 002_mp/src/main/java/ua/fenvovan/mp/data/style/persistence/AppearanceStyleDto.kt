package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The v1 appearance style document. Only generation may be absent; the sections default to empty
 * DTOs, whose fields then fall back to the domain defaults.
 */
@Serializable
data class AppearanceStyleDto(
    val kind: String = "fenvovan.appearance_style",
    @SerialName("schema_version")
    val schemaVersion: Int = 1,
    @SerialName("created_at")
    val createdAt: String,
    @SerialName("updated_at")
    val updatedAt: String,
    val bible: BibleAppearanceDto,
    val study: StudyAppearanceDto = StudyAppearanceDto(),
    @SerialName("interface_appearance")
    val interfaceAppearance: InterfaceAppearanceDto = InterfaceAppearanceDto(),
    val books: BooksAppearanceDto = BooksAppearanceDto(),
    val generation: AppearanceStyleGenerationDto? = null,
)
