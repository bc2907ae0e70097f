/*
 * Immutable data-class bundle of appearance content, style names, languages, installed module
 * pairs and a default style, carried together as one value.
 */
package ua.fenvovan.mp.feature.style

import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent

data class AppearanceStyleAutoSelectOpenContext(
    val appearance: AppearanceProfileContent,
    val styleNames: List<String>,
    val autoSelectLanguages: List<String>,
    val installedBibleModules: List<Pair<String, String>>,
    val displayLanguageCode: String,
    val defaultStyleName: String,
)
