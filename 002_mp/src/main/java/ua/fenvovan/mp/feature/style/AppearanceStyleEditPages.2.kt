package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.BibleBookGroup
import ua.fenvovan.mp.domain.style.BooksAppearance
import ua.fenvovan.mp.domain.style.InterfaceAppearance
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_acts
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_colors_enabled
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_epistles_by_paul
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_general_epistles
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_gospels
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_historical_books
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_major_prophets
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_minor_prophets
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_non_canonical
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_pentateuch
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_poetic_books
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_revelation
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_interface_group_bible_book_group_colors
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_interface_group_general
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_interface_group_workspace_window
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_interface_accent_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_interface_font_family
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_interface_font_size
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_interface_link_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_interface_text_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_panel_elevation
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_a_header_background_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_a_header_text_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_a_panel_background_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_b_header_background_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_b_header_text_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_b_panel_background_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_header_button_width
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_header_height
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_margins
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_window_margins_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_workspace_background_color

// Remembers which collapsible groups are expanded; the given groups start expanded.
@Composable
fun rememberAppearanceStyleExpandedGroups(
    initialExpandedGroups: Set<String> = emptySet(),
): MutableMap<String, Boolean> {
    // remember has no keys, so initialExpandedGroups is read only on the first composition.
    // Passing a different set later does not reopen or close any group. Keys never added read as
    // collapsed.
    return remember {
        mutableStateMapOf<String, Boolean>().apply {
            initialExpandedGroups.forEach { key -> put(key, true) }
        }
    }
}

/**
 * Each edit reports a field path string together with a whole new InterfaceAppearance or
 * BooksAppearance. That copy is built from the values passed into this composition, with only the
 * one field replaced. The caller decides what to do with the path and the copy.
 */
