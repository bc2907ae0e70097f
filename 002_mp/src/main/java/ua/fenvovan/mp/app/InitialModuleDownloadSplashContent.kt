/*
 * Renders the body of the startup splash that tracks the first module download, driven entirely by
 * one InitialModuleDownloadProgress snapshot passed in by the caller. The top-level composable
 * stacks a spinner (while work is pending), a cancel button and a scrollable list of stage rows,
 * inserting indented per-module rows beneath the DOWNLOADING_MODULES stage. Stage text comes from
 * the label extension, which appends the detected system language or chosen Bible abbreviation
 * once the snapshot carries them, while module rows use ModuleKind.title for their group name.
 * Both row kinds share one status indicator, so updating the screen only requires passing a new
 * progress value.
 */
package ua.fenvovan.mp.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadModuleProgress
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadProgress
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadStage
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadStageProgress
import ua.fenvovan.mp.feature.module.localizedLanguageName
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.app_startup_initial_download_determining_language
import ua.fenvovan.mp.shared.generated.resources.app_startup_initial_download_downloading_modules
import ua.fenvovan.mp.shared.generated.resources.app_startup_initial_download_finding_defaults
import ua.fenvovan.mp.shared.generated.resources.app_startup_initial_download_module_item
import ua.fenvovan.mp.shared.generated.resources.app_startup_initial_download_opening_bible
import ua.fenvovan.mp.shared.generated.resources.app_startup_initial_download_registry
import ua.fenvovan.mp.shared.generated.resources.module_management_bible_modules_group
import ua.fenvovan.mp.shared.generated.resources.module_management_bundle_modules_group
import ua.fenvovan.mp.shared.generated.resources.module_management_commentary_modules_group
import ua.fenvovan.mp.shared.generated.resources.module_management_cross_reference_modules_group
import ua.fenvovan.mp.shared.generated.resources.module_management_devotion_modules_group
import ua.fenvovan.mp.shared.generated.resources.module_management_dictionary_modules_group
import ua.fenvovan.mp.shared.generated.resources.module_management_reading_plan_modules_group
import ua.fenvovan.mp.shared.generated.resources.module_management_subheadings_modules_group

