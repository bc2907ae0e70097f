/*
 * Shows a subheadings settings dialog for one Bible module, built on the shared by-language module
 * picker. A launched effect loads the Bible's info and the installed subheadings modules,
 * localizes their descriptions, adds the Bible's built-in subheadings when present, and publishes
 * the sorted list with a loading flag. From that list and the profile prefs it derives which
 * modules start unchecked and the language label shown above the list. The three switches hand a
 * changed copy of the prefs to onProfilePrefsChanged at once, while the module choice is written
 * only on confirm, merged into the entry for the Bible's language, before the dialog is dismissed.
 */
package ua.fenvovan.mp.feature.subheading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.di.SubheadingsFeatureDependencies
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.subheading.isShowingSubheadingsSet
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageHost
import ua.fenvovan.mp.feature.module.localizedLanguageName
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_built_in_subheadings_replace_other_subheadings
import ua.fenvovan.mp.shared.generated.resources.check_box_show_subheadings
import ua.fenvovan.mp.shared.generated.resources.check_box_show_subheadings_in_same_language_only
import ua.fenvovan.mp.shared.generated.resources.label_list_of_subheadings_to_show
import ua.fenvovan.mp.shared.generated.resources.title_subheadings_settings

/**
 * Prefs are never changed here directly; each edit builds a copy and hands it to
 * onProfilePrefsChanged, so the caller must pass the updated prefs back before the switches and
 * the unchecked set show the change.
 */
