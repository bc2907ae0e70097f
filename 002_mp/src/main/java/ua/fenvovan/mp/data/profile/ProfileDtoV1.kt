/*
 * Decodes a version-1 profile document and upgrades it to the schema-2 domain Profile.
 */
package ua.fenvovan.mp.data.profile

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import ua.fenvovan.mp.data.profile.annotation.LegacyProfileCollectionsDto
import ua.fenvovan.mp.data.profile.workspace.ProfileWorkspaceDto
import ua.fenvovan.mp.domain.profile.Profile

/**
 * Legacy behavior and collections default to null and are never encoded at that default, so they
 * are written only when set; decoding also accepts "content" as the key for prefs.
 */
@Serializable
internal data class ProfileDtoV1(
    val kind: String = "fenvovan.profile",
    @SerialName("schema_version")
    val schemaVersion: Int = 1,
    @SerialName("created_at")
    val createdAt: String,
    @SerialName("updated_at")
    val updatedAt: String,
    @JsonNames("content")
    @SerialName("prefs")
    val prefs: ProfilePrefsDto = ProfilePrefsDto(),
    val workspace: ProfileWorkspaceDto = ProfileWorkspaceDto(),
    val sync: ProfileSyncDto = ProfileSyncDto(),
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val behavior: LegacyProfileBehaviorDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val collections: LegacyProfileCollectionsDto? = null
) {
    /**
     * Schema version is always 2 here, whatever was decoded; prefs take the workspace's reference
     * target fallback, then legacy behavior, then legacy collections, in that order.
     */
    fun toDomain(): Profile = Profile(
        kind = kind,
        schemaVersion = 2,
        createdAt = createdAt,
        updatedAt = updatedAt,
        prefs = prefs.toDomain()
            .withReferenceTargetFallback(workspace.bibleReferenceTargetWindowId)
            .withLegacyBehavior(behavior)
            .withLegacyCollections(collections),
        workspace = workspace.toDomain(),
        sync = sync.toDomain()
    )
}
