/*
 * Builds a dropdown picker from three composables: a tappable outlined field shell, a menu row,
 * and a combo box that wires them together. InterfaceComboBox holds the expanded flag, the
 * measured anchor width and the filter text. Tapping the field goes through requestOpen, which may
 * wait on onPrepareOpen before opening, and picking a row reports the option and then closes the
 * menu. When search fields are given and LocalSupportSearchInModuleSelectionDropdowns is true, a
 * filter text field becomes the menu header and the options are filtered by the query.
 * InterfaceComboBoxField draws the outline, label, arrow and optional clear button, and
 * InterfaceComboBoxMenuItem brings the selected row into view while the menu is open.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberCompactSearchFieldHeight
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd

/**
 * Dropdown button using the same compact labeled-field shell as [InterfaceComboBoxField].
 */
@Composable
fun <T> InterfaceComboBox(
    selectedText: String,
    options: List<T>,
    optionLabel: @Composable (T) -> String,
    onOptionSelected: (T) -> Unit,
    label: AnnotatedString,
    modifier: Modifier = Modifier,
    selectedOption: T? = null,
    enabled: Boolean = true,
    supportingText: String? = null,
    contentDescription: String? = null,
    selectedContent: (@Composable () -> Unit)? = null,
    optionContent: (@Composable (option: T, selected: Boolean) -> Unit)? = null,
    menuModifier: Modifier = Modifier,
    allowMenuWiderThanAnchor: Boolean = false,
    onOpen: (() -> Unit)? = null,
    onPrepareOpen: ((onReady: () -> Unit) -> Unit)? = null,
    onExpandedChanged: ((Boolean) -> Unit)? = null,
    menuHeader: (@Composable (isMenuExpanded: Boolean) -> Unit)? = null,
    menuFooter: (@Composable (isMenuExpanded: Boolean, onDismiss: () -> Unit) -> Unit)? = null,
    optionSearchFields: ((T) -> List<String>)? = null,
    onClear: (() -> Unit)? = null,
    clearContentDescription: String? = null,
) {
    // Only setExpanded writes this flag, so resetting the filter and calling onExpandedChanged
    // always happen together with a real open or close.
    var menuExpanded by remember { mutableStateOf(false) }
    // Starts at 0.dp until the anchor Box is first measured, and onSizeChanged keeps it current
    // after that; the menu width is derived from it.
    var anchorWidth by remember { mutableStateOf(0.dp) }
    var filterQuery by remember { mutableStateOf("") }
    // The filter field shows filterQuery as typed, but the list is filtered on the value returned
    // by rememberDebouncedFilterQuery for that query.
    val debouncedFilterQuery = rememberDebouncedFilterQuery(filterQuery)

    // Search fields are only used where in-dropdown search is enabled for the composition.
    val searchFields = optionSearchFields?.let { if (LocalSupportSearchInModuleSelectionDropdowns.current) it else null }
    // True only when the caller passed optionSearchFields and the composition local allows
    // in-dropdown search; otherwise options are shown unfiltered.
    val supportInAppSearch = searchFields != null
    // The filtered list is remembered per options, query and searchFields, so a caller that passes
    // a new lambda on each recomposition makes the filter run again.
    val displayedOptions = if (searchFields != null) {
        remember(options, debouncedFilterQuery, searchFields) {
            options.filterBySearchQuery(debouncedFilterQuery, searchFields)
        }
    } else {
        options
    }

    // The early return turns repeated calls into no-ops, so dismissing twice calls
    // onExpandedChanged(false) once. Closing clears filterQuery, so the next open starts with an
    // empty filter.
    fun setExpanded(expanded: Boolean) {
        if (menuExpanded == expanded) return
        menuExpanded = expanded
        if (!expanded) filterQuery = ""
        onExpandedChanged?.invoke(expanded)
    }

    // A disabled field never opens. With onPrepareOpen, opening is deferred until that callback
    // invokes onReady, so if it never does, the menu stays closed. On both paths onOpen runs
    // before the expanded state changes.
    fun requestOpen() {
        if (!enabled) return
        if (onPrepareOpen != null) onPrepareOpen {
            onOpen?.invoke()
            setExpanded(true)
        } else {
            onOpen?.invoke()
            setExpanded(true)
        }
    }

    // Shared by outside-tap dismissal, row clicks and the footer's dismiss callback.
    fun dismiss() = setExpanded(false)

    // Accessibility label for the clear button of the built-in filter field.
    val clearFilterCd = stringResource(Res.string.module_selection_clear_search_cd)
    val colors = interfaceStyleColors()
    // Disabled fields keep their colors but with reduced alpha through withDisabledAlpha.
    val resolvedForeground = if (enabled) colors.foreground else colors.foreground.withDisabledAlpha()
    val resolvedAncillaryText = if (enabled) colors.ancillaryText else colors.ancillaryText.withDisabledAlpha()
    val itemTextStyle = rememberInterfaceSearchTextStyle()
    val density = LocalDensity.current

    // A caller-supplied menuHeader takes precedence over the built-in filter field. The built-in
    // field writes straight into filterQuery and is created with autoFocus set.
    val resolvedMenuHeader: (@Composable (isMenuExpanded: Boolean) -> Unit)? =
        menuHeader
            ?: if (supportInAppSearch) {
                { _ ->
                    SearchFilterTextField(
                        value = filterQuery,
                        onValueChange = { filterQuery = it },
                        clearContentDescription = clearFilterCd,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(
                                    horizontal = UiDimensions.spaceSm,
                                    vertical = UiDimensions.spaceXs,
                                ),
                        autoFocus = true,
                    )
                }
            } else {
                null
            }
    // Any header, custom or built-in, counts here, so any header widens the menu.
    val hasFilterableMenuHeader = resolvedMenuHeader != null
    // With a header, the menu is at least comboBoxFilteredMenuMinWidth: an anchor of 120.dp
    // against a 280.dp minimum gives 280.dp, and an anchor of 320.dp stays 320.dp.
    val menuWidth =
        if (hasFilterableMenuHeader) {
            maxOf(anchorWidth, UiDimensions.comboBoxFilteredMenuMinWidth)
        } else {
            anchorWidth
        }
    // The menu is pinned to menuWidth unless allowMenuWiderThanAnchor is set and there is no
    // header; in that case menuWidth only acts as minWidth and the content may grow past it.
    val resolvedMatchAnchorWidth =
        hasFilterableMenuHeader || !allowMenuWiderThanAnchor

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        horizontalAlignment = Alignment.Start,
    ) {
        // This Box is the anchor the dropdown attaches to. Its top padding leaves room for the
        // floating label above the outline, and its measured pixel width is converted to dp with
        // the current density.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = UiDimensions.outlinedFieldFloatingLabelClearance)
                    .onSizeChanged { anchorWidth = with(density) { it.width.toDp() } }
                    .then(
                        if (contentDescription != null) {
                            Modifier.semantics { this.contentDescription = contentDescription }
                        } else {
                            Modifier
                        },
                    ),
        ) {
            // Taps on the field go through requestOpen, so the enabled check and onPrepareOpen
            // apply. onClear is passed through to show the clear button.
            InterfaceComboBoxField(
                onClick = { requestOpen() },
                label = label,
                enabled = enabled,
                onClear = onClear,
                clearContentDescription = clearContentDescription,
                content = {
                    if (selectedContent != null) {
                        // A custom selectedContent replaces the default single-line, ellipsized
                        // selectedText.
                        selectedContent()
                    } else {
                        Text(
                            text = selectedText,
                            color = resolvedForeground,
                            fontWeight = FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = itemTextStyle,
                        )
                    }
                },
            )

            // The header lambda is wrapped so it receives the current expanded flag each time the
            // menu composes.
            InterfaceDropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { dismiss() },
                modifier = if (resolvedMatchAnchorWidth) {
                    menuModifier.width(menuWidth)
                } else {
                    menuModifier
                },
                minWidth = menuWidth,
                contentFillsMenuWidth = resolvedMatchAnchorWidth,
                header = resolvedMenuHeader?.let { header ->
                    { header(menuExpanded) }
                },
            ) {
                // A row counts as selected only when selectedOption is non-null and equals the
                // option. A null option is never highlighted, and every entry equal to the
                // selection is.
                displayedOptions.forEach { option ->
                    val isSelected = selectedOption != null && selectedOption == option
                    // A row click reports the option first and then closes the menu, which also
                    // clears the filter.
                    InterfaceComboBoxMenuItem(
                        selected = isSelected,
                        onClick = {
                            onOptionSelected(option)
                            dismiss()
                        },
                        menuExpanded = menuExpanded,
                    ) {
                        if (optionContent != null) {
                            // optionContent takes over the whole row body and receives the
                            // selected flag, so it must draw its own label.
                            optionContent(option, isSelected)
                        } else {
                            Text(
                                text = optionLabel(option),
                                color = resolvedForeground,
                                fontWeight = FontWeight.Normal,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = itemTextStyle,
                            )
                        }
                    }
                }

                // The footer comes after all rows and gets the dismiss callback so it can close
                // the menu itself.
                menuFooter?.let { footer ->
                    footer(menuExpanded, { dismiss() })
                }
            }
        }

        // Supporting text is indented by spaceXl and uses the dimmed ancillary color when
        // disabled.
        if (supportingText != null) {
            Text(
                text = supportingText,
                modifier = Modifier.padding(start = UiDimensions.spaceXl),
                color = resolvedAncillaryText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Raw tappable field shell with the same visual style as exposed dropdown/combo boxes.
 */
@Composable
fun InterfaceComboBoxField(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: AnnotatedString? = null,
    enabled: Boolean = true,
    contentPadding: PaddingValues = UiDimensions.comboBoxFieldContentPadding,
    minHeight: Dp = Dp.Unspecified,
    onClear: (() -> Unit)? = null,
    clearContentDescription: String? = null,
    dropdownContentDescription: String? = null,
    content: @Composable () -> Unit,
) {
    // Renders the outlined shell without owning any menu state; onClick, content and the optional
    // clear action all come from the caller.
    val colors = interfaceStyleColors()
    val resolvedAncillaryText = if (enabled) colors.ancillaryText else colors.ancillaryText.withDisabledAlpha()
    val textStyle = rememberInterfaceSearchTextStyle()
    val standardMinHeight = rememberCompactSearchFieldHeight(textStyle, contentPadding)
    // Dp.Unspecified holds NaN, so the NaN check detects the default. An explicit minHeight can
    // only raise the height: with a standard height of 40.dp, 32.dp gives 40.dp and 56.dp gives
    // 56.dp.
    val resolvedMinHeight =
        if (minHeight.value.isNaN()) {
            standardMinHeight
        } else {
            maxOf(standardMinHeight, minHeight)
        }
    // One interaction source is shared by the field's clickable (which draws no indication
    // itself), the arrow icon's indication and OutlineLabelDecoration. A press anywhere on the
    // field therefore shows its indication on the arrow.
    val interactionSource = remember { MutableInteractionSource() }
    // The clear button appears only when onClear is given and the field is enabled.
    val trailingIconsVisible = onClear != null && enabled
    // Without trailing content, the end padding becomes spaceMd because the arrow sits inside the
    // row. The start padding is read for left-to-right layout.
    val resolvedContentPadding =
        if (trailingIconsVisible) {
            contentPadding
        } else {
            PaddingValues(
                start = contentPadding.calculateStartPadding(LayoutDirection.Ltr),
                top = contentPadding.calculateTopPadding(),
                end = UiDimensions.spaceMd,
                bottom = contentPadding.calculateBottomPadding(),
            )
        }
    // Takes a modifier so the same arrow can be placed inline after the content or at the end of
    // the trailing row.
    val dropdownIcon: @Composable (modifier: Modifier) -> Unit = { iconModifier ->
        Icon(
            imageVector = FenvoVanIcons.dropdown,
            contentDescription = dropdownContentDescription,
            modifier =
                iconModifier
                    .clip(RoundedCornerShape(UiDimensions.iconButtonCornerRadius))
                    .indication(interactionSource, LocalIndication.current)
                    .padding(UiDimensions.spaceXs)
                    .size(scaledByInterface(UiDimensions.smallIconSize)),
            tint = resolvedAncillaryText,
        )
    }

    // propagateMinConstraints passes the resolved minimum height down to the decoration, so the
    // outline fills it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = resolvedMinHeight)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        propagateMinConstraints = true,
    ) {
        OutlineLabelDecoration(
            enabled = enabled,
            labelExpanded = true,
            interactionSource = interactionSource,
            colors = interfaceComboBoxFieldColors(),
            storedPadding = resolvedContentPadding,
            shape = compactOutlinedFieldShape(),
            borderThickness = UiDimensions.compactOutlinedFieldBorderThickness,
            innerTextField = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The content takes the remaining width, so a long selection ellipsizes before
                    // it can push the arrow out.
                    Box(modifier = Modifier.weight(1f)) {
                        content()
                    }
                    // The arrow is inline only when there is no trailing content; otherwise it
                    // follows the clear button.
                    if (!trailingIconsVisible) {
                        dropdownIcon(Modifier.padding(start = UiDimensions.spaceXs))
                    }
                }
            },
            label =
                label?.let { floatingLabel ->
                    { OutlineFieldLabelText(floatingLabel) }
                },
            trailingContent =
                if (trailingIconsVisible) {
                    {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The clear button cannot take focus. It is as tall as the field's
                            // minimum height and as wide as the scaled clear icon plus spaceSm.
                            SquareIconButton(
                                onClick = { onClear.invoke() },
                                imageVector = FenvoVanIcons.clearField,
                                contentDescription = clearContentDescription,
                                modifier = Modifier.focusProperties { canFocus = false },
                                tint = resolvedAncillaryText,
                                iconSize = UiDimensions.fieldClearIconSize,
                                buttonSize = resolvedMinHeight,
                                buttonWidth =
                                    scaledByInterface(UiDimensions.fieldClearIconSize) +
                                        UiDimensions.spaceSm,
                            )
                            dropdownIcon(Modifier)
                        }
                    }
                } else {
                    null
                },
        )
    }
}