@Composable
private fun InterfaceEditPage(
    interfaceAppearance: InterfaceAppearance,
    books: BooksAppearance,
    previewAppearanceMode: AppearanceMode,
    expandedGroups: MutableMap<String, Boolean>,
    onInterfaceChange: (String, InterfaceAppearance) -> Unit,
    onBooksChange: (String, BooksAppearance) -> Unit,
) {
    // Group keys are plain strings shared with the expandedGroups map. A group starts open only if
    // the same string was passed to rememberAppearanceStyleExpandedGroups.
    val generalGroup = "interface_general"
    val windowMarginLabel = stringResource(Res.string.appearance_style_edit_value_window_margins)
    val windowMarginDescription = stringResource(Res.string.appearance_style_edit_value_window_margins_description)
    val panelElevationLabel = stringResource(Res.string.appearance_style_edit_value_panel_elevation)
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_interface_group_general),
        expanded = expandedGroups[generalGroup] == true,
        onToggle = { expandedGroups[generalGroup] = !(expandedGroups[generalGroup] == true) },
    ) {
        // The colour rows in this group all follow one pattern. The path string names the nested
        // field, and the nested window or font object is copied so that its sibling fields are
        // kept.
        ColorValueEditorRow(
            colorHex = interfaceAppearance.windowA.panelBackgroundColorHex,
            label = stringResource(Res.string.appearance_style_edit_value_window_a_panel_background_color),
            previewAppearanceMode = previewAppearanceMode,
            onColorHexChange = { updatedHex -> onInterfaceChange("windowA.panelBackgroundColorHex", interfaceAppearance.copy(windowA = interfaceAppearance.windowA.copy(panelBackgroundColorHex = updatedHex))) },
        )
        ColorValueEditorRow(
            colorHex = interfaceAppearance.windowB.panelBackgroundColorHex,
            label = stringResource(Res.string.appearance_style_edit_value_window_b_panel_background_color),
            previewAppearanceMode = previewAppearanceMode,
            onColorHexChange = { updatedHex -> onInterfaceChange("windowB.panelBackgroundColorHex", interfaceAppearance.copy(windowB = interfaceAppearance.windowB.copy(panelBackgroundColorHex = updatedHex))) },
        )
        ColorValueEditorRow(
            colorHex = interfaceAppearance.windowA.headerBackgroundColorHex,
            label = stringResource(Res.string.appearance_style_edit_value_window_a_header_background_color),
            previewAppearanceMode = previewAppearanceMode,
            onColorHexChange = { updatedHex -> onInterfaceChange("windowA.headerBackgroundColorHex", interfaceAppearance.copy(windowA = interfaceAppearance.windowA.copy(headerBackgroundColorHex = updatedHex))) },
        )
        ColorValueEditorRow(
            colorHex = interfaceAppearance.windowB.headerBackgroundColorHex,
            label = stringResource(Res.string.appearance_style_edit_value_window_b_header_background_color),
            previewAppearanceMode = previewAppearanceMode,
            onColorHexChange = { updatedHex -> onInterfaceChange("windowB.headerBackgroundColorHex", interfaceAppearance.copy(windowB = interfaceAppearance.windowB.copy(headerBackgroundColorHex = updatedHex))) },
        )
        ColorValueEditorRow(
            colorHex = interfaceAppearance.windowA.headerTextColorHex,
            label = stringResource(Res.string.appearance_style_edit_value_window_a_header_text_color),
            previewAppearanceMode = previewAppearanceMode,
            onColorHexChange = { updatedHex -> onInterfaceChange("windowA.headerTextColorHex", interfaceAppearance.copy(windowA = interfaceAppearance.windowA.copy(headerTextColorHex = updatedHex))) },
        )
        ColorValueEditorRow(
            colorHex = interfaceAppearance.windowB.headerTextColorHex,
            label = stringResource(Res.string.appearance_style_edit_value_window_b_header_text_color),
            previewAppearanceMode = previewAppearanceMode,
            onColorHexChange = { updatedHex -> onInterfaceChange("windowB.headerTextColorHex", interfaceAppearance.copy(windowB = interfaceAppearance.windowB.copy(headerTextColorHex = updatedHex))) },
        )
        ColorValueEditorRow(
            colorHex = interfaceAppearance.workspaceBackgroundColorHex,
            label = stringResource(Res.string.appearance_style_edit_value_workspace_background_color),
            previewAppearanceMode = previewAppearanceMode,
            onColorHexChange = { updatedHex -> onInterfaceChange("workspaceBackgroundColorHex", interfaceAppearance.copy(workspaceBackgroundColorHex = updatedHex)) },
        )
        ColorValueEditorRow(
            colorHex = interfaceAppearance.textColorHex,
            label = stringResource(Res.string.appearance_style_edit_value_interface_text_color),
            previewAppearanceMode = previewAppearanceMode,
            onColorHexChange = { updatedHex -> onInterfaceChange("textColorHex", interfaceAppearance.copy(textColorHex = updatedHex)) },
        )
        ColorValueEditorRow(
            colorHex = interfaceAppearance.accentColorHex,
            label = stringResource(Res.string.appearance_style_edit_value_interface_accent_color),
            previewAppearanceMode = previewAppearanceMode,
            onColorHexChange = { updatedHex -> onInterfaceChange("accentColorHex", interfaceAppearance.copy(accentColorHex = updatedHex)) },
        )
        ColorValueEditorRow(
            colorHex = interfaceAppearance.linkColorHex,
            label = stringResource(Res.string.appearance_style_edit_value_interface_link_color),
            previewAppearanceMode = previewAppearanceMode,
            onColorHexChange = { updatedHex -> onInterfaceChange("linkColorHex", interfaceAppearance.copy(linkColorHex = updatedHex)) },
        )
        FontFamilySelector(
            label = stringResource(Res.string.appearance_style_edit_value_interface_font_family),
            value = interfaceAppearance.font.family,
            onValueChange = { familyKey -> onInterfaceChange("font.family", interfaceAppearance.copy(font = interfaceAppearance.font.copy(family = familyKey))) },
        )
        // The slider works in Float, but the stored size is Int. toInt truncates toward zero, so
        // with step 1 a value of 15.0 is stored as 15. The allowed range is 12 to 24.
        NumericValueEditorRow(
            value = interfaceAppearance.font.sizePx.toFloat(),
            label = stringResource(Res.string.appearance_style_edit_value_interface_font_size),
            min = 12f,
            max = 24f,
            step = 1f,
            onValueChange = { updatedValue -> onInterfaceChange("font.sizePx", interfaceAppearance.copy(font = interfaceAppearance.font.copy(sizePx = updatedValue.toInt()))) },
        )
        // Margins may go down to 0, which is the only range on this page that allows zero. The
        // upper limit is 32.
        NumericValueEditorRow(
            value = interfaceAppearance.windowMarginPx.toFloat(),
            label = windowMarginLabel,
            min = 0f,
            max = 32f,
            step = 1f,
            onValueChange = { updatedValue -> onInterfaceChange("windowMarginPx", interfaceAppearance.copy(windowMarginPx = updatedValue.toInt())) },
            description = windowMarginDescription,
        )
        NumericValueEditorRow(
            value = interfaceAppearance.panelCornerRadiusPx.toFloat(),
            label = panelElevationLabel,
            min = 0f,
            max = 24f,
            step = 1f,
            onValueChange = { updatedValue -> onInterfaceChange("panelCornerRadiusPx", interfaceAppearance.copy(panelCornerRadiusPx = updatedValue.toInt())) },
        )
    }

    // Shares expandedGroups with the other groups, so toggling here leaves their state unchanged.
    // Like the others, a missing key counts as collapsed, so the first toggle opens the group.
    val controlsGroup = "interface_workspace_window"
    val headerHeightLabel = stringResource(Res.string.appearance_style_edit_value_window_header_height)
    val headerButtonWidthLabel = stringResource(Res.string.appearance_style_edit_value_window_header_button_width)
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_interface_group_workspace_window),
        expanded = expandedGroups[controlsGroup] == true,
        onToggle = { expandedGroups[controlsGroup] = !(expandedGroups[controlsGroup] == true) },
    ) {
        // Header height is bounded to 40 to 96, and each change is truncated to Int as in the rows
        // above.
        NumericValueEditorRow(
            value = interfaceAppearance.windowHeaderHeightPx.toFloat(),
            label = headerHeightLabel,
            min = 40f,
            max = 96f,
            step = 1f,
            onValueChange = { updatedValue -> onInterfaceChange("windowHeaderHeightPx", interfaceAppearance.copy(windowHeaderHeightPx = updatedValue.toInt())) },
        )
        // Compact header button width is bounded to 36 to 72. Its lower limit of 36 sits just
        // below the header height minimum of 40.
        NumericValueEditorRow(
            value = interfaceAppearance.compactHeaderButtonWidthPx.toFloat(),
            label = headerButtonWidthLabel,
            min = 36f,
            max = 72f,
            step = 1f,
            onValueChange = { updatedValue -> onInterfaceChange("compactHeaderButtonWidthPx", interfaceAppearance.copy(compactHeaderButtonWidthPx = updatedValue.toInt())) },
        )
    }

    // The colours edited in this group belong to BooksAppearance, not InterfaceAppearance, so
    // changes here go through onBooksChange.
    val bookGroupColorsGroup = "interface_bible_book_group_colors"
    val bookGroupColorsEnabledLabel = stringResource(Res.string.appearance_style_edit_book_group_colors_enabled)
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_interface_group_bible_book_group_colors),
        expanded = expandedGroups[bookGroupColorsGroup] == true,
        onToggle = { expandedGroups[bookGroupColorsGroup] = !(expandedGroups[bookGroupColorsGroup] == true) },
    ) {
        // This switch only changes bookGroupColorsEnabled. The colour rows below are shown and
        // stay editable whether it is on or off.
        BooleanValueEditorRow(
            checked = books.bookGroupColorsEnabled,
            label = bookGroupColorsEnabledLabel,
            onValueChange = { updatedValue -> onBooksChange("bookGroupColorsEnabled", books.copy(bookGroupColorsEnabled = updatedValue)) },
        )
        // Every entry of BibleBookGroup gets a row, even when bookGroupColors has no key for it. A
        // missing key shows the default divider colour, so the map may be sparse while the editor
        // always lists all groups.
        BibleBookGroup.entries.forEach { group ->
            ColorValueEditorRow(
                colorHex = books.bookGroupColors[group]
                    ?: PrototypeAppearanceStyle.defaultBookGroupDivider,
                label = bibleBookGroupLabel(group),
                previewAppearanceMode = previewAppearanceMode,
                onColorHexChange = { updatedHex ->
                    onBooksChange(
                        "bookGroupColors",
                        books.copy(
                            bookGroupColors = books.bookGroupColors +
                                (group to (updatedHex ?: PrototypeAppearanceStyle.defaultBookGroupDivider)),
                        ),
                    )
                },
            )
        }
    }
}

