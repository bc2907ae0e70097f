package ua.fenvovan.mp.workspace.settings

import ua.fenvovan.mp.domain.profile.ProfilePrefs

// Settings entries that each display one setting's content, passing along
// the profile preferences, the entry context and the event callback.
internal fun settingEntries(
    profilePrefs: ProfilePrefs,
    onEvent: (SettingsEvent) -> Unit,
): List<SettingsEntry> = listOf(

    // Drawer
    textEntry(
        id = "slider_menu",
        category = SettingsCategory.Drawer,
        titleRes = R.string.menu_slider_settings_title,
        subtitleRes = R.string.menu_slider_settings_subtitle,
        sectionKey = "slider_menu_settings",
    ) { context ->
        SettingsShowMenuTabContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "show_window_resize_grips",
        category = SettingsCategory.Drawer,
        titleRes = R.string.show_window_resize_grips_title,
        subtitleRes = R.string.show_window_resize_grips_details,
    ) { context ->
        SettingsShowWindowResizeGripsContent(profilePrefs, context, onEvent)
    },

    // Reader Appearance
    textEntry(
        id = "pinch_changes_content_scale",
        category = SettingsCategory.ReaderAppearance,
        titleRes = R.string.pinch_changes_contentscale_title,
        subtitleRes = R.string.pinch_changes_contentscale_details,
    ) { context ->
        SettingsPinchChangesContentScaleContent(profilePrefs, context, onEvent)
    },

    // Module Selection
    textEntry(
        id = "bible_position_selection",
        category = SettingsCategory.ModuleSelection,
        titleRes = R.string.bible_position_selection_title,
        subtitleRes = R.string.bible_position_selection_details,
        subtitleIsMarkdown = true,
    ) { context ->
        SettingsBiblePositionSelectionContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "verse_selection_suggestions",
        category = SettingsCategory.ModuleSelection,
        titleRes = R.string.suggesting_verse_selection_title,
        subtitleRes = R.string.suggesting_verse_selection_details,
    ) { context ->
        SettingsSuggestingVerseSelectionContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "module_in_navigation_history",
        category = SettingsCategory.ModuleSelection,
        titleRes = R.string.use_module_in_navigation_history_title,
        subtitleRes = R.string.use_module_in_navigation_history_details,
    ) { context ->
        SettingsModuleInNavigationHistoryContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "strong_usage_in_navigation_history",
        category = SettingsCategory.ModuleSelection,
        titleRes = R.string.use_strong_usage_in_navigation_history_title,
        subtitleRes = R.string.use_strong_usage_in_navigation_history_details,
    ) { context ->
        SettingsLastStrongUsageInNavigationHistoryContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "cross_references_in_navigation_history",
        category = SettingsCategory.ModuleSelection,
        titleRes = R.string.use_cross_references_in_navigation_history_title,
        subtitleRes = R.string.use_cross_references_in_navigation_history_details,
    ) { context ->
        SettingsLastCrossReferencesInNavigationHistoryContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "reading_places_attached_to_bible_modules",
        category = SettingsCategory.ModuleSelection,
        titleRes = R.string.attach_reading_places_to_bible_modules_title,
        subtitleRes = R.string.attach_reading_places_to_bible_modules_details,
    ) { context ->
        SettingsReadingPlacesConnectedToBibleModulesContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "search_in_module_selection_dropdowns",
        category = SettingsCategory.ModuleSelection,
        titleRes = R.string.search_in_module_selection_dropdowns_title,
        subtitleRes = R.string.search_in_module_selection_dropdowns_details,
    ) { context ->
        SettingsSupportSearchInModuleSelectionDropdownsContent(profilePrefs, context, onEvent)
    },

    // Application Control
    textEntry(
        id = "ask_before_exiting",
        category = SettingsCategory.ApplicationControl,
        titleRes = R.string.ask_before_exiting_title,
        subtitleRes = R.string.ask_before_exiting_details,
    ) { context ->
        SettingsConfirmAppExitContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "bible_scroll_by_tap_and_quarters",
        category = SettingsCategory.ApplicationControl,
        titleRes = R.string.bible_scroll_by_tap_and_quarters_title,
        subtitleRes = R.string.bible_scroll_by_tap_and_quarters_details,
        subtitleIsMarkdown = true,
    ) { context ->
        SettingsBibleScrollByTapAndQuartersContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "long_touch_starts_selection",
        category = SettingsCategory.ApplicationControl,
        titleRes = R.string.long_touch_starts_selection_title,
        subtitleRes = R.string.long_touch_starts_selection_details,
    ) { context ->
        SettingsLongTouchStartsSelectionContent(profilePrefs, context, onEvent)
    },

)
