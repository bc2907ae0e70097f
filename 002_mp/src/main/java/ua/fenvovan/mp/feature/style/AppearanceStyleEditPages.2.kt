/*
 * Builds Compose editing pages for interface, book-group and study appearance settings, plus small
 * helpers that each replace one colour field of an InterfaceColors value. Every control reads the
 * current value from an immutable appearance object. On change it builds a new object with the
 * data-class copy and passes it up through a callback, together with a string that names what
 * changed. The collapsible groups keep their open or closed state in a caller-owned MutableMap
 * keyed by a fixed group string, so that state outlives any one group. The pages hold no state of
 * their own apart from a remembered scroll state.
 */
package ua.fenvovan.mp.feature.style

// Losing versions from AppearanceStyleEditPages.kt: InterfaceEditPage and StudyEditPage written
// against fields the domain types do not have, and colour-change helpers for InterfaceColors
// fields that do not exist. The kept versions in AppearanceStyleEditPages.kt resolve against the
// domain types; this piece stays out of the build.

@Composable
private fun InterfaceEditPage(
    interfaceAppearance: InterfaceAppearance,
    books: BooksAppearance,
    previewAppearanceMode: AppearanceMode,
    expandedGroups: MutableMap<String, Boolean>,
    onInterfaceChange: (String, InterfaceAppearance) -> Unit,
    onBooksChange: (String, BooksAppearance) -> Unit,
) {
    // The group key indexes expandedGroups. A key with no entry reads as collapsed, because null
    // == true is false. The first toggle then writes an explicit true.
    val generalGroup = "interface_general"
    val windowMarginLabel = stringResource(Res.string.appearance_style_edit_value_window_margins)
    val windowMarginDescription = stringResource(Res.string.appearance_style_edit_value_window_margins_description)
    val panelElevationLabel = stringResource(Res.string.appearance_style_edit_value_panel_elevation)
    // The expanded and toggle expressions both read the same key, so repeated taps flip the entry
    // true, false, true. Other groups' entries are never touched.
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_interface_group_general),
        expanded = expandedGroups[generalGroup] == true,
        onToggle = { expandedGroups[generalGroup] = !(expandedGroups[generalGroup] == true) },
    ) {
        // The callback rebuilds two levels of the tree: a new windowA with only
        // panelBackgroundColorHex changed, inside a new interfaceAppearance, so windowB and all
        // other fields carry over. The first argument is a dotted path naming the changed field.
        ColorValueEditorRow(
            colorHex = interfaceAppearance.windowA.panelBackgroundColorHex,
            label = stringResource(Res.string.appearance_style_edit_value_window_a_panel_background_color),
            previewAppearanceMode = previewAppearanceMode,
            onColorHexChange = { updatedHex -> onInterfaceChange("windowA.panelBackgroundColorHex", interfaceAppearance.copy(windowA = interfaceAppearance.windowA.copy(panelBackgroundColorHex = updatedHex))) },
        )
        // This mirrors the row above for windowB. windowA is carried over unchanged in the copy.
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
        // This is a top-level field, so one copy is enough here, unlike the nested window rows
        // above.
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
        // The selected family key replaces only font.family. The other font fields, such as
        // sizePx, survive through the nested copy.
        FontFamilySelector(
            label = stringResource(Res.string.appearance_style_edit_value_interface_font_family),
            value = interfaceAppearance.font.family,
            onValueChange = { familyKey -> onInterfaceChange("font.family", interfaceAppearance.copy(font = interfaceAppearance.font.copy(family = familyKey))) },
        )
        // The editor works in Float, but the stored size is an Int. toInt truncates toward zero,
        // so a slider value of 15.7 is stored as 15. The 1f step keeps normal values whole. The
        // row is bounded to 12 to 24.
        NumericValueEditorRow(
            value = interfaceAppearance.font.sizePx.toFloat(),
            label = stringResource(Res.string.appearance_style_edit_value_interface_font_size),
            min = 12f,
            max = 24f,
            step = 1f,
            onValueChange = { updatedValue -> onInterfaceChange("font.sizePx", interfaceAppearance.copy(font = interfaceAppearance.font.copy(sizePx = updatedValue.toInt()))) },
        )
        // Window margin is limited to 0 to 32 in whole steps. This is the only row in the group
        // that also passes a description.
        NumericValueEditorRow(
            value = interfaceAppearance.windowMarginPx.toFloat(),
            label = windowMarginLabel,
            min = 0f,
            max = 32f,
            step = 1f,
            onValueChange = { updatedValue -> onInterfaceChange("windowMarginPx", interfaceAppearance.copy(windowMarginPx = updatedValue.toInt())) },
            description = windowMarginDescription,
        )
        // The value is stored under the key panelCornerRadiusPx, bounded 0 to 24 and truncated to
        // an Int like the rows above.
        NumericValueEditorRow(
            value = interfaceAppearance.panelCornerRadiusPx.toFloat(),
            label = panelElevationLabel,
            min = 0f,
            max = 24f,
            step = 1f,
            onValueChange = { updatedValue -> onInterfaceChange("panelCornerRadiusPx", interfaceAppearance.copy(panelCornerRadiusPx = updatedValue.toInt())) },
        )
    }

    // This group has its own key, so opening it does not open the general group, and the reverse
    // holds too.
    val controlsGroup = "interface_workspace_window"
    val headerHeightLabel = stringResource(Res.string.appearance_style_edit_value_window_header_height)
    val headerButtonWidthLabel = stringResource(Res.string.appearance_style_edit_value_window_header_button_width)
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_interface_group_workspace_window),
        expanded = expandedGroups[controlsGroup] == true,
        onToggle = { expandedGroups[controlsGroup] = !(expandedGroups[controlsGroup] == true) },
    ) {
        // Header height is bounded 40 to 96. The lower bound is above zero, so this row cannot set
        // a height of 0.
        NumericValueEditorRow(
            value = interfaceAppearance.windowHeaderHeightPx.toFloat(),
            label = headerHeightLabel,
            min = 40f,
            max = 96f,
            step = 1f,
            onValueChange = { updatedValue -> onInterfaceChange("windowHeaderHeightPx", interfaceAppearance.copy(windowHeaderHeightPx = updatedValue.toInt())) },
        )
        // Compact header button width is bounded 36 to 72, truncated to an Int as in the other
        // numeric rows.
        NumericValueEditorRow(
            value = interfaceAppearance.compactHeaderButtonWidthPx.toFloat(),
            label = headerButtonWidthLabel,
            min = 36f,
            max = 72f,
            step = 1f,
            onValueChange = { updatedValue -> onInterfaceChange("compactHeaderButtonWidthPx", interfaceAppearance.copy(compactHeaderButtonWidthPx = updatedValue.toInt())) },
        )
    }

    // The switch and the colour rows in this group change BooksAppearance through onBooksChange,
    // not the interface callback.
    val bookGroupColorsGroup = "interface_bible_book_group_colors"
    val bookGroupColorsEnabledLabel = stringResource(Res.string.appearance_style_edit_book_group_colors_enabled)
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_interface_group_bible_book_group_colors),
        expanded = expandedGroups[bookGroupColorsGroup] == true,
        onToggle = { expandedGroups[bookGroupColorsGroup] = !(expandedGroups[bookGroupColorsGroup] == true) },
    ) {
        // Only the enabled flag changes. The bookGroupColors map is carried over as it is, so
        // colours chosen earlier are kept while the switch is off.
        BooleanValueEditorRow(
            checked = books.bookGroupColorsEnabled,
            label = bookGroupColorsEnabledLabel,
            onValueChange = { updatedValue -> onBooksChange("bookGroupColorsEnabled", books.copy(bookGroupColorsEnabled = updatedValue)) },
        )
        // One row is drawn for every BibleBookGroup entry. A group missing from the map shows the
        // default divider colour. On change, map plus pair returns a new map with that group's
        // entry added or replaced, and a null hex is stored as the default. For example, if the
        // map holds only group A and group B changes to a new hex, the result holds A unchanged
        // plus B with the new hex.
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

/**
 * Lays out three collapsible groups for study appearance: body typography with superscript and
 * italic switches, background with its override switch, and text colours. Each control sends a
 * fixed snake_case key and a study copy with one field replaced through onStudyChange. Open or
 * closed state is read and flipped in expandedGroups under a per-group key.
 */
@Composable
private fun StudyEditPage(
    study: StudyAppearance,
    previewAppearanceMode: AppearanceMode,
    expandedGroups: MutableMap<String, Boolean>,
    availableFonts: List<String>,
    onStudyChange: (String, StudyAppearance) -> Unit,
) {
    // Labels used by rows further down are resolved once at the top and captured by the row
    // lambdas.
    val overrideBackgroundLabel = stringResource(Res.string.appearance_style_edit_override_workspace_window_background)
    val backgroundLabel = stringResource(Res.string.appearance_style_edit_color_background)
    val overrideForegroundLabel = stringResource(Res.string.appearance_style_edit_override_workspace_window_foreground)
    val textColorLabel = stringResource(Res.string.appearance_style_edit_color_study_window_text_color)
    val typographyLabel = stringResource(Res.string.appearance_style_edit_study_typography)
    val lineSpacingLabel = stringResource(Res.string.appearance_style_edit_spacing_line)

    // Content group
    val contentGroupKey = "study_typography"
    // The key study_typography stores this group's open state, and a missing entry means
    // collapsed.
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_study_group_content),
        isExpanded = expandedGroups[contentGroupKey] == true,
        onToggle = {
            expandedGroups[contentGroupKey] = !(expandedGroups[contentGroupKey] == true)
        },
    ) {
        // The editor's callback gives two values. The first is ignored, and the change is always
        // reported as study_body_text with the whole new style in bodyText. The underline control
        // is hidden for this text.
        TextStyleColorEditor(
            label = typographyLabel,
            textStyle = study.bodyText,
            previewAppearanceMode = previewAppearanceMode,
            availableFonts = availableFonts,
            previewTarget = AppearanceStylePreviewTarget.STUDY_TEXT,
            onTextStyleChange = { _, style -> onStudyChange("study_body_text", study.copy(bodyText = style)) },
            showUnderlineControl = false,
        )
        // The switch value arrives as it and replaces only superscript. It uses the same
        // STUDY_TEXT preview target as the typography editor above.
        AppearanceStyleSwitchPreferenceRow(
            title = stringResource(Res.string.appearance_style_edit_toggle_superscript),
            checked = study.superscript,
            onToggle = { onStudyChange("study_superscript", study.copy(superscript = it)) },
            previewTarget = AppearanceStylePreviewTarget.STUDY_TEXT,
        )
        // Italic is stored in its own flag, separate from the bodyText style above, and is
        // reported under study_italic.
        AppearanceStyleSwitchPreferenceRow(
            title = stringResource(Res.string.appearance_style_edit_toggle_italic),
            checked = study.italic,
            onToggle = { onStudyChange("study_italic", study.copy(italic = it)) },
            previewTarget = AppearanceStylePreviewTarget.STUDY_TEXT,
        )
    }

    // Background
    val bgGroupKey = "study_background"
    // The override switch and the colour row sit together, so the flag and the colour it concerns
    // are edited side by side.
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_bible_group_background),
        isExpanded = expandedGroups[bgGroupKey] == true,
        onToggle = { expandedGroups[bgGroupKey] = !(expandedGroups[bgGroupKey] == true) },
    ) {
        // Only overrideAutomaticBackground flips. backgroundColor is kept whichever way the switch
        // is set.
        AppearanceStyleSwitchPreferenceRow(
            title = overrideBackgroundLabel,
            checked = study.overrideAutomaticBackground,
            onToggle = { onStudyChange("study_bg_override", study.copy(overrideAutomaticBackground = it)) },
        )
        // The picked value replaces backgroundColor as a whole and is reported as study_bg_color.
        // The preview target points the preview at the study background.
        DualColorPickerRow(
            label = backgroundLabel,
            value = study.backgroundColor,
            onColorChange = { onStudyChange("study_bg_color", study.copy(backgroundColor = it)) },
            previewAppearanceMode = previewAppearanceMode,
            previewTarget = AppearanceStylePreviewTarget.STUDY_BACKGROUND,
        )
    }

    // Text colors
    val textColorGroupKey = "study_text_colors"
    // The text-colour group pairs the foreground override switch with several colour rows, and
    // each row writes its own study field.
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_study_group_text_colors),
        isExpanded = expandedGroups[textColorGroupKey] == true,
        onToggle = { expandedGroups[textColorGroupKey] = !(expandedGroups[textColorGroupKey] == true) },
    ) {
        AppearanceStyleSwitchPreferenceRow(
            title = overrideForegroundLabel,
            checked = study.overrideAutomaticForeground,
            onToggle = { onStudyChange("study_fg_override", study.copy(overrideAutomaticForeground = it)) },
        )
        // This row has the same STUDY_TEXT preview target as the typography controls, so both
        // preview the same text.
        DualColorPickerRow(
            label = textColorLabel,
            value = study.textColor,
            onColorChange = { onStudyChange("study_text_color", study.copy(textColor = it)) },
            previewAppearanceMode = previewAppearanceMode,
            previewTarget = AppearanceStylePreviewTarget.STUDY_TEXT,
        )
        // programColor and fileColor below share the STUDY_OPEN_WINDOW preview target but are
        // stored in separate fields under separate keys.
        DualColorPickerRow(
            label = stringResource(Res.string.appearance_style_edit_color_open_window_background),
            value = study.programColor,
            onColorChange = { onStudyChange("study_program_color", study.copy(programColor = it)) },
            previewAppearanceMode = previewAppearanceMode,
            previewTarget = AppearanceStylePreviewTarget.STUDY_OPEN_WINDOW,
        )
        // This row uses StyleColorPickerRow instead of DualColorPickerRow. The value still
        // replaces fileColor as a whole.
        StyleColorPickerRow(
            label = stringResource(Res.string.appearance_style_edit_color_open_window_file),
            value = study.fileColor,
            onColorChange = { onStudyChange("study_file_color", study.copy(fileColor = it)) },
            previewAppearanceMode = previewAppearanceMode,
            previewTarget = AppearanceStylePreviewTarget.STUDY_OPEN_WINDOW,
        )
        // The interlinear verse baseline colour is reported under study_it_verse_baseline and
        // previews against the study text.
        DualColorPickerRow(
            label = stringResource(Res.string.appearance_style_edit_color_dt_verse_baseline),
            value = study.interlinearVerseBaseline,
            onColorChange = { onStudyChange("study_it_verse_baseline", study.copy(interlinearVerseBaseline = it)) },
            previewAppearanceMode = previewAppearanceMode,
            previewTarget = AppearanceStylePreviewTarget.STUDY_TEXT,
        )
    }
}

