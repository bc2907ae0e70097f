/*
 * Builds the Compose UI for the module-sets tab of the module selection screen, along with shared
 * toolbar, cell, button and message pieces and a few text and event helpers. ModuleSetsMode lays
 * out a fixed-height toolbar row with a set selector and set controls. Below it, it shows either a
 * message when no set is selected, or the filters and the selected set's modules. All state comes
 * in as parameters and every change leaves through a callback, so the composables hold no state of
 * their own. The adapter functions at the end wrap a single onEvent sink into the typed callbacks
 * these composables take, each emitting one ModuleSelectionUiEvent.
 */
package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogToolbarPadding
import ua.fenvovan.mp.common.ui.style.rememberCompactSearchFieldHeight
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionFilter
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionText
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_no_selected_module_set
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.feature.module.localizedLanguageName

/**
 * Extends ColumnScope because ModuleSelectionMessage uses the column's weight to fill the
 * remaining height. query drives the filter field, while highlightQuery is the text highlighted in
 * the module rows, and the two are passed separately.
 */
@Composable
internal fun ColumnScope.ModuleSetsMode(
    moduleSets: List<ModuleSet>,
    selectedSet: ModuleSet?,
    selectedSetName: String,
    modulesByAbbreviation: Map<String, InstalledModule>,
    selectedAbbreviation: String,
    filter: ModuleSelectionFilter,
    textForModule: (InstalledModule) -> ModuleSelectionText,
    query: String,
    highlightQuery: String,
    onQueryChanged: (String) -> Unit,
    selectedLanguageText: String,
    onLanguageMenuExpandedChanged: (Boolean) -> Unit,
    languageOptions: List<String>,
    languageNames: Map<String, String>,
    onLanguageSelected: (String?) -> Unit,
    onCreateSet: () -> Unit,
    onSelectedSetChanged: (String) -> Unit,
    onSetMenuExpandedChanged: (Boolean) -> Unit,
    onEditSet: (ModuleSet) -> Unit,
    onModuleSelected: (InstalledModule) -> Unit
) {
    // Aligns children to the top rather than the toolbar's default centre; the row still gets the
    // fixed slot height from rememberModuleSelectionToolbarSlotHeight.
    ModuleSelectionTabToolbar(verticalAlignment = Alignment.Top) {
        // weight(1f) gives the selector whatever width is left after the controls are measured, so
        // the controls keep their natural size at the row's end.
        ModuleSetSelector(
            moduleSets = moduleSets,
            selectedSet = selectedSet,
            selectedSetName = selectedSetName,
            onSelectedSetChanged = onSelectedSetChanged,
            onMenuExpandedChanged = onSetMenuExpandedChanged,
            modifier = Modifier.weight(1f)
        )
        // The controls get selectedSet and an edit callback that forwards the set it receives
        // unchanged to onEditSet.
        ModuleSetToolbarControls(
            selectedSet = selectedSet,
            onCreateSet = onCreateSet,
            onEditSelectedSet = { onEditSet(it) }
        )
    }
    // With no selected set, the filters and module list are not composed at all, and the message
    // takes the rest of the column.
    if (selectedSet == null) {
        ModuleSelectionMessage(stringResource(Res.string.module_selection_no_selected_module_set))
    } else {
        ModuleSelectionFilters(
            query = query,
            onQueryChanged = onQueryChanged,
            selectedLanguageText = selectedLanguageText,
            onLanguageMenuExpandedChanged = onLanguageMenuExpandedChanged,
            languageOptions = languageOptions,
            languageNames = languageNames,
            onLanguageSelected = onLanguageSelected
        )
        // The list is shown read-only here: showActions is false and set updates go to
        // moduleSetsModeNoOp, so this tab cannot change the set's contents.
        ModuleSetModules(
            selectedSet = selectedSet,
            modulesByAbbreviation = modulesByAbbreviation,
            selectedAbbreviation = selectedAbbreviation,
            filter = filter,
            highlightQuery = highlightQuery,
            textForModule = textForModule,
            showActions = false,
            onUpdateSet = ::moduleSetsModeNoOp,
            onModuleSelected = onModuleSelected
        )
    }
}

// Tall enough for the compact search field or a 24dp control with padding,
// plus room for an outlined field's floating label.
@Composable
private fun rememberModuleSelectionToolbarSlotHeight(): Dp {
    // Measures the compact search field's height using the same text style and combo-box content
    // padding that the field uses.
    val searchFieldHeight = rememberCompactSearchFieldHeight(
        textStyle = rememberInterfaceSearchTextStyle(),
        contentPadding = UiDimensions.comboBoxFieldContentPadding
    )
    // Takes the taller of the search field and a 24dp control padded by spaceMd on both sides,
    // then adds the label clearance. For example, with a 36dp field and spaceMd of 8dp, the
    // control needs 40dp, so 40dp wins before the clearance is added.
    return maxOf(
        searchFieldHeight,
        24.dp + UiDimensions.spaceMd + UiDimensions.spaceMd
    ) + UiDimensions.outlinedFieldFloatingLabelClearance
}

/**
 * Shared toolbar row for the selection tabs: full width, toolbar padding, a fixed computed height,
 * and children spaced by spaceMd.
 */