@Composable
fun SubheadingsSettingsAndModulesPickerHost(
    dependencies: SubheadingsFeatureDependencies,
    hostSize: IntSize,
    bibleModuleAbbreviation: String,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm handler launches its merge and dismissal in this scope, which is tied to this
    // composition.
    val scope = rememberCoroutineScope()
    // The list starts empty and the loading flag starts true, so the picker shows its loading
    // state until the effect below finishes.
    var modules by remember { mutableStateOf<List<InstalledModule>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Stays empty if the Bible info fails to load; it is also the key used in excludedByLanguage.
    var bibleLanguage by remember { mutableStateOf("") }

    // A change of any key cancels the running load and starts a new one.
    LaunchedEffect(dependencies, bibleModuleAbbreviation, profilePrefs.localizationLanguage) {
        loading = true
        // A failing loadInfo becomes null, leaving the language and built-in description empty.
        // runCatching also catches cancellation, so ensureActive rethrows it before a cancelled
        // run writes state.
        val bibleInfo = runCatching { dependencies.moduleDataSource.loadInfo(bibleModuleAbbreviation) }.getOrNull()
        ensureActive()
        bibleLanguage = bibleInfo?.language.orEmpty()
        // A failing catalog query yields an empty list rather than aborting the load.
        val installedModules = runCatching {
            dependencies.moduleCatalogRepository.listInstalledModules(ModuleKind.SUBHEADINGS)
        }.getOrDefault(emptyList())
        // Each description is replaced by its text for the language computed from the prefs and
        // the system language code.
        val appLang = profilePrefs.appLocalizationLanguage(dependencies.systemLocaleProvider.systemLanguageCode())
        val localizedInstalledModules = installedModules.map { module ->
            module.copy(description = module.descriptionForLanguage(appLang))
        }
        // Treated as absent when the check fails.
        val builtInPresent = runCatching { dependencies.subheadingsRepository.isBuiltInSubheadingsPresent(bibleModuleAbbreviation) }.getOrDefault(false)
        ensureActive()
        // Built-in subheadings of the Bible module are listed as a module of their own
        val resultModules = if (
            builtInPresent &&
            localizedInstalledModules.none { it.abbreviation.equals(bibleModuleAbbreviation, ignoreCase = true) }
        ) {
            // The extra entry is added only when no installed module already has the Bible's
            // abbreviation, ignoring case. For example, Bible "KJV" with an installed "kjv" module
            // adds nothing. The entry takes the Bible's language and description.
            localizedInstalledModules + InstalledModule(
                kind = ModuleKind.SUBHEADINGS,
                abbreviation = bibleModuleAbbreviation,
                language = bibleLanguage,
                description = bibleInfo?.description.orEmpty(),
            )
        } else {
            localizedInstalledModules
        }
        // Natural string order, so upper-case abbreviations sort before lower-case ones, e.g.
        // "NIV" before "esv".
        modules = resultModules.sortedBy { it.abbreviation }
        loading = false
    }

    // Modules the prefs do not show for the Bible language become the picker's initially unchecked
    // set. It is recomputed when the list, the exclusion map or the language changes.
    val initialExcludedModules = remember(modules, profilePrefs.subheading.excludedByLanguage, bibleLanguage) {
        modules.map { it.abbreviation }
            .filterNot { moduleAbbreviation ->
                profilePrefs.isShowingSubheadingsSet(bibleLanguage, moduleAbbreviation)
            }
            .toSet()
    }
    // Remembered per provider instance; it serves as the display language for language names and
    // for the picker.
    val displayLanguage = remember(dependencies.systemLocaleProvider) {
        dependencies.systemLocaleProvider.systemLanguageCode()
    }
    // Empty when the Bible language is blank, which also hides the label under the switches.
    val languageName = remember(bibleLanguage, displayLanguage, dependencies.modulesSelectionByLanguage.languageDisplayNameProvider) {
        bibleLanguage.takeIf { it.isNotBlank() }?.let { language ->
            localizedLanguageName(
                languageCode = language,
                displayLanguageCode = displayLanguage,
                provider = dependencies.modulesSelectionByLanguage.languageDisplayNameProvider,
            )
        }.orEmpty()
    }
    // Read from the current prefs on each recomposition; while it is off, the other two switches
    // are disabled.
    val showSubheadings = profilePrefs.bible.interaction.bibleShownFeatures.showSubheadings

    ModulesSelectionByLanguageHost(
        dependencies = dependencies.modulesSelectionByLanguage,
        hostSize = hostSize,
        title = buildString {
            // The title is the string resource followed by " - " and the abbreviation, e.g. "… -
            // KJV"; a blank abbreviation leaves only the string resource.
            append(stringResource(Res.string.title_subheadings_settings))
            if (bibleModuleAbbreviation.isNotBlank()) {
                append(" - ")
                append(bibleModuleAbbreviation)
            }
        },
        modules = modules,
        displayLanguageCode = displayLanguage,
        initiallyExcludedAbbreviations = initialExcludedModules,
        loading = loading,
        listHeaderContent = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp)
                    .padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // Copies each nested level down to showSubheadings. The callback fires only when
                // the copy differs from the current prefs.
                SubheadingsSettingSwitch(
                    label = stringResource(Res.string.check_box_show_subheadings),
                    checked = showSubheadings,
                    enabled = true,
                    onCheckedChange = { checked ->
                        val updatedProfilePrefs = profilePrefs.copy(
                            bible = profilePrefs.bible.copy(
                                interaction = profilePrefs.bible.interaction.copy(
                                    bibleShownFeatures = profilePrefs.bible.interaction.bibleShownFeatures.copy(
                                        showSubheadings = checked,
                                    ),
                                ),
                            ),
                        )
                        if (updatedProfilePrefs != profilePrefs) {
                            onProfilePrefsChanged(updatedProfilePrefs)
                        }
                    },
                )
                // When disabled, the switch still shows its stored value.
                SubheadingsSettingSwitch(
                    label = stringResource(Res.string.check_box_show_subheadings_in_same_language_only),
                    checked = profilePrefs.subheading.matchingLanguageOnly,
                    enabled = showSubheadings,
                    onCheckedChange = { checked ->
                        val updatedProfilePrefs = profilePrefs.copy(
                            subheading = profilePrefs.subheading.copy(matchingLanguageOnly = checked),
                        )
                        if (updatedProfilePrefs != profilePrefs) {
                            onProfilePrefsChanged(updatedProfilePrefs)
                        }
                    },
                )
                SubheadingsSettingSwitch(
                    label = stringResource(Res.string.check_box_built_in_subheadings_replace_other_subheadings),
                    checked = profilePrefs.subheading.builtinReplacingOthers,
                    enabled = showSubheadings,
                    onCheckedChange = { checked ->
                        val updatedProfilePrefs = profilePrefs.copy(
                            subheading = profilePrefs.subheading.copy(builtinReplacingOthers = checked),
                        )
                        if (updatedProfilePrefs != profilePrefs) {
                            onProfilePrefsChanged(updatedProfilePrefs)
                        }
                    },
                )
                // Shown only when the Bible language resolved to a non-blank name.
                if (languageName.isNotBlank()) {
                    Text(
                        text = "${stringResource(Res.string.label_list_of_subheadings_to_show)}: $languageName",
                        modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 4.dp),
                        color = interfaceStyleColors().ancillaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        onConfirm = { excludedModules ->
            scope.launch {
                // The modules the picker offered. For these, the user's choice replaces whatever
                // the prefs stored.
                val allModuleAbbreviations = modules.map { it.abbreviation }.toSet()
                // Exclusions stored for this Bible language; empty when there are none.
                val existingExcluded = profilePrefs.subheading.excludedByLanguage[bibleLanguage].orEmpty()
                // Exclusions of modules that are not in the list now are kept
                val mergedExcluded = (excludedModules + existingExcluded.filterNot(allModuleAbbreviations::contains)).sorted()
                val updatedExclusions = profilePrefs.subheading.excludedByLanguage.toMutableMap()
                // Example: with list {A, B, C}, stored [B, X], and the user leaving only A
                // unchecked, the merged list is [A, X]. An empty merge removes the language key
                // rather than storing an empty list.
                if (mergedExcluded.isEmpty()) {
                    updatedExclusions.remove(bibleLanguage)
                } else {
                    updatedExclusions[bibleLanguage] = mergedExcluded
                }
                val updatedProfilePrefs = profilePrefs.copy(
                    subheading = profilePrefs.subheading.copy(excludedByLanguage = updatedExclusions),
                )
                // Unchanged exclusions skip the callback, but the dialog is dismissed either way.
                if (updatedProfilePrefs != profilePrefs) {
                    onProfilePrefsChanged(updatedProfilePrefs)
                }
                onDismiss()
            }
        },
        onCancel = onDismiss,
    )
}

/**
 * Wraps SettingsSwitchRow with the small text style and horizontal padding shared by the three
 * header switches.
 */
@Composable
private fun SubheadingsSettingSwitch(
    checked: Boolean,
    enabled: Boolean,
    label: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    SettingsSwitchRow(
        checked = checked,
        label = label,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 8.dp),
        textStyle = MaterialTheme.typography.bodySmall,
    )
}
