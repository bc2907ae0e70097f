/*
 * Renders a dialog for configuring automatic appearance-style selection, one half by language and
 * one by module. The screen holds no settings of its own. It reads AppearanceStyleAutoSelectState
 * and turns each user action into an AppearanceStyleAutoSelectUiEvent sent through onEvent, so the
 * caller applies every change and passes back new state. Both halves use one section composable: a
 * switch, an add button, and a scrollable list of entries, each with a style combo box and a
 * remove button. The add button opens a searchable picker over the addable entries. Choosing an
 * entry there emits the add event and closes the picker. Only picker visibility and the search
 * query are kept locally.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.ModuleComboRow
import ua.fenvovan.mp.common.ui.control.ScrollColumnScrollBar
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.rememberModuleAbbreviationColumnWidth
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_auto_select_add_cd
import ua.fenvovan.mp.shared.generated.resources.appearance_style_auto_select_by_language
import ua.fenvovan.mp.shared.generated.resources.appearance_style_auto_select_by_module
import ua.fenvovan.mp.shared.generated.resources.appearance_style_auto_select_remove_cd
import ua.fenvovan.mp.shared.generated.resources.appearance_style_auto_select_select_language
import ua.fenvovan.mp.shared.generated.resources.appearance_style_auto_select_select_module
import ua.fenvovan.mp.shared.generated.resources.appearance_style_auto_select_title
import ua.fenvovan.mp.shared.generated.resources.interface_combo_style_label
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd

/**
 * Stacks the language section, a divider and the module section inside the task dialog scaffold.
 * Both the header close action and the scaffold dismissal call the same onDismiss.
 */
@Composable
fun AppearanceStyleAutoSelectScreen(
    hostSize: IntSize,
    state: AppearanceStyleAutoSelectState,
    onEvent: (AppearanceStyleAutoSelectUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    TrackUiOverlay()
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onDismiss,
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.appearance_style_auto_select_title),
                onDismiss = onDismiss,
            )
        },
        contentPadding = PaddingValues(start = windowMarginDp(), end = windowMarginDp()),
    ) {
        // Each callback below is wrapped in remember keyed on onEvent. The section then gets the
        // same lambda instances across recompositions until the caller passes a different onEvent.
        val languageTitle = stringResource(Res.string.appearance_style_auto_select_by_language)
        val languagePickerTitle = stringResource(Res.string.appearance_style_auto_select_select_language)
        val onAutoSelectByLanguageChanged = remember(onEvent) {
            { enabled: Boolean ->
                onEvent(AppearanceStyleAutoSelectUiEvent.AutoSelectByLanguageChanged(enabled))
            }
        }
        val onLanguageStyleChanged = remember(onEvent) {
            { id: String, styleName: String ->
                onEvent(AppearanceStyleAutoSelectUiEvent.LanguageStyleChanged(id, styleName))
            }
        }
        val onLanguageAdded = remember(onEvent) {
            { id: String ->
                onEvent(AppearanceStyleAutoSelectUiEvent.LanguageEntryAdded(id))
            }
        }
        val onLanguageRemoved = remember(onEvent) {
            { id: String ->
                onEvent(AppearanceStyleAutoSelectUiEvent.LanguageEntryRemoved(id))
            }
        }
        // Both sections get weight 1f, so they split the height left after the header and divider
        // equally. Both receive the same state.styleNames list of choices.
        AppearanceStyleAutoSelectSection(
            title = languageTitle,
            pickerTitle = languagePickerTitle,
            enabled = state.autoSelectByLanguage,
            onEnabledChanged = onAutoSelectByLanguageChanged,
            entries = state.languageEntries,
            styleNames = state.styleNames,
            addableEntries = state.addableLanguages,
            onEntryStyleChanged = onLanguageStyleChanged,
            onEntryAdded = onLanguageAdded,
            onEntryRemoved = onLanguageRemoved,
            modifier = Modifier.weight(1f),
        )
        // The vertical padding here is the gap between the two sections, and the separator color
        // comes from the current interface style.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = UiDimensions.dialogSectionSpacing),
            color = interfaceStyleColors().separator,
        )
        val moduleTitle = stringResource(Res.string.appearance_style_auto_select_by_module)
        val modulePickerTitle = stringResource(Res.string.appearance_style_auto_select_select_module)
        val onAutoSelectByModuleChanged = remember(onEvent) {
            { enabled: Boolean ->
                onEvent(AppearanceStyleAutoSelectUiEvent.AutoSelectByModuleChanged(enabled))
            }
        }
        val onModuleStyleChanged = remember(onEvent) {
            { id: String, styleName: String ->
                onEvent(AppearanceStyleAutoSelectUiEvent.ModuleStyleChanged(id, styleName))
            }
        }
        val onModuleAdded = remember(onEvent) {
            { id: String ->
                onEvent(AppearanceStyleAutoSelectUiEvent.ModuleEntryAdded(id))
            }
        }
        val onModuleRemoved = remember(onEvent) {
            { id: String ->
                onEvent(AppearanceStyleAutoSelectUiEvent.ModuleEntryRemoved(id))
            }
        }
        // Only this lower section gets bottom padding, because the scaffold's contentPadding sets
        // just start and end margins.
        AppearanceStyleAutoSelectSection(
            title = moduleTitle,
            pickerTitle = modulePickerTitle,
            enabled = state.autoSelectByModule,
            onEnabledChanged = onAutoSelectByModuleChanged,
            entries = state.moduleEntries,
            styleNames = state.styleNames,
            addableEntries = state.addableModules,
            onEntryStyleChanged = onModuleStyleChanged,
            onEntryAdded = onModuleAdded,
            onEntryRemoved = onModuleRemoved,
            modifier = Modifier
                .weight(1f)
                .padding(bottom = windowMarginDp()),
        )
    }
}

