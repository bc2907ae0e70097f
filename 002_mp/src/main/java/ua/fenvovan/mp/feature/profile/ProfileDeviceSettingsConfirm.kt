package ua.fenvovan.mp.feature.profile

/** A pending device-settings confirmation for the profile at [path]: [action] is what it will do. */
data class ProfileDeviceSettingsConfirm(val path: String, val action: ProfileDeviceSettingsAction)
