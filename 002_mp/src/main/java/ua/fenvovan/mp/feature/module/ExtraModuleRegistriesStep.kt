/*
 * Draws the screens for managing extra module registries: a list of the added registries, an add
 * dialog that checks a URL before it can be added, a details dialog for one registry's
 * downloadable modules, and a delete confirmation. Every composable gets its data (URL, checking
 * flag, preview, selection, errors) as parameters and reports user actions through callbacks, so
 * the caller drives the check, preview and add sequence. Beyond that, they remember only scroll
 * state and derived lists. The details dialog resolves its type and language labels once and
 * shares them with buildExtraRegistryDetailsCopyText, so the screen and the copied text show the
 * same values in the same order.
 */
package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.dialog.managedListItemGestures
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistry
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistryEntry
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.common_cancel
import ua.fenvovan.mp.shared.generated.resources.common_ok
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_registry_add
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_registry_add_title
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_registry_already_added
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_registry_check
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_registry_copy_cd
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_registry_delete_confirm
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_registry_delete_confirm_many
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_registry_description_label
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_registry_details
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_registry_empty
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_registry_file_name_label
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_registry_modules_count
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_registry_url_hint

/** Lists the added extra module registries, or an empty-list message when there are none. */
@Composable
fun ExtraModuleRegistriesStep(
    registries: List<ExtraModuleRegistry>,
    selectionMode: Boolean,
    selectedFileNames: Set<String>,
    errorMessage: String?,
    onEnterSelection: (ExtraModuleRegistry) -> Unit,
    onToggleSelection: (ExtraModuleRegistry) -> Unit,
    onShowModules: (ExtraModuleRegistry) -> Unit
) {
    val colors = interfaceStyleColors()
    // With no registries, errorMessage replaces the empty-list text rather than appearing beside
    // it, so a failed load with nothing added shows only the error.
    if (registries.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(dialogContentPadding()),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)
        ) {
            EmptyListMessage(
                errorMessage
                    ?: stringResource(Res.string.module_management_extra_registry_empty)
            )
        }
        // Returning early keeps the list, its scroll state and the scrollbar out of the
        // composition while there is nothing to list.
        return
    }
    // The same state is passed to LazyColumn and LazyListScrollBar, which lets the bar follow the
    // list's scroll position.
    val listState = rememberLazyListState()
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = dialogListBodyPadding()
        ) {
            // When registries exist, the error is shown as the first list item instead of
            // replacing the list, so it scrolls away with the rows.
            if (errorMessage != null) {
                item {
                    Text(
                        text = errorMessage,
                        modifier = Modifier.fillMaxWidth().padding(dialogListItemPadding()),
                        color = colors.ancillaryText,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Rows are keyed by fileName, and selection is also matched by fileName, so a registry
            // stays selected and keeps its item identity while the list changes. LazyColumn
            // requires unique keys, so fileName must be unique within registries.
            items(registries, key = { registry -> registry.fileName }) { registry ->
                ExtraModuleRegistryRow(
                    registry = registry,
                    selectionMode = selectionMode,
                    selectedInActionMode = registry.fileName in selectedFileNames,
                    onEnterSelection = { onEnterSelection(registry) },
                    onToggleSelection = { onToggleSelection(registry) },
                    onShowModules = { onShowModules(registry) }
                )
            }
        }
        // The scrollbar is declared after the list inside the Box, which draws it on top of the
        // list.
        LazyListScrollBar(listState)
    }
}

/**
 * Draws one registry row: its file name, then a details line with description, module count and
 * URL. The row passes its three callbacks and selectionMode to managedListItemGestures, which
 * decides which callback a gesture triggers.
 */
@Composable
internal fun ExtraModuleRegistryRow(
    registry: ExtraModuleRegistry,
    selectionMode: Boolean,
    selectedInActionMode: Boolean,
    onEnterSelection: () -> Unit,
    onToggleSelection: () -> Unit,
    onShowModules: () -> Unit
) {
    val colors = interfaceStyleColors()
    // This count is recomputed on every recomposition of the row; it is the number of entries
    // downloadableModules returns, e.g. 4 entries gives 4 in the details text.
    val count = registry.downloadableModules().size
    // The format arguments are positional, so the details resource must use description, count and
    // url in this order.
    val details = stringResource(
        Res.string.module_management_extra_registry_details,
        registry.description,
        count,
        registry.url
    )
    // Modifier order matters: the background and gestures come before padding, so both the
    // highlight and the touch area cover the whole row, padding included.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (selectedInActionMode) Modifier.background(colors.selectionBackground) else Modifier
            )
            .managedListItemGestures(
                selectionMode = selectionMode,
                onSelectForApply = onShowModules,
                onToggleInSelection = onToggleSelection,
                onEnterSelection = onEnterSelection
            )
            .padding(dialogListItemPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs)
    ) {
        // The file name is kept to one line and cut with an ellipsis, so a long name cannot push
        // the details text down.
        Text(
            text = registry.fileName,
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = details,
            color = colors.ancillaryText,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** Dialog for adding an extra module registry by its URL. */
@Composable
fun ExtraRegistryAddDialog(
    url: String,
    checking: Boolean,
    preview: ExtraModuleRegistry?,
    errorMessage: String?,
    onUrlChange: (String) -> Unit,
    onCheck: () -> Unit,
    onAdd: () -> Unit,
    onDismiss: () -> Unit
) {
    val colors = interfaceStyleColors()
    // The "already_added" token is replaced with its localized message.
    val errorText = when (errorMessage) {
        "already_added" -> stringResource(Res.string.module_management_extra_registry_already_added)
        else -> errorMessage
    }
    StandardDialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top
        ) {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.module_management_extra_registry_add_title),
                onDismiss = onDismiss
            )
            Column(
                modifier = Modifier.fillMaxWidth().padding(dialogContentPadding()),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)
            ) {
                // The field is disabled while a check runs, so the URL cannot be edited mid-check.
                // Equal minLines and maxLines keep it at a fixed two-line height, and the Uri
                // keyboard type asks for a URL-style keyboard.
                InterfaceOutlinedTextField(
                    value = url,
                    onValueChange = onUrlChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(Res.string.module_management_extra_registry_url_hint)) },
                    enabled = !checking,
                    singleLine = false,
                    maxLines = 2,
                    minLines = 2,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
                )
            // The spinner appears only while checking is true. It shows up beside any error or
            // preview still being passed in.
            if (checking) {
                CircularProgressIndicator(color = colors.foreground)
            }
            // A null errorText hides this line. Any message other than the "already_added" token
            // is shown exactly as given.
            if (errorText != null) {
                Text(
                    text = errorText,
                    color = colors.ancillaryText,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The preview shows the file name and description of the registry found by the last
            // check. It is visible whenever the caller passes a non-null preview.
            if (preview != null) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs)
                ) {
                    Text(
                        text = stringResource(Res.string.module_management_extra_registry_file_name_label),
                        color = colors.ancillaryText,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = preview.fileName,
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.foreground,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs)
                ) {
                    Text(
                        text = stringResource(Res.string.module_management_extra_registry_description_label),
                        color = colors.ancillaryText,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = preview.description,
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.foreground,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm, Alignment.End),
                verticalAlignment = Alignment.Top
            ) {
                // Check is enabled only for a non-blank URL when no check is running. A URL made
                // only of spaces, for example, keeps it disabled.
                SecondaryActionButton(
                    onClick = onCheck,
                    enabled = url.isNotBlank() && !checking
                ) {
                    Text(
                        stringResource(
                            Res.string.module_management_extra_registry_check
                        )
                    )
                }
                // Add is enabled only when the caller has supplied a preview and no check is
                // running, so adding normally follows a successful check.
                PrimaryActionButton(
                    onClick = onAdd,
                    enabled = preview != null && !checking
                ) {
                    Text(
                        stringResource(
                            Res.string.module_management_extra_registry_add
                        )
                    )
                }
            }
            }
        }
    }
}