/**
 * Each numbered helper replaces exactly one DayNightColor field of colors and passes the result to
 * onColorsChange. The label is passed through unchanged, so the caller decides the change key.
 * This helper writes screenBackground.
 */
private fun interfaceColorsChange0(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    // copy keeps every other InterfaceColors field, so a call changes only screenBackground.
    onColorsChange(
        label,
        colors.copy(screenBackground = updated)
    )
}

/**
 * This helper writes cardBackground. Its signature and forwarding match the helper above.
 */
private fun interfaceColorsChange1(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(cardBackground = updated)
    )
}

/**
 * This helper writes headerBackground and leaves the menu and dropdown colours alone.
 */
private fun interfaceColorsChange2(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(headerBackground = updated)
    )
}

/**
 * This helper writes menuBackground.
 */
private fun interfaceColorsChange3(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(menuBackground = updated)
    )
}

/**
 * This helper writes menuIcon, which is separate from the menuText field set by the next helper.
 */
private fun interfaceColorsChange4(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(menuIcon = updated)
    )
}

/**
 * This helper writes menuText.
 */
private fun interfaceColorsChange5(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(menuText = updated)
    )
}

/**
 * This helper writes readingProgress.
 */
private fun interfaceColorsChange6(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(readingProgress = updated)
    )
}

