package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberComposeFontFamily
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.common.ui.style.styleFontSize
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.style.StyleTextStyle

/**
 * Font picker whose list items are drawn in their own typeface, using the edited style's weight,
 * slant, underline and size, so each entry previews the result.
 */
@Composable
internal fun AppearanceStyleFontDropdown(
    textStyle: StyleTextStyle,
    availableFonts: List<String>,
    onFontNameChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    val colors = currentInterfaceStyleColors()
    val clearSearchCd = stringResource(Res.string.font_filter_search_clear_cd)
    // Keyed on the style key and the font list, so switching to another style or receiving a new
    // list starts with an empty filter; the query otherwise survives recreation.
    var filterQuery by rememberSaveable(textStyle.key, availableFonts) { mutableStateOf("") }
    // A stored font name missing from the list leaves nothing selected rather than showing an
    // entry that cannot be picked.
    Dropdown(
        items = availableFonts,
        selected = textStyle.fontName.takeIf { it in availableFonts },
        onSelect = onFontNameChange,
        label = { it },
        itemLabel = { fontName ->
            Text(
                text = fontName,
                color = colors.foreground,
                fontFamily = rememberComposeFontFamily(fontName),
                fontWeight = if (textStyle.bold) FontWeight.Bold else FontWeight.Normal,
                fontStyle = if (textStyle.italic) FontStyle.Italic else FontStyle.Normal,
                textDecoration = if (textStyle.underline) TextDecoration.Underline else null,
                fontSize = styleFontSize(LocalDensity.current, textStyle.textSizeDp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = rememberInterfaceSearchTextStyle(),
            )
        },
        selectedContentColor = { selected, _ -> colors.foreground.takeIf { selected } ?: colors.foreground },
        fieldTestTagSlug = "font_name",
        fieldTextStyle = rememberInterfaceSearchTextStyle(),
        itemTextStyle = rememberInterfaceSearchTextStyle(),
        itemSecondaryContent = null,
        filterText = filterQuery,
        onFilterTextChange = { newValue ->
            filterQuery = newValue
        },
        onExpandedChange = { expanded ->
            // Closing the menu resets the font filter
            if (!expanded) {
                filterQuery = ""
            }
        },
        itemContent = { option, _ ->
            Text(
                text = withHighlightedSearchMatches(option, filterQuery),
                color = colors.foreground,
                fontWeight = FontWeight.Normal,
                fontFamily = rememberComposeFontFamily(option),
                style = rememberInterfaceSearchTextStyle(),
            )
        },
        topContent =
            if (availableFonts.size > SYSTEM_FONT_FILTER_THRESHOLD) {
                {
                    // The search field appears only when the list is longer than
                    // SYSTEM_FONT_FILTER_THRESHOLD; it takes focus at once so typing filters
                    // immediately.
                    SearchFilterTextField(
                        value = filterQuery,
                        onValueChange = { newValue ->
                            filterQuery = newValue
                        },
                        contentDescription = clearSearchCd,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = UiDimensions.spaceSm, vertical = UiDimensions.spaceXs),
                        autoFocus = true,
                    )
                }
            } else {
                // Short lists get no filter field.
                null
            },
        containerModifier = modifier,
        testTag = appearanceStylePropertyTestTag(previewTarget, "font_name"),
        singleLine = true,
    )
}

/**
 * Bold, italic or underline switch whose label is drawn with the very attribute it controls.
 */
@Suppress("LongParameterList")
@Composable
internal fun AppearanceStyleTypographyToggle(
    label: String,
    selected: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
    fontStyle: FontStyle = FontStyle.Normal,
    textDecoration: TextDecoration? = null,
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    // The controller may be absent; then toggling only calls onToggle.
    val controller = LocalAppearanceStylePreviewController.current
    // The blink is requested before onToggle, and only when a preview target is given.
    AppearanceStylePreviewToggle(
        checked = selected,
        onCheckedChange = {
            if (previewTarget != null) controller?.requestBlink(previewTarget)
            onToggle()
        },
        modifier = modifier,
        tag = appearanceStylePropertyTestTag(previewTarget, null),
    ) {
        Text(
            text = label,
            fontWeight = fontWeight,
            fontStyle = fontStyle,
            textDecoration = textDecoration,
        )
    }
}
