/*
 * Converts profiles, device workspaces and device app states to and from JSON text through their
 * serializable DTO types, using either the Json instance passed in or DEFAULT_PROFILE_JSON. Each
 * decode method runs inside decode, which turns IllegalArgumentException, IllegalStateException
 * and SerializationException into an Invalid result with one ERROR diagnostic tagged with the
 * optional path. Before any mapping to domain objects, validateKindAndVersion checks the
 * document's kind and schema_version against accepted sets. Profiles are always written at schema
 * version 2, and both version 1 and version 2 profiles are read, each through its own DTO.
 */
package ua.fenvovan.mp.data.profile

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ua.fenvovan.mp.data.profile.persistence.DeviceAppStateDto
import ua.fenvovan.mp.data.profile.persistence.DeviceWorkspaceDto
import ua.fenvovan.mp.data.profile.persistence.toDto
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnostic
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnosticSeverity
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceProfileContent

class ProfileJsonCodec(
    private val json: Json = DEFAULT_PROFILE_JSON,
) {
    /**
     * The schema version is set to 2 here whatever toDto produced, so a saved profile is always
     * read back through the version 2 branch of decodeProfile.
     */
    fun encodeProfile(profile: Profile): String =
        json.encodeToString(
            ProfileDto.serializer(),
            profile.toDto().copy(schemaVersion = 2),
        )

    fun decodeProfile(text: String, path: String? = null): SettingsDecodeResult<Profile> =
        decode(path) {
            // The text is first parsed as a generic JSON object so that kind and schema_version
            // can be read before choosing a DTO; a root that is not an object throws, and decode
            // reports that as Invalid.
            val obj = json.parseToJsonElement(text).jsonObject
            val kind = obj["kind"]?.jsonPrimitive?.content
                ?: error("Missing kind${path?.let { " in $it" } ?: ""}.")
            // A schema_version that is absent and one that is not an integer both end in the same
            // Missing message.
            val schemaVersion = obj["schema_version"]?.jsonPrimitive?.intOrNull
                ?: error("Missing schema_version${path?.let { " in $it" } ?: ""}.")
            validateKindAndVersion(
                kind = kind,
                acceptedKinds = setOf("fenvovan.profile"),
                schemaVersion = schemaVersion,
                acceptedSchemaVersions = setOf(1, 2),
                path = path,
            )
            // validateKindAndVersion has already rejected every version except 1 and 2, so the
            // else branch is reached only if the accepted set grows without a matching branch
            // here.
            when (schemaVersion) {
                // Version 1 documents use the older ProfileDtoV1 layout, but both branches yield
                // the same Profile domain type.
                1 -> json.decodeFromJsonElement(ProfileDtoV1.serializer(), obj).toDomain()
                2 -> json.decodeFromJsonElement(ProfileDto.serializer(), obj).toDomain()
                else -> error("Unsupported schema_version $schemaVersion for '$kind'${path?.let { " in $it" } ?: ""}.")
            }
        }

    fun encodeDeviceWorkspace(state: DeviceWorkspace): String =
        json.encodeToString(DeviceWorkspaceDto.serializer(), state.toDto())

    fun decodeDeviceWorkspace(text: String, path: String? = null): SettingsDecodeResult<DeviceWorkspace> =
        decode(path) {
            // The DTO is decoded directly and its kind and version are checked afterwards, so a
            // document whose shape does not fit DeviceWorkspaceDto fails before the kind check
            // runs.
            val dto = json.decodeFromString(DeviceWorkspaceDto.serializer(), text)
            validateKindAndVersion(
                kind = dto.kind,
                acceptedKinds = setOf("fenvovan.profile.device", "fenvovan.profile.local"),
                schemaVersion = dto.schemaVersion,
                acceptedSchemaVersions = DEVICE_STATE_ACCEPTED_SCHEMA_VERSIONS,
                path = path,
            )
            dto.toDomain()
        }

    /** Reads only the legacy appearance slice of a device app state; null on any failure. */
    fun decodeLegacyAppearanceFromDeviceApp(text: String): AppearanceProfileContent? =
        runCatching { json.decodeFromString(DeviceAppStateDto.serializer(), text).toAppearanceMigrationOrNull() }.getOrNull()

    /** Reads only the legacy workspace chrome of a device workspace; null on any failure. */
    fun decodeLegacyWorkspaceChromeFromDeviceWorkspace(text: String): WorkspaceProfileContent? =
        runCatching { json.decodeFromString(DeviceWorkspaceDto.serializer(), text).toChromeMigrationOrNull() }.getOrNull()

    fun encodeDeviceAppState(state: DeviceAppState): String =
        json.encodeToString(DeviceAppStateDto.serializer(), state.toDto())

    fun decodeDeviceAppState(text: String, path: String? = null): SettingsDecodeResult<DeviceAppState> =
        decode(path) {
            // This follows the same order as decodeDeviceWorkspace: the whole DTO is decoded
            // first, and kind and version are validated from its fields.
            val dto = json.decodeFromString(DeviceAppStateDto.serializer(), text)
            validateKindAndVersion(
                kind = dto.kind,
                acceptedKinds = setOf("fenvovan.app.device", "fenvovan.app.local"),
                schemaVersion = dto.schemaVersion,
                acceptedSchemaVersions = DEVICE_STATE_ACCEPTED_SCHEMA_VERSIONS,
                path = path,
            )
            dto.toDomain()
        }

    // Turns parse and validation failures into an Invalid result with a single error diagnostic.
    private fun <T> decode(path: String?, block: () -> T): SettingsDecodeResult<T> =
        try {
            // Any exception of the three caught types, thrown while parsing, validating or mapping
            // inside block, becomes a diagnostic here; other exception types reach the caller.
            SettingsDecodeResult.Decoded(block())
        } catch (error: IllegalArgumentException) {
            // require failures from validateKindAndVersion are reported here, and their message
            // already names the path when one was given.
            SettingsDecodeResult.Invalid(
                listOf(
                    SettingsDiagnostic(
                        severity = SettingsDiagnosticSeverity.ERROR,
                        message = error.message ?: "Invalid settings file.",
                        path = path,
                    ),
                ),
            )
        } catch (error: IllegalStateException) {
            SettingsDecodeResult.Invalid(
                listOf(
                    SettingsDiagnostic(
                        severity = SettingsDiagnosticSeverity.ERROR,
                        message = error.message ?: "Invalid settings file.",
                        path = path,
                    ),
                ),
            )
        } catch (error: SerializationException) {
            SettingsDecodeResult.Invalid(
                listOf(
                    SettingsDiagnostic(
                        severity = SettingsDiagnosticSeverity.ERROR,
                        message = error.message ?: "Invalid JSON.",
                        path = path,
                    ),
                ),
            )
        }

    /**
     * Kind is checked before version, so a document wrong in both reports only the kind mismatch.
     * For example, kind "x" with accepted kinds a and b gives "Expected kind 'a' or 'b' but found
     * 'x' in p." when the path is p.
     */
    private fun validateKindAndVersion(
        kind: String,
        acceptedKinds: Set<String>,
        schemaVersion: Int,
        acceptedSchemaVersions: Set<Int>,
        path: String?,
    ) {
        require(kind in acceptedKinds) {
            "Expected kind '${acceptedKinds.joinToString("' or '")}' but found '$kind'${path?.let { " in $it" } ?: ""}."
        }
        require(schemaVersion in acceptedSchemaVersions) {
            "Unsupported schema_version $schemaVersion for '$kind'${path?.let { " in $it" } ?: ""}."
        }
    }

    private companion object {
        /**
         * The device workspace and device app state decoders share this set of accepted versions.
         */
        val DEVICE_STATE_ACCEPTED_SCHEMA_VERSIONS: Set<Int> = setOf(1, 2)
    }
}