/**
 * This helper writes menuActiveBackground, which is kept apart from menuBackground.
 */
private fun interfaceColorsChange7(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(menuActiveBackground = updated)
    )
}

/**
 * This helper writes dropdownBackground.
 */
private fun interfaceColorsChange8(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(dropdownBackground = updated)
    )
}

/**
 * This helper writes dropdownText.
 */
private fun interfaceColorsChange9(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(dropdownText = updated)
    )
}

/**
 * This helper writes dropdownActiveBackground.
 */
private fun interfaceColorsChange10(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(dropdownActiveBackground = updated)
    )
}

/**
 * This helper writes dialogBackground.
 */
private fun interfaceColorsChange11(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(dialogBackground = updated)
    )
}

/**
 * This helper writes chromeText.
 */
private fun interfaceColorsChange14(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(chromeText = updated)
    )
}

/**
 * This helper writes primaryReadingText, and its label reaches onColorsChange without any change.
 */
private fun interfaceColorsChange15(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(primaryReadingText = updated)
    )
}

/**
 * Shows a single scrollable column: the interface colour editor, four numeric sizing rows, an
 * enable choice for book-group colours, and, while that choice is on, one colour row per book
 * group. Changes use the localized label text as the change key, not a field path. Interface
 * changes go through onInterfaceChange and book changes through onBooksChange.
 */
