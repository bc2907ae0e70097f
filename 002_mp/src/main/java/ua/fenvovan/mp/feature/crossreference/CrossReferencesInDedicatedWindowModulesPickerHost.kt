/*
 * Loads the installed cross-reference modules and shows a language-grouped picker for choosing
 * which ones are excluded from the dedicated window. A keyed effect fills the module list,
 * replacing each description with the one for the app's language, then clears the loading flag. On
 * confirm, the chosen exclusions are merged with stored ones for modules that are not installed.
 * The result is passed to onProfilePrefsChanged only when it differs, and the picker is always
 * dismissed.
 */
package ua.fenvovan.mp.feature.crossreference

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.di.CrossReferencesForVerseFeatureDependencies
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cross_references_for_verse_modules_for_window

@Composable
fun CrossReferencesInDedicatedWindowModulesPickerHost(
    dependencies: CrossReferencesForVerseFeatureDependencies,
    hostSize: IntSize,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var modules by remember { mutableStateOf<List<InstalledModule>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // Reruns when the dependencies or the localization language change, so the descriptions follow
    // a language switch.
    LaunchedEffect(dependencies, profilePrefs.localizationLanguage) {
        loading = true
        val appLocalizationLanguage = profilePrefs.appLocalizationLanguage(
            dependencies.systemLocaleProvider.systemLanguageCode(),
        )
        // A failing repository call leaves an empty list rather than an error.
        modules = runCatching {
            dependencies.moduleCatalogRepository.listInstalledModules(ModuleKind.CROSS_REFERENCES)
        }.getOrDefault(emptyList())
            .map { it.copy(description = it.descriptionForLanguage(appLocalizationLanguage)) }
        loading = false
    }

    // Keying on modules rebuilds the initial set after loading, so the picker is seeded again once
    // the list arrives.
    val initiallyExcluded = remember(
        modules,
        profilePrefs.crossReference.abbreviationsExcludedInSeparateWindow,
    ) {
        profilePrefs.crossReference.abbreviationsExcludedInSeparateWindow.toSet()
    }

    ModulesSelectionByLanguageHost(
        dependencies = dependencies.modulesSelectionByLanguage,
        hostSize = hostSize,
        title = stringResource(Res.string.cross_references_for_verse_modules_for_window),
        modules = modules,
        displayLanguageCode = remember(dependencies.systemLocaleProvider) {
            dependencies.systemLocaleProvider.systemLanguageCode()
        },
        initiallyExcludedAbbreviations = initiallyExcluded,
        loading = loading,
        onConfirm = { excluded ->
            scope.launch {
                // Exclusions of modules that are not installed are kept as they were
                val nextExcluded = (
                    excluded +
                        profilePrefs.crossReference.abbreviationsExcludedInSeparateWindow
                            .filterNot { abbreviation ->
                                abbreviation in modules.map { it.abbreviation }.toSet()
                            }
                    ).sorted()
                // For example, with stored exclusions [A, X], installed modules A and B, and B
                // chosen, A is dropped and X is kept, giving [B, X].
                val nextPrefs = profilePrefs.copy(
                    crossReference = profilePrefs.crossReference.copy(
                        abbreviationsExcludedInSeparateWindow = nextExcluded,
                    ),
                )
                // Sorting gives a fixed order, so equal selections compare equal and no change is
                // reported.
                if (nextPrefs != profilePrefs) onProfilePrefsChanged(nextPrefs)
                onDismiss()
            }
        },
        onCancel = onDismiss,
    )
}