/**
 * Shows one auto-select group. entries are the rows already configured and addableEntries are the
 * candidates offered by the picker. The switch value only drives the switch itself, so rows stay
 * editable whether it is on or off.
 */
@Composable
private fun AppearanceStyleAutoSelectSection(
    title: String,
    pickerTitle: String,
    enabled: Boolean,
    onEnabledChanged: (Boolean) -> Unit,
    entries: List<AppearanceStyleAutoSelectEntry>,
    styleNames: List<String>,
    addableEntries: List<AppearanceStyleAutoSelectEntry>,
    onEntryStyleChanged: (String, String) -> Unit,
    onEntryAdded: (String) -> Unit,
    onEntryRemoved: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colors are read once here and handed to every row. Rows whose description is blank render a
    // plain bold label and never use the abbreviation column, so their labels must not widen it.
    val colors = interfaceStyleColors()
    // Only entries with a description are shown in the abbreviation column.
    val abbreviationWidth = rememberModuleAbbreviationColumnWidth(
        entries.filter { it.description.isNotBlank() }.map(AppearanceStyleAutoSelectEntry::label),
    )
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        // The switch takes all width left over by the weight, and the add button keeps its own
        // fixed size at the end of the row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.checkboxLabelSpacing),
        ) {
            SettingsSwitchRow(
                checked = enabled,
                label = title,
                onCheckedChange = onEnabledChanged,
                modifier = Modifier.weight(1f),
            )
            // The button is disabled when addableEntries is empty. For example, when every
            // language already has a row, the picker cannot be opened at all.
            AddEntryIconButton(
                enabled = addableEntries.isNotEmpty(),
                pickerTitle = pickerTitle,
                addableEntries = addableEntries,
                onEntryAdded = onEntryAdded,
            )
        }
        // The scroll state is created outside the Box so that the scrolling column and the
        // scrollbar drawn over it share one state.
        val scrollState = rememberScrollState()
        // weight(1f) gives this Box all the section height below the header row, and the entry
        // list scrolls within that space.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // All entries are composed at once, not lazily. The loop has no key(), so
                // remembered slots are matched by position. Including entry in the remember keys
                // makes a slot rebuild its lambda after a removal shifts rows up, instead of
                // reporting the id of the entry that used to be there.
                entries.forEach { entry ->
                    val onStyleChanged = remember(onEntryStyleChanged, entry) {
                        { styleName: String ->
                            onEntryStyleChanged(entry.id, styleName)
                        }
                    }
                    val onRemove = remember(onEntryRemoved, entry) {
                        {
                            onEntryRemoved(entry.id)
                        }
                    }
                    AppearanceStyleAutoSelectListItem(
                        entry = entry,
                        styleNames = styleNames,
                        colors = colors,
                        abbreviationWidth = abbreviationWidth,
                        onStyleChanged = onStyleChanged,
                        onRemove = onRemove,
                    )
                }
            }
            // Placed after the Column inside the Box, so it draws on top of the list and follows
            // the shared scrollState.
            ScrollColumnScrollBar(state = scrollState)
        }
    }
}

/**
 * Owns the picker's visibility so that each section opens and closes its own picker. The click
 * lambda is remembered without keys because it only writes this local state.
 */
@Composable
private fun AddEntryIconButton(
    enabled: Boolean,
    pickerTitle: String,
    addableEntries: List<AppearanceStyleAutoSelectEntry>,
    onEntryAdded: (String) -> Unit,
) {
    var pickerVisible by remember { mutableStateOf(false) }
    val onClick = remember {
        { pickerVisible = true }
    }

    SquareIconButton(
        onClick = onClick,
        imageVector = FenvoVanIcons.add,
        contentDescription = stringResource(Res.string.appearance_style_auto_select_add_cd),
        enabled = enabled,
        tint = interfaceStyleColors().foreground,
    )

    // The picker is in composition only while visible. Its remembered search query is dropped when
    // it closes, so each opening starts with an empty query.
    if (pickerVisible) {
        val onDismissPicker = remember {
            { pickerVisible = false }
        }
        AppearanceStyleAutoSelectAddEntryPicker(
            title = pickerTitle,
            addableEntries = addableEntries,
            onEntryAdded = onEntryAdded,
            onDismissRequest = onDismissPicker,
        )
    }
}

