package ua.fenvovan.mp.feature.profile

/** What a device-settings confirmation will do with a profile's settings: push them, or adopt them. */
enum class ProfileDeviceSettingsAction { PUSH, ADOPT }
