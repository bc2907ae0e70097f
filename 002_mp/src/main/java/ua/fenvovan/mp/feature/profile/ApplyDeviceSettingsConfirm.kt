/*
 * Sends a confirmed device-settings action to the profile repository, with the chosen profile path
 * and the current time.
 */
package ua.fenvovan.mp.feature.profile

// Подтверждение push/adopt настроек устройства.
internal suspend fun ProfilesViewModel.applyDeviceSettingsConfirm(
    confirm: ProfileDeviceSettingsConfirm,
) {
    when (confirm.action) {
        // Any exception from either repository call reaches the caller, unlike the guarded deletes
        // and imports.
        ProfileDeviceSettingsAction.PUSH ->
            profileRepository.pushDeviceSettings(confirm.path, now())
        ProfileDeviceSettingsAction.ADOPT ->
            profileRepository.adoptDeviceSettingsTemplate(confirm.path, now())
    }
}
