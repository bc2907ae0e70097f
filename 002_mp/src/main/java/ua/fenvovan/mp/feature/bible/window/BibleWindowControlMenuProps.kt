/*
 * Carries what a window's control menu needs: the shown Bible features, module capabilities, and
 * callbacks for toggling features, copying settings to other windows and managing a module's
 * stored feature set.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures

/**
 * Callers must supply shownFeatures and onShownFeatureToggled. Every other Boolean defaults to
 * false except forThisWindowOnly, which defaults to true, and every other callback defaults to a
 * no-op.
 */
data class BibleWindowControlMenuProps(
    val shownFeatures: BibleShownFeatures,
    val moduleContainsStrongNumbers: Boolean = false,
    val singleChapterEnabled: Boolean = false,
    val forThisWindowOnly: Boolean = true,
    val onForThisWindowOnlyChanged: (Boolean) -> Unit = {},
    val moduleAbbreviation: String = "",
    val moduleShownFeaturesStored: Boolean = false,
    val moduleShownFeaturesEngaged: Boolean = false,
    val onCopySettingsToOtherWindows: (forceEngage: Boolean) -> Unit = {},
    val onModuleShownFeaturesCreated: () -> Unit = {},
    val onModuleShownFeaturesEngaged: (turnOn: Boolean) -> Unit = {},
    val onModuleShownFeaturesDeleted: () -> Unit = {},
    val onShownFeatureToggled: (action: String) -> Unit,
    val onShownFeatureLongPressed: (action: String) -> Unit = {},
)