/** Dialog listing the modules offered by an extra module registry. */
@Composable
fun ExtraRegistryDetailsDialog(
    registry: ExtraModuleRegistry,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    onCopyContent: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = interfaceStyleColors()
    // Keyed on registry, the module list is fetched once per registry value rather than on every
    // recomposition. languageNames below is keyed on this list.
    val modules = remember(registry) { registry.downloadableModules() }
    // Language codes are trimmed, empty ones dropped and duplicates merged before lookup. For
    // example, modules with "en", " en " and "" produce a single lookup for "en", so each language
    // is resolved once.
    val languageNames = remember(modules, displayLanguageCode, languageDisplayNameProvider) {
        modules
            .map { it.languageCode.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .associateWith { code ->
                localizedLanguageName(code, displayLanguageCode, languageDisplayNameProvider)
            }
    }
    // The first modules.size picks the plural form and the second fills the number in the text.
    // With 3 modules, both the quantity and the shown number are 3.
    val modulesCountLabel = pluralStringResource(
        Res.plurals.module_management_extra_registry_modules_count,
        modules.size,
        modules.size
    )
    // Type labels are resolved here because stringResource is composable and cannot run inside the
    // copy button's onClick. Every module is a key, so the later getValue calls always find a
    // label.
    val moduleTypeLabels = modules.associateWith { module ->
        stringResource(module.inferKind().titleResource)
    }
    StandardDialog(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The copy action builds its text at click time from labels already resolved during
            // composition, then hands the finished string to onCopyContent.
            TaskDialogTitleHeader(
                title = registry.fileName,
                onDismiss = onDismiss,
                actions = {
                    SquareIconButton(
                        onClick = {
                            val copyText = buildExtraRegistryDetailsCopyText(
                                modulesCountLabel = modulesCountLabel,
                                modules = modules,
                                moduleTypeLabel = { module -> moduleTypeLabels.getValue(module) },
                                languageDisplayName = { languageCode ->
                                    languageNames[languageCode]
                                }
                            )
                            onCopyContent(copyText)
                        },
                        imageVector = FenvoVanIcons.copy,
                        contentDescription = stringResource(
                            Res.string.module_management_extra_registry_copy_cd
                        ),
                        tint = colors.foreground
                    )
                }
            )
            // The body is capped at 24 times spaceXl and scrolls past that. Padding is applied
            // after verticalScroll, so it scrolls with the content instead of staying fixed.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = UiDimensions.spaceXl * 24)
                    .verticalScroll(rememberScrollState())
                    .padding(dialogContentPadding()),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)
            ) {
                Text(
                    text = modulesCountLabel,
                    color = colors.foreground,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The language code is trimmed the same way as when languageNames was built, so
                // the lookup keys match. A blank code becomes null, and the language line is then
                // left out.
                modules.forEach { module ->
                    ExtraRegistryModuleDetails(
                        module = module,
                        moduleTypeLabel = moduleTypeLabels.getValue(module),
                        languageDisplayName = module.languageCode.trim()
                            .takeIf { languageCode -> languageCode.isNotEmpty() }
                            ?.let { languageCode -> languageNames[languageCode] }
                    )
                }
            }
        }
    }
}

