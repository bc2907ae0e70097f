/*
 * Groups the result of a legacy profile import: the profile, workspace and app state may each be
 * null, and diagnostics are always present as a list.
 */
package ua.fenvovan.mp.data.profile

import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnostic

data class LegacyProfileImportResult(
    val profile: Profile?,
    val deviceWorkspace: DeviceWorkspace?,
    val deviceAppState: DeviceAppState?,
    val diagnostics: List<SettingsDiagnostic>,
)
