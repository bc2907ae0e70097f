package ua.fenvovan.mp.workspace.settings

/** Type of a row returned by the settings search filter. */
enum class SettingsSearchRowKind { ENTRY, POINTER }