@Composable
internal fun InitialModuleDownloadSplashContent(
    progress: InitialModuleDownloadProgress,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    onCancelImportLocally: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = interfaceStyleColors()
    val scrollState = rememberScrollState()
    // True only when there is no error and at least one stage is unfinished; an error hides the
    // spinner even with stages pending, and an empty stages list gives false because any on an
    // empty list is false.
    val isDownloadInProgress = progress.errorMessage == null && progress.stages.any { !it.completed }

    // Keep the latest rows visible as the list grows.
    LaunchedEffect(progress, scrollState.maxValue) {
        // Keyed on progress and maxValue, the effect reruns when a new snapshot arrives or the
        // content grows; maxValue is 0 while everything fits, so there is nothing to scroll.
        if (scrollState.maxValue > 0) {
            scrollState.animateScrollTo(scrollState.maxValue)
        }
    }

    Column(modifier = modifier) {
        // The spinner box reserves its 16dp bottom padding only while shown, so the button moves
        // up once downloading finishes or fails.
        if (isDownloadInProgress) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = tokens.selectionForeground,
                    strokeWidth = 2.5.dp,
                )
            }
        }
        // The cancel button is shown in every state, including after an error or after all stages
        // complete.
        PrimaryActionButton(
            onClick = onCancelImportLocally,
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            content = cancelImportLocallyButtonLabel,
        )
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Stage rows keep the order of progress.stages; the snapshot, not this code, decides
            // which stages appear.
            progress.stages.forEach { stageProgress ->
                InitialModuleDownloadStageRow(
                    label = stageProgress.stage.label(progress, displayLanguageCode, languageDisplayNameProvider),
                    completed = stageProgress.completed,
                )
                // Module rows hang off this one stage, so if the snapshot omits
                // DOWNLOADING_MODULES, no module rows are drawn at all.
                if (stageProgress.stage == InitialModuleDownloadStage.DOWNLOADING_MODULES) {
                    // Finished downloads come first and the in-flight one last; for example two
                    // finished modules plus a current one yield three rows, with the active module
                    // at the bottom where auto-scroll lands.
                    val moduleRows = buildList {
                        addAll(progress.moduleDownloads)
                        progress.currentModuleDownload?.let(::add)
                    }
                    moduleRows.forEach { module ->
                        InitialModuleDownloadModuleRow(module, displayLanguageCode)
                    }
                }
            }
            // The error is placed inside the scrolling column after every stage, so the
            // auto-scroll effect brings it into view.
            progress.errorMessage?.let { message ->
                ErrorMessage(message, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/**
 * A fixed 16dp box makes the check icon and the bullet take the same width, keeping labels in
 * stage and module rows aligned.
 */
@Composable
private fun InitialModuleDownloadStatusIndicator(completed: Boolean) {
    val tokens = interfaceStyleColors()
    Box(
        modifier = Modifier.size(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (completed) {
            // The check is decorative, hence the null content description; completion is conveyed
            // only visually.
            Icon(
                imageVector = FenvoVanIcons.checkBold,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = tokens.selectionForeground,
            )
        } else {
            Text(
                text = "•",
                style = MaterialTheme.typography.bodySmall,
                color = tokens.ancillaryText,
            )
        }
    }
}

@Composable
private fun InitialModuleDownloadStageRow(label: String, completed: Boolean) {
    val tokens = interfaceStyleColors()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Top alignment keeps the indicator beside the first line when a long label wraps.
        InitialModuleDownloadStatusIndicator(completed = completed)
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = tokens.ancillaryText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun InitialModuleDownloadModuleRow(
    module: InitialModuleDownloadModuleProgress,
    displayLanguageCode: String,
) {
    val tokens = interfaceStyleColors()
    // The 16dp start padding indents module rows under their stage row, reusing the same indicator
    // and text styling.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        InitialModuleDownloadStatusIndicator(completed = module.completed)
        Text(
            text = stringResource(
                Res.string.app_startup_initial_download_module_item,
                module.kind.title(),
                module.abbreviation,
                module.description,
            ),
            modifier = Modifier.weight(1f),
            color = tokens.ancillaryText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun InitialModuleDownloadStage.label(
    progress: InitialModuleDownloadProgress,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
): String =
    when (this) {
        InitialModuleDownloadStage.DOWNLOADING_REGISTRY ->
            stringResource(Res.string.app_startup_initial_download_registry)

        // Until the snapshot reports systemLanguage the plain label is shown; afterwards it
        // becomes "label: name", with the name resolved by localizedLanguageName in
        // displayLanguageCode, optionally through the provider.
        InitialModuleDownloadStage.DETERMINING_SYSTEM_LANGUAGE -> {
            val label = stringResource(Res.string.app_startup_initial_download_determining_language)
            val language = progress.systemLanguage
            if (language == null) {
                label
            } else {
                "$label: ${localizedLanguageName(language, displayLanguageCode, languageDisplayNameProvider)}"
            }
        }

        InitialModuleDownloadStage.FINDING_DEFAULT_MODULES ->
            stringResource(Res.string.app_startup_initial_download_finding_defaults)

        InitialModuleDownloadStage.DOWNLOADING_MODULES ->
            stringResource(Res.string.app_startup_initial_download_downloading_modules)

        // Same pattern as the language stage: once selectedBibleModuleAbbreviation is set, the
        // label gains ": " and that abbreviation.
        InitialModuleDownloadStage.OPENING_BIBLE_MODULE -> {
            val label = stringResource(Res.string.app_startup_initial_download_opening_bible)
            val module = progress.selectedBibleModuleAbbreviation
            if (module == null) {
                label
            } else {
                "$label: $module"
            }
        }
    }

/**
 * Used as an expression, this when must cover every ModuleKind, so adding a constant to ModuleKind
 * stops compilation until it is given a group title here.
 */
@Composable
private fun ModuleKind.title(): String =
    when (this) {
        ModuleKind.BIBLE -> stringResource(Res.string.module_management_bible_modules_group)
        ModuleKind.DICTIONARY -> stringResource(Res.string.module_management_dictionary_modules_group)
        ModuleKind.SUBHEADINGS -> stringResource(Res.string.module_management_subheadings_modules_group)
        ModuleKind.CROSS_REFERENCES -> stringResource(Res.string.module_management_cross_reference_modules_group)
        ModuleKind.COMMENTARY -> stringResource(Res.string.module_management_commentary_modules_group)
        ModuleKind.READING_PLAN -> stringResource(Res.string.module_management_reading_plan_modules_group)
        ModuleKind.BUNDLE -> stringResource(Res.string.module_management_bundle_modules_group)
        ModuleKind.DEVOTION -> stringResource(Res.string.module_management_devotion_modules_group)
    }