@Composable
internal fun ModuleSelectionTabToolbar(
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    content: @Composable RowScope.() -> Unit
) {
    val slotHeight = rememberModuleSelectionToolbarSlotHeight()
    // A fixed height means every toolbar built here is the same height, whatever the content, so
    // toolbars keep the same height when switching tabs.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(dialogToolbarPadding())
            .height(slotHeight),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = verticalAlignment
    ) {
        content()
    }
}

    /**
     * Draws one table cell. The text's matches for query are highlighted, weight sets its share of
     * the row width, and long text is cut with an ellipsis after two lines.
     */
    @Composable
    internal fun RowScope.ModuleCell(
        text: String,
        weight: Float,
        fontWeight: FontWeight,
        query: String,
    ) {
        val cellText = text.withHighlightedSearchMatches(query)
        Text(
            text = cellText,
            modifier = Modifier.weight(weight),
            color = interfaceStyleColors().foreground,
            fontWeight = fontWeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * Wraps SquareIconButton so that a disabled button is tinted with ancillaryText instead of the
     * foreground colour; enabled is also passed through, so the button both looks and acts
     * disabled.
     */
    @Composable
    fun ModuleIconButton(
        imageVector: ImageVector,
        contentDescription: String,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        onClick: () -> Unit,
    ) {
        val colors = interfaceStyleColors()
        SquareIconButton(
            modifier = modifier,
            imageVector = imageVector,
            contentDescription = contentDescription,
            tint = if (enabled) {
                colors.foreground
            } else {
                colors.ancillaryText
            },
            enabled = enabled,
            onClick = onClick,
        )
    }

    /**
     * Centres a muted message in a box that fills the width and takes the column's leftover height
     * through weight(1f).
     */
    @Composable
    internal fun ColumnScope.ModuleSelectionMessage(message: String) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(UiDimensions.space2xl),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = message,
                color = interfaceStyleColors().ancillaryText,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    // True when the query matches the abbreviation, language name, language code or description.
    internal fun ModuleSelectionText.matches(query: String): Boolean = SearchQuery.parse(query)
        .matchesAnyField(listOf(abbreviation, language, languageCode, description))

    /**
     * Builds searchable text for a module: language is the name localized for
     * state.displayLanguageCode, while languageCode keeps the raw code, so matches can find a
     * module by either.
     */
    private fun InstalledModule.toModuleSelectionText(state: ModuleSelectionState, languageDisplayNameProvider: LanguageDisplayNameProvider): ModuleSelectionText =
        ModuleSelectionText(
            abbreviation = abbreviation,
            language = localizedLanguageName(
                languageCode = language,
                displayLanguageCode = state.displayLanguageCode,
                provider = languageDisplayNameProvider,
            ),
            languageCode = language,
            description = description,
        )

    /**
     * Each adapter below takes the onEvent sink and returns a lambda that wraps its argument in
     * the matching ModuleSelectionUiEvent; this one turns typed query text into QueryChanged.
     */
    private fun onQueryChanged(onEvent: (ModuleSelectionUiEvent) -> Unit): (String) -> Unit = { onEvent(ModuleSelectionUiEvent.QueryChanged(it)) }

    private fun onLanguageMenuExpandedChanged(onEvent: (ModuleSelectionUiEvent) -> Unit): (Boolean) -> Unit = { onEvent(ModuleSelectionUiEvent.LanguageMenuExpandedChanged(it)) }

    private fun onLanguageSelected(onEvent: (ModuleSelectionUiEvent) -> Unit): (String?) -> Unit = { onEvent(ModuleSelectionUiEvent.LanguageSelected(it)) }

    /**
     * Turns a requested editor screen into a ModuleSetEditorScreenChanged event.
     */
    private fun onModuleSetEditorScreenChanged(onEvent: (ModuleSelectionUiEvent) -> Unit): (ModuleSetEditorScreen) -> Unit = { onEvent(ModuleSelectionUiEvent.ModuleSetEditorScreenChanged(it)) }

    /**
     * The whole chosen set of abbreviations is sent in each event rather than a single change.
     */
    private fun onSelectedAddAbbreviationsChanged(onEvent: (ModuleSelectionUiEvent) -> Unit): (Set<String>) -> Unit = { onEvent(ModuleSelectionUiEvent.SelectedAddAbbreviationsChanged(it)) }

    /**
     * Sends the complete edited ModuleSet as the new draft.
     */
    private fun onDraftSetChanged(onEvent: (ModuleSelectionUiEvent) -> Unit): (ModuleSet) -> Unit = { onEvent(ModuleSelectionUiEvent.DraftSetChanged(it)) }

    /**
     * Switching tabs is sent as ModeChanged carrying the ModuleSelectionViewTab.
     */
    private fun onModeChanged(onEvent: (ModuleSelectionUiEvent) -> Unit): (ModuleSelectionViewTab) -> Unit = { onEvent(ModuleSelectionUiEvent.ModeChanged(it)) }

    private fun onShowAllInstalledModulesChanged(onEvent: (ModuleSelectionUiEvent) -> Unit): (Boolean) -> Unit = { onEvent(ModuleSelectionUiEvent.ShowAllInstalledModulesChanged(it)) }

    private fun onModuleSelected(onEvent: (ModuleSelectionUiEvent) -> Unit): (InstalledModule) -> Unit = { onEvent(ModuleSelectionUiEvent.ModuleSelected(it)) }

    /**
     * The selected set is identified by a String, not by the ModuleSet object itself.
     */
    private fun onSelectedSetChanged(onEvent: (ModuleSelectionUiEvent) -> Unit): (String) -> Unit = { onEvent(ModuleSelectionUiEvent.SelectedSetChanged(it)) }

    private fun onSetMenuExpandedChanged(onEvent: (ModuleSelectionUiEvent) -> Unit): (Boolean) -> Unit = { onEvent(ModuleSelectionUiEvent.SetMenuExpandedChanged(it)) }