/**
 * Builds the plain text copied from the details dialog: the count label, then one block per module
 * with abbreviation, type label, and then language, description and update date if present. For
 * example, one module with code "de", a description and a blank date gives
 * "count\n\nabbr\ntype\nGerman-name\ndescription".
 */
fun buildExtraRegistryDetailsCopyText(
    modulesCountLabel: String,
    modules: List<ExtraModuleRegistryEntry>,
    moduleTypeLabel: (ExtraModuleRegistryEntry) -> String,
    languageDisplayName: (String) -> String?
): String =
    buildString {
        append(modulesCountLabel)
        modules.forEach { module ->
            append("\n\n")
            append(module.abbreviation())
            append('\n')
            append(moduleTypeLabel(module))
            // The same trimming as in the dialog is used, so this code matches the keys of
            // languageNames.
            val languageCode = module.languageCode.trim()
            if (languageCode.isNotEmpty()) {
                append('\n')
                // When no display name is found, the trimmed raw code is copied, so the language
                // line is never lost from the text.
                append(languageDisplayName(languageCode) ?: languageCode)
            }
            // Descriptions that are empty or only whitespace are skipped, so no stray blank line
            // appears.
            if (module.description.isNotBlank()) {
                append('\n')
                append(module.description)
            }
            // A blank update date is skipped in the same way, so the block ends with the last
            // field that has content.
            if (module.updateDate.isNotBlank()) {
                append('\n')
                append(module.updateDate)
            }
        }
    }

/**
 * Shows one module in the same field order as the copy text, with one difference. The language
 * line is left out when its display name is null or blank, whereas the copy text falls back to the
 * raw code.
 */
@Composable
private fun ExtraRegistryModuleDetails(
    module: ExtraModuleRegistryEntry,
    moduleTypeLabel: String,
    languageDisplayName: String?
) {
    val colors = interfaceStyleColors()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs)
    ) {
        Text(
            text = module.abbreviation(),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = moduleTypeLabel,
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium
        )
        if (!languageDisplayName.isNullOrBlank()) {
            Text(
                text = languageDisplayName,
                color = colors.foreground,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        if (module.description.isNotBlank()) {
            Text(
                text = module.description,
                color = colors.foreground,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        if (module.updateDate.isNotBlank()) {
            Text(
                text = module.updateDate,
                color = colors.foreground,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/** Confirms removal of one or several added registries. */
@Composable
fun ExtraRegistryDeleteConfirmDialog(
    registries: List<ExtraModuleRegistry>,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // For a single registry, the message names it by description, or by fileName when the
    // description is blank. Any other size, including an empty list with a count of 0, uses the
    // count message.
    val message = if (registries.size == 1) {
        val registry = registries.first()
        stringResource(
            Res.string.module_management_extra_registry_delete_confirm,
            registry.description.ifBlank { registry.fileName }
        )
    } else {
        stringResource(
            Res.string.module_management_extra_registry_delete_confirm_many,
            registries.size
        )
    }
    // OK calls only onConfirm and Cancel calls only onDismiss. The dialog does not remove anything
    // itself.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            DestructiveActionButton(onClick = onConfirm) {
                Text(stringResource(Res.string.common_ok))
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                Text(stringResource(Res.string.common_cancel))
            }
        },
        text = {
            Text(
                text = message,
                color = interfaceStyleColors().foreground,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    )
}