@Composable
private fun InterfaceEditPage(
    interfaceAppearance: InterfaceAppearance,
    previewAppearanceMode: AppearanceMode,
    onInterfaceChange: (String, InterfaceAppearance) -> Unit,
    books: BooksAppearance,
    modulesByFileName: Map<String, BibleModuleManifestEntry>,
    onBooksChange: (String, BooksAppearance) -> Unit
) {
    // The remembered scroll state keeps the page's scroll position across recompositions.
    val pageScroll = rememberScrollState()
    val windowMarginLabel = stringResource(Res.string.appearance_interface_window_margin_label)
    val windowMarginDescription = stringResource(Res.string.appearance_interface_window_margin_description)
    val panelElevationLabel = stringResource(Res.string.appearance_interface_panel_elevation_label)
    val windowControlsHeightLabel = stringResource(Res.string.appearance_interface_window_controls_height_label)
    val windowControlButtonWidthLabel = stringResource(Res.string.appearance_interface_window_control_button_width_label)
    val bookGroupColorsEnabledLabel = stringResource(Res.string.appearance_books_group_colors_enabled_label)
    Column(
        modifier = Modifier.verticalScroll(pageScroll),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // The nested editor returns a full InterfaceColors value. That value is wrapped into a
        // copy of interfaceAppearance, so every non-colour field is kept.
        InterfaceColorsEditor(
            colors = interfaceAppearance.colors,
            previewAppearanceMode = previewAppearanceMode,
            onColorsChange = { label, colors ->
                onInterfaceChange(label, interfaceAppearance.copy(colors = colors))
            }
        )
        // formatValue drops the fraction only for display, so 12.6 shows as 12, while the stored
        // Float keeps 12.6. The margin is bounded 0 to 48.
        AppearanceStyleFloatValueRow(
            label = windowMarginLabel,
            value = interfaceAppearance.windowMarginDp,
            onValueChange = { value ->
                onInterfaceChange(windowMarginLabel, interfaceAppearance.copy(windowMarginDp = value))
            },
            step = 1f,
            minValue = 0f,
            maxValue = 48f,
            description = windowMarginDescription,
            formatValue = { value -> value.toInt().toString() }
        )
        // Elevation is bounded 0 to 24 and is previewed through the PanelElevation target.
        AppearanceStyleFloatValueRow(
            label = panelElevationLabel,
            value = interfaceAppearance.panelElevationDp,
            onValueChange = { value ->
                onInterfaceChange(panelElevationLabel, interfaceAppearance.copy(panelElevationDp = value))
            },
            step = 1f,
            minValue = 0f,
            maxValue = 24f,
            formatValue = { value -> value.toInt().toString() },
            previewTarget = AppearanceStylePreviewTarget.PanelElevation
        )
        // Height and button width below share the range 20 to 100 and the WindowControlStrip
        // preview target, so both adjust the same preview strip.
        AppearanceStyleFloatValueRow(
            label = windowControlsHeightLabel,
            value = interfaceAppearance.windowControlsHeightDp,
            onValueChange = { value ->
                onInterfaceChange(windowControlsHeightLabel, interfaceAppearance.copy(windowControlsHeightDp = value))
            },
            step = 1f,
            minValue = 20f,
            maxValue = 100f,
            formatValue = { value -> value.toInt().toString() },
            previewTarget = AppearanceStylePreviewTarget.WindowControlStrip
        )
        // This row reports under its own label and replaces only windowControlButtonWidthDp.
        AppearanceStyleFloatValueRow(
            label = windowControlButtonWidthLabel,
            value = interfaceAppearance.windowControlButtonWidthDp,
            onValueChange = { value ->
                onInterfaceChange(
                    windowControlButtonWidthLabel,
                    interfaceAppearance.copy(windowControlButtonWidthDp = value)
                )
            },
            step = 1f,
            minValue = 20f,
            maxValue = 100f,
            formatValue = { value -> value.toInt().toString() },
            previewTarget = AppearanceStylePreviewTarget.WindowControlStrip
        )
        // The two options map true and false to localized enabled and disabled text. The chosen
        // Boolean replaces only bookGroupColorsEnabled.
        ChoiceChipsRow(
            title = bookGroupColorsEnabledLabel,
            currentValue = books.bookGroupColorsEnabled,
            options = listOf(
                true to stringResource(Res.string.common_enabled),
                false to stringResource(Res.string.common_disabled)
            ),
            onSelected = { checked ->
                onBooksChange(bookGroupColorsEnabledLabel, books.copy(bookGroupColorsEnabled = checked))
            }
        )
        // The colour rows are built only while the flag is true. Turning the flag off hides the
        // rows, but the copy above changes no stored colour.
        if (books.bookGroupColorsEnabled) {
            // The all-corner shape is used only when one row is both first and last.
            val cardShape = RoundedCornerShape(20.dp)
            Column(modifier = Modifier.fillMaxWidth()) {
                // Unknown is filtered out before indexing, so index counts positions within the
                // remaining groups only.
                BibleBookGroup.entries
                    .filterNot { group -> group == BibleBookGroup.Unknown }
                    .forEachIndexed { index, group ->
                        val label = localizedBibleBookGroupLabel(group)
                        val isFirst = index == 0
                        // The last row is found from the position of Unknown in the full entry
                        // list. For example, with entries A, B, C, Unknown, Unknown sits at index
                        // 3, so index 2, which is C, counts as last. This equals the filtered
                        // list's last index only while Unknown is the final entry.
                        val isLast = index == BibleBookGroup.entries.indexOf(BibleBookGroup.Unknown) - 1
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(
                                    when {
                                        // Clipping by position joins the rows into one rounded
                                        // card: a single row gets all corners rounded, the first
                                        // row only its top corners, the last row only its bottom
                                        // corners, and middle rows stay square.
                                        isFirst && isLast -> Modifier.clip(cardShape)
                                        isFirst -> Modifier.clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                                        isLast -> Modifier.clip(RoundedCornerShape(bottomStart = 20.dp, bottomEnd = 20.dp))
                                        else -> Modifier
                                    }
                                )
                        ) {
                            // The row reads and writes the group's foreground colour through the
                            // books accessor and the with-copy. showCard is false, while the
                            // surrounding Box supplies the rounded clipping. Gold-theme state and
                            // the module map are passed straight through.
                            AppearanceStyleColorRow(
                                label = label,
                                value = books.groupForegroundColorFor(group),
                                onValueChange = { updated ->
                                    onBooksChange(label, books.withGroupForegroundColor(group, updated))
                                },
                                modulesByFileName = modulesByFileName,
                                previewAppearanceMode = previewAppearanceMode,
                                enhancedGoldEnabled = books.additionalGoldThemeEnabled,
                                showCard = false
                            )
                        }
                    }
            }
        }
    }
}

