package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.rememberDebouncedFilterQuery
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.style.StyleFontPresets
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_font_label
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd

/**
 * Font picker for a style's text: lists the available fonts, filters them by a typed query, and
 * reports the chosen name through onFontNameChange.
 */
@Composable
private fun AppearanceStyleFontDropdown(
    textStyle: StyleTextStyle,
    availableFonts: List<String>,
    onFontNameChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    val fontName = textStyle.fontName
    val fontLabel = stringResource(Res.string.appearance_style_edit_font_label)
    val clearSearchCd = stringResource(Res.string.module_selection_clear_search_cd)
    val previewController = LocalAppearanceStylePreviewController.current
    val colors = interfaceStyleColors()
    val filterQuery = remember { mutableStateOf("") }
    val debouncedFilter = rememberDebouncedFilterQuery(filterQuery.value)
    // The current font stays selectable even if it is not among the available fonts;
    // with no fonts at all, the presets are offered instead.
    val allFonts = remember(fontName, availableFonts) {
        buildList {
            if (fontName.isNotBlank() && fontName !in availableFonts) {
                add(fontName)
            }
            addAll(availableFonts)
            // The list is empty only when the current name is blank or missing and no fonts are
            // available, so a non-blank current name alone keeps the presets out.
            if (isEmpty()) {
                addAll(StyleFontPresets.ALL)
            }
        }.distinct()
    }
    // The options are refiltered only when the debounced query settles, not on every keystroke.
    val filteredFonts = remember(allFonts, debouncedFilter) {
        filterBySearchQuery(
            items = allFonts,
            query = debouncedFilter,
            textsOf = { listOf(it) },
        )
    }
    InterfaceComboBox(
        selectedItem = fontName,
        options = filteredFonts,
        labelOf = { it },
        onItemSelected = onFontNameChange,
        label = AnnotatedString(fontLabel),
        modifier = modifier,
        value = fontName,
        contentDescription = fontLabel,
        previewContent = {
            Text(
                text = fontName.takeIf { name -> name.isNotBlank() } ?: textStyle.fontName,
                style = MaterialTheme.typography.bodySmall,
                color = colors.tuning(BibleLinkTone.POPUP_PRIMARY),
            )
        },
        menuItemContent = { option, selected ->
            Text(
                text = highlightOptionLabel(
                    text = option,
                    query = filterQuery.value,
                    normalColor = colors.field(FieldText.Value),
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (selected) colors.field(FieldText.Value) else colors.tuning(BibleLinkTone.POPUP_PRIMARY),
            )
        },
        onPreviewTargetClick = {
            if (previewTarget != null) {
                // The blink needs both a preview target and a controller in the composition;
                // otherwise the click does nothing.
                previewController?.requestBlink(previewTarget)
            }
        },
        onExpandedChange = {
            if (!it) {
                // Clearing the query on collapse makes the next opening start with the full list.
                filterQuery.value = ""
            }
        },
        trailingIcon = {
            if (it) {
                IconButton(
                    onClick = {
                        filterQuery.value = ""
                    },
                    modifier = Modifier.size(18.dp),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = clearSearchCd,
                    )
                }
            }
        },
    )
}