/**
 * Dialog listing the addable entries filtered by a search field. Picking a row adds that entry and
 * closes the dialog.
 */
@Composable
private fun AppearanceStyleAutoSelectAddEntryPicker(
    title: String,
    addableEntries: List<AppearanceStyleAutoSelectEntry>,
    onEntryAdded: (String) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // The query lives only as long as the picker is shown and is never reported to the caller.
    var searchQuery by remember { mutableStateOf("") }
    val colors = interfaceStyleColors()
    // The search query is matched against the label, id and description of each entry.
    val filtered = remember(addableEntries, searchQuery) {
        // Filtering reruns only when addableEntries or searchQuery changes, and the result feeds
        // the LazyColumn below.
        addableEntries.filterBySearchQuery(searchQuery) { entry ->
            listOf(entry.label, entry.id, entry.description)
        }
    }
    // The width is computed from all addable entries, not the filtered list, so the abbreviation
    // column keeps the same width while the user types.
    val abbreviationWidth = rememberModuleAbbreviationColumnWidth(
        addableEntries.filter { it.description.isNotBlank() }.map(AppearanceStyleAutoSelectEntry::label),
    )

    // Dismissing the dialog from outside only hides the picker and emits no event.
    StandardDialog(onDismissRequest = onDismissRequest) {
        Column(modifier = Modifier.padding(dialogContentPadding())) {
            StandardDialogTitle(text = title)
            Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)) {
                SearchFilterTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    placeholder = stringResource(Res.string.module_selection_clear_search_cd),
                    modifier = Modifier.fillMaxWidth(),
                )
                val listState = rememberLazyListState()
                // Both the Box and the LazyColumn are capped at 360.dp, so long candidate lists
                // scroll inside the dialog instead of growing it. The Box lets the scrollbar
                // overlay the list.
                Box(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 360.dp),
                        state = listState,
                    ) {
                        // Items are keyed by id, so ids must be unique within addableEntries,
                        // because LazyColumn rejects duplicate keys.
                        items(filtered, key = { it.id }) { entry ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The add event is sent before the dismiss, which sets
                                        // pickerVisible to false in AddEntryIconButton. Each
                                        // opening of the picker therefore adds at most one entry.
                                        onEntryAdded(entry.id)
                                        onDismissRequest()
                                    }
                                    .padding(vertical = UiDimensions.spaceXs),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The same two-way layout as the list rows: a bold label alone
                                // when there is no description, otherwise label and description
                                // columns aligned by the shared abbreviation width.
                                if (entry.description.isBlank()) {
                                    Text(
                                        text = entry.label,
                                        color = colors.foreground,
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.Bold,
                                    )
                                } else {
                                    ModuleComboRow(
                                        abbreviation = entry.label,
                                        description = entry.description,
                                        abbreviationColumnWidth = abbreviationWidth,
                                    )
                                }
                            }
                        }
                    }
                    LazyListScrollBar(state = listState)
                }
            }
        }
    }
}

/**
 * One configured entry: its label, a combo box for choosing its style, and a remove button. Both
 * callbacks are already bound to entry.id by the section.
 */
@Composable
private fun AppearanceStyleAutoSelectListItem(
    entry: AppearanceStyleAutoSelectEntry,
    styleNames: List<String>,
    colors: InterfaceStyleColors,
    abbreviationWidth: Dp,
    onStyleChanged: (String) -> Unit,
    onRemove: () -> Unit,
) {
    // Top alignment keeps the remove button level with the label rather than centered on the
    // taller label-plus-combo column.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = UiDimensions.spaceXs),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        // The label and combo box share the width left by the fixed-size remove button.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            if (entry.description.isBlank()) {
                Text(
                    text = entry.label,
                    color = colors.foreground,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                ModuleComboRow(
                    abbreviation = entry.label,
                    description = entry.description,
                    abbreviationColumnWidth = abbreviationWidth,
                )
            }
            // The combo box shows entry.styleName as the current choice and offers every name in
            // styleNames, each used as its own label. The test tag is the selected style name, so
            // it changes whenever the style changes.
            InterfaceComboBox(
                selectedText = entry.styleName,
                options = styleNames,
                onOptionSelected = onStyleChanged,
                optionLabel = { it },
                label = AnnotatedString(
                    text = stringResource(Res.string.interface_combo_style_label),
                ),
                modifier = Modifier.fillMaxWidth().testTag(entry.styleName),
            )
        }
        // Calls onRemove, which sends the remove event for this entry's id. The row disappears
        // only once the caller's state no longer lists it.
        SquareIconButton(
            onClick = onRemove,
            imageVector = FenvoVanIcons.clearField,
            contentDescription = stringResource(Res.string.appearance_style_auto_select_remove_cd),
            tint = colors.ancillaryText,
        )
    }
}
