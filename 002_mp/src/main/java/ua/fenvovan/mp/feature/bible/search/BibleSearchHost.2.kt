package ua.fenvovan.mp.feature.bible.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.di.BibleSearchFeatureDependencies
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_search_selected_modules_title

/**
 * Modal picker for the Bible modules that Bible Search looks through, grouped by language.
 * [onConfirm] receives the excluded module abbreviations.
 */
@Composable
private fun SelectedModulesPicker(
    dependencies: BibleSearchFeatureDependencies,
    hostSize: IntSize,
    initiallyExcluded: Set<String>,
    onConfirm: (List<String>) -> Unit,
    onCancel: () -> Unit,
) {
    val modules = remember { mutableStateOf<List<InstalledModule>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    LaunchedEffect(dependencies) {
        // Reset on every new dependencies value, so a reload shows the loading state again.
        loading.value = true
        // A failed listing becomes an empty list, so the picker shows no modules instead of
        // throwing, and loading is still cleared below.
        modules.value = runCatching {
            dependencies.moduleCatalogRepository.listInstalledModules(ModuleKind.BIBLE)
        }.getOrDefault(emptyList())
        loading.value = false
    }
    // Language names are shown in the system language rather than the app locale.
    val systemLocaleProvider = dependencies.systemLocaleProvider
    // Read once per provider, not on every recomposition.
    val displayLanguageCode = remember(systemLocaleProvider) {
        dependencies.systemLocaleProvider.systemLanguageCode()
    }
    val installedModules = modules.value
    // Only exclusions that still match an installed module are passed on.
    val effectiveInitiallyExcluded = remember(initiallyExcluded, installedModules) {
        initiallyExcluded.filter { abbr -> modules.value.any { it.abbreviation == abbr } }.toSet()
    }
    ModulesSelectionByLanguageHost(
        strings = dependencies.modulesSelectionByLanguage,
        hostSize = hostSize,
        title = stringResource(Res.string.bible_search_selected_modules_title),
        installedModules = modules.value,
        displayLanguageCode = displayLanguageCode,
        initiallyExcluded = effectiveInitiallyExcluded,
        loading = loading.value,
        onConfirm = onConfirm,
        onCancel = onCancel,
    )
}
