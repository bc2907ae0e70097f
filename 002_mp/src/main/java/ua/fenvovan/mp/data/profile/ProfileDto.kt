package ua.fenvovan.mp.data.profile

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import ua.fenvovan.mp.data.profile.annotation.LegacyProfileCollectionsDto
import ua.fenvovan.mp.data.profile.persistence.DeviceSettingsTemplateDto
import ua.fenvovan.mp.data.profile.workspace.ProfileWorkspaceDto
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * One profile file. `prefs` / `workspace` / `sync` are sibling top-level objects; `prefs` is also
 * accepted under the key `content` on read.
 */
@Serializable
internal data class ProfileDto(
    /** Defaults to `fenvovan.profile`. */
    val kind: String = "fenvovan.profile",
    @SerialName("schema_version") val schemaVersion: Int = 2,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("prefs") @JsonNames("content") val prefs: ProfilePrefsDto = ProfilePrefsDto(),
    val workspace: ProfileWorkspaceDto = ProfileWorkspaceDto(),
    val sync: ProfileSyncDto = ProfileSyncDto(),
    /** Optional device-settings template; not written when absent. */
    @SerialName("device_settings_template") @EncodeDefault(EncodeDefault.Mode.NEVER)
    val deviceSettingsTemplate: DeviceSettingsTemplateDto? = null,
    /**
     * Legacy split fields, accepted on read and merged into `prefs` in [toDomain]. They are not
     * written when absent.
     */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val behavior: LegacyProfileBehaviorDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val collections: LegacyProfileCollectionsDto? = null,
) {
    /**
     * The workspace target window is consulted before the legacy fields are merged, and only when
     * prefs has no target of its own.
     */
    fun toDomain(): Profile = Profile(
        kind = kind,
        schemaVersion = schemaVersion,
        createdAt = createdAt,
        updatedAt = updatedAt,
        prefs = prefs.toDomain()
            .withReferenceTargetFallback(workspace.bibleReferenceTargetWindowId)
            .withLegacyBehavior(behavior)
            .withLegacyCollections(collections),
        workspace = workspace.toDomain(),
        sync = sync.toDomain(),
        deviceSettingsTemplate = deviceSettingsTemplate?.toDomain(),
    )

    companion object {
        // Always writes schema version 2, whatever the domain value says. Legacy behavior and
        // collections stay null here, so once read and saved again they leave the file and survive
        // only as merged into prefs.
        fun from(domain: Profile): ProfileDto = ProfileDto(
            kind = domain.kind,
            schemaVersion = 2,
            createdAt = domain.createdAt,
            updatedAt = domain.updatedAt,
            prefs = ProfilePrefsDto.from(domain.prefs),
            workspace = ProfileWorkspaceDto.from(domain.workspace),
            sync = ProfileSyncDto.from(domain.sync),
            deviceSettingsTemplate = domain.deviceSettingsTemplate?.let(DeviceSettingsTemplateDto::from),
        )
    }
}

/**
 * When the prefs carry no reference target of their own, takes it from the workspace's
 * target window id; otherwise the prefs are returned unchanged.
 */
internal fun ProfilePrefs.withReferenceTargetFallback(
    workspaceTargetWindowId: String?,
): ProfilePrefs {
    // A target already present in prefs always wins over the workspace one.
    if (bible.interaction.referenceTargetBibleWindowId != null) return this
    // A null or blank id leaves prefs unchanged.
    val windowId = workspaceTargetWindowId?.takeIf { it.isNotBlank() } ?: return this
    return copy(bible = bible.copy(interaction = bible.interaction.copy(referenceTargetBibleWindowId = windowId)))
}

internal fun Profile.toDto(): ProfileDto = ProfileDto.from(this)

// Lift the device-level behavior block's copying/sharing sets into the profile’s bible sharing,
// each only where the profile itself is still on the default set.
internal fun ProfilePrefs.withLegacyBehavior(behavior: LegacyProfileBehaviorDto?): ProfilePrefs {
    behavior ?: return this
    // Only a set still equal to "main" takes the device-level value, so a set the profile already
    // changed always wins.
    val defaultSet = "main"
    val sh = bible.sharing
    return copy(
        bible = bible.copy(
            sharing = sh.copy(
                copyingSetId = if (sh.copyingSetId == defaultSet) behavior.copyingSet else sh.copyingSetId,
                sharingSetId = if (sh.sharingSetId == defaultSet) behavior.sharingSet else sh.sharingSetId,
            ),
        ),
    )
}

// If the device-level collections block carried an active annotation collection, lift it into the
// profile’s annotation content only when the profile itself is still on the default collection.
internal fun ProfilePrefs.withLegacyCollections(collections: LegacyProfileCollectionsDto?): ProfilePrefs {
    collections ?: return this
    val defaultCollection = "main"
    val ann = annotation
    // A profile already on a non-default collection keeps it whatever the legacy block says.
    if (ann.activeCollectionId != defaultCollection) return this
    // A blank legacy value counts as "main", which leads to returning this with no copy.
    val activeCollection = collections.activeAnnotationCollection.takeIf { it.isNotBlank() }
        ?: defaultCollection
    return if (activeCollection != defaultCollection) {
        copy(annotation = ann.copy(activeCollectionId = activeCollection))
    } else {
        this
    }
}
