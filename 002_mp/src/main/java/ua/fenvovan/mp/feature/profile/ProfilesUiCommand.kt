/*
 * Models a closed set of commands: three payload-free objects and three data classes that carry a
 * profile path, a device-settings action, or named file bytes to share.
 */
package ua.fenvovan.mp.feature.profile

import java.util.Arrays

sealed interface ProfilesUiCommand {
    data object PickImportFiles : ProfilesUiCommand
    data object Dismiss : ProfilesUiCommand
    data object ReloadWorkspace : ProfilesUiCommand
    data class SwitchProfile(val path: String) : ProfilesUiCommand
    data class ActiveProfileDeviceSettings(val action: ProfileDeviceSettingsAction) : ProfilesUiCommand
    /**
     * A data class's generated equals and hashCode compare array properties by reference, so both
     * are overridden here.
     */
    data class ShareProfile(
        val displayName: String,
        val fileName: String,
        val bytes: ByteArray,
    ) : ProfilesUiCommand {
        // Byte contents are compared, not array references.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            other as ShareProfile
            return displayName == other.displayName &&
                fileName == other.fileName &&
                Arrays.equals(bytes, other.bytes)
        }

        /**
         * Arrays.hashCode hashes the byte contents, so commands that are equal always get equal
         * hashes; 31 mixes each field into the result.
         */
        override fun hashCode(): Int {
            var result = displayName.hashCode()
            result = 31 * result + fileName.hashCode()
            result = 31 * result + Arrays.hashCode(bytes)
            return result
        }
    }
}
