package ua.fenvovan.mp.domain.profile

import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayout
import kotlin.random.Random

/**
 * The [Profile.deviceSettingsTemplate] carried by a profile: a device-local workspace layout and
 * per-device settings that a device adopts at most once per push (see
 * [DeviceWorkspace.lastAdoptedPushId]).
 */
public data class DeviceSettingsTemplate(
    public val workspaceLayout: WorkspaceLayout,
    public val settings: ProfileDeviceSettings,
    /** When this template was written. */
    public val updatedAt: String,
    /**
     * Identifies the push that published this template; a device adopts the template when this id
     * differs from the one it last adopted. Null when adoption does not apply.
     */
    public val pushId: String? = null,
) {
    /** True when this template carries a push the current device has not adopted yet. */
    public fun isPendingFor(lastAdoptedPushId: String?): Boolean =
        pushId != null && pushId != lastAdoptedPushId

    /**
     * newPushId maps the signed Long onto its unsigned bits, so negatives still give plain hex: -1
     * becomes "ffffffffffffffff". Padding fixes the width at 16: 255 becomes "00000000000000ff".
     * from leaves pushId null by default, and isPendingFor is never true for a null push id.
     */
    public companion object {
        /**
         * A fresh push id: a random 64-bit value as 16 zero-padded hex characters. It only has to
         * differ from the last id a device adopted.
         */
        public fun newPushId(): String =
            Random.nextLong().toULong().toString(radix = 16).padStart(16, '0')

        /** A template sampled from a workspace's layout and the given settings. */
        public fun from(
            deviceWorkspace: DeviceWorkspace,
            settings: ProfileDeviceSettings,
            now: String,
            pushId: String? = null,
        ): DeviceSettingsTemplate = DeviceSettingsTemplate(
            workspaceLayout = deviceWorkspace.workspaceLayout,
            settings = settings,
            updatedAt = now,
            pushId = pushId,
        )
    }
}