@Composable
private fun bibleBookGroupLabel(group: BibleBookGroup): String {
    // The when is used as a value with no else branch, so it must cover every BibleBookGroup
    // entry. Adding an entry to the enum will not compile until it gets a label here.
    return when (group) {
        BibleBookGroup.PENTATEUCH -> stringResource(Res.string.appearance_style_edit_book_group_pentateuch)
        BibleBookGroup.HISTORICAL_BOOKS -> stringResource(Res.string.appearance_style_edit_book_group_historical_books)
        BibleBookGroup.POETIC_BOOKS -> stringResource(Res.string.appearance_style_edit_book_group_poetic_books)
        BibleBookGroup.MAJOR_PROPHETS -> stringResource(Res.string.appearance_style_edit_book_group_major_prophets)
        BibleBookGroup.MINOR_PROPHETS -> stringResource(Res.string.appearance_style_edit_book_group_minor_prophets)
        BibleBookGroup.GOSPELS -> stringResource(Res.string.appearance_style_edit_book_group_gospels)
        BibleBookGroup.ACTS -> stringResource(Res.string.appearance_style_edit_book_group_acts)
        BibleBookGroup.EPISTLES_BY_PAUL -> stringResource(Res.string.appearance_style_edit_book_group_epistles_by_paul)
        BibleBookGroup.GENERAL_EPISTLES -> stringResource(Res.string.appearance_style_edit_book_group_general_epistles)
        BibleBookGroup.REVELATION -> stringResource(Res.string.appearance_style_edit_book_group_revelation)
        BibleBookGroup.NON_CANONICAL -> stringResource(Res.string.appearance_style_edit_book_group_non_canonical)
    }
}