/**
 * Selectable combo box popup row; brings itself into view when selected while the menu is expanded.
 */
@Composable
fun InterfaceComboBoxMenuItem(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    menuExpanded: Boolean = true,
    enabled: Boolean = true,
    contentPadding: PaddingValues = UiDimensions.comboBoxItemContentPadding,
    leadingIcon: (@Composable () -> Unit)? = null,
    text: @Composable () -> Unit,
) {
    val style = interfaceStyleColors()
    val textStyle = rememberInterfaceSearchTextStyle()
    // Rows use the same height formula as the field, so with matching padding a row is as tall as
    // the closed field.
    val minRowHeight = rememberCompactSearchFieldHeight(textStyle, contentPadding)
    val resolvedTextColor = if (enabled) style.foreground else style.foreground.withDisabledAlpha()
    val bringIntoViewRequester = remember { BringIntoViewRequester() }

    // Keyed on both values, the effect runs when the menu opens with this row selected and when
    // the selection moves to this row while the menu is open; rows not selected do nothing.
    LaunchedEffect(menuExpanded, selected) {
        if (menuExpanded && selected) {
            bringIntoViewRequester.bringIntoView()
        }
    }

    // Provides text style and color so the caller's text and leading icon inherit them without
    // setting their own.
    CompositionLocalProvider(
        LocalTextStyle provides textStyle,
        LocalContentColor provides resolvedTextColor,
    ) {
        // The bring-into-view modifier comes first so it covers the whole row. The background
        // comes before clickable and padding, so the highlight and the click area include the
        // padding.
        Row(
            modifier =
                modifier
                    .bringIntoViewRequester(bringIntoViewRequester)
                    .fillMaxWidth()
                    .heightIn(min = minRowHeight)
                    .then(
                        if (selected) {
                            Modifier.background(style.selectionBackground)
                        } else {
                            Modifier
                        },
                    ).clickable(enabled = enabled, onClick = onClick)
                    .padding(contentPadding),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The optional leading icon is centered in its own box, and spacedBy(spaceMd)
            // separates it from the text.
            leadingIcon?.let {
                Box(contentAlignment = Alignment.Center) {
                    it()
                }
            }
            // The text slot takes the remaining width after the icon.
            Box(modifier = Modifier.weight(1f)) {
                text()
            }
        }
    }
}
