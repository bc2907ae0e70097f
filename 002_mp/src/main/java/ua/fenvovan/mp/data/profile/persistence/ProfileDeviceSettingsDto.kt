package ua.fenvovan.mp.data.profile.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bible.BibleWindowControlButtonArrangementDto
import ua.fenvovan.mp.data.profile.bible.actionmode.BibleActionModeButtonArrangementsDto
import ua.fenvovan.mp.data.profile.commentary.CommentaryWindowControlButtonArrangementDto
import ua.fenvovan.mp.data.profile.dashboard.DashboardArrangementDto
import ua.fenvovan.mp.data.profile.dictionary.DictionaryWindowControlButtonArrangementDto
import ua.fenvovan.mp.data.profile.mainmenu.MainMenuArrangementDto
import ua.fenvovan.mp.data.profile.note.NoteFormattingControlButtonArrangementDto
import ua.fenvovan.mp.data.profile.note.NoteWindowControlButtonArrangementDto
import ua.fenvovan.mp.data.profile.workspace.ControlPanelPreferencesDto
import ua.fenvovan.mp.domain.profile.ProfileDeviceSettings
import ua.fenvovan.mp.domain.profile.bible.FindInBibleBookPanelRelativePosition
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale

/**
 * Properties with default values may be absent from a stored payload, and decoding then fills in
 * the default. The eight arrangement and button properties have no default, so a payload that
 * lacks any of their keys fails to decode. The nullable properties default to null, which means
 * the setting has never been stored. Adding a new property with a default keeps older payloads
 * readable, but adding one without a default does not.
 */
@Serializable
data class ProfileDeviceSettingsDto(
    @SerialName("show_menu_tab")
    val showMenuTab: Boolean = true,
    @SerialName("show_window_resize_grips")
    val showWindowResizeGrips: Boolean = false,
    @SerialName("show_maximized_bible_normalization_button")
    val showMaximizedBibleNormalizationButton: Boolean = true,
    @SerialName("control_panel")
    val controlPanel: ControlPanelPreferencesDto = ControlPanelPreferencesDto(),
    @SerialName("main_menu_arrangement")
    val mainMenuArrangement: MainMenuArrangementDto,
    @SerialName("dashboard_arrangement")
    val dashboardArrangement: DashboardArrangementDto,
    @SerialName("bible_window_control_buttons")
    val bibleWindowControlButtons: BibleWindowControlButtonArrangementDto,
    @SerialName("commentary_window_control_buttons")
    val commentaryWindowControlButtons: CommentaryWindowControlButtonArrangementDto,
    @SerialName("dictionary_window_control_buttons")
    val dictionaryWindowControlButtons: DictionaryWindowControlButtonArrangementDto,
    @SerialName("note_window_control_buttons")
    val noteWindowControlButtons: NoteWindowControlButtonArrangementDto,
    @SerialName("note_formatting_control_buttons")
    val noteFormattingControlButtons: NoteFormattingControlButtonArrangementDto,
    @SerialName("bible_action_mode_buttons")
    val bibleActionModeButtons: BibleActionModeButtonArrangementsDto,
    @SerialName("notes_select_list_area_percentage")
    val notesSelectListAreaPercentage: Float = 50f,
    @SerialName("memorize_reminder_enabled")
    val memorizeReminderEnabled: Boolean = false,
    @SerialName("memorize_reminder_hour")
    val memorizeReminderHour: Int = 8,
    @SerialName("memorize_reminder_minute")
    val memorizeReminderMinute: Int = 0,
    @SerialName("content_scale_percentage")
    val contentScalePercentage: Int = 100,
    @SerialName("notes_content_scale_percentage")
    val notesContentScalePercentage: Int? = null,
    @SerialName("interface_scale_percentage")
    val interfaceScalePercentage: Int = 100,
    @SerialName("wide_window_text_content_max_width_dp")
    val wideWindowTextContentMaxWidthDp: Float? = null,
    @SerialName("bible_book_find_panel_position_x_percent")
    val findInBibleBookPanelPositionXPercent: Float? = null,
    @SerialName("bible_book_find_panel_position_y_percent")
    val findInBibleBookPanelPositionYPercent: Float? = null,
) {
    fun toDomain(): ProfileDeviceSettings {
        // The clamping works like this: a stored list area of 10f becomes 15f, and 95f becomes
        // 80f. An hour of 27 becomes 23, a minute of -5 becomes 0, and 30 minutes stays 30. For
        // the panel position, x = 40f with y = null gives null. Only x and y both non-null reach
        // FindInBibleBookPanelRelativePosition.normalized.
        return ProfileDeviceSettings(
            showMenuTab = showMenuTab,
            showWindowResizeGrips = showWindowResizeGrips,
            showMaximizedBibleNormalizationButton = showMaximizedBibleNormalizationButton,
            controlPanel = controlPanel.toDomain(),
            mainMenuArrangement = mainMenuArrangement.toDomain(),
            dashboardArrangement = dashboardArrangement.toDomain(),
            bibleWindowControlButtons = bibleWindowControlButtons.toDomain(),
            commentaryWindowControlButtons = commentaryWindowControlButtons.toDomain(),
            dictionaryWindowControlButtons = dictionaryWindowControlButtons.toDomain(),
            noteWindowControlButtons = noteWindowControlButtons.toDomain(),
            noteFormattingControlButtons = noteFormattingControlButtons.toDomain(),
            bibleActionModeButtons = bibleActionModeButtons.toDomain(),
            notesSelectListAreaPercentage = notesSelectListAreaPercentage.coerceIn(15f, 80f),
            memorizeReminderEnabled = memorizeReminderEnabled,
            memorizeReminderHour = memorizeReminderHour.coerceIn(0, 23),
            memorizeReminderMinute = memorizeReminderMinute.coerceIn(0, 59),
            contentScalePercentage = WorkspaceContentScale.normalizedPercentage(contentScalePercentage),
            notesContentScalePercentage = notesContentScalePercentage?.let(WorkspaceContentScale::normalizedPercentage),
            interfaceScalePercentage = WorkspaceContentScale.normalizedPercentage(interfaceScalePercentage),
            wideWindowTextContentMaxWidthDp = wideWindowTextContentMaxWidthDp,
            // The panel position is known only when both coordinates are stored.
            findInBibleBookPanelPosition = findInBibleBookPanelPositionXPercent
                ?.let { x ->
                    findInBibleBookPanelPositionYPercent?.let { y ->
                        FindInBibleBookPanelRelativePosition.normalized(
                            xPercent = x,
                            yPercent = y,
                        )
                    }
                },
        )
    }

    // The companion holds the reverse mapping, so callers can create a DTO from domain state
    // without using the constructor directly.
    companion object {
        fun from(domain: ProfileDeviceSettings): ProfileDeviceSettingsDto {
            return ProfileDeviceSettingsDto(
                showMenuTab = domain.showMenuTab,
                showWindowResizeGrips = domain.showWindowResizeGrips,
                showMaximizedBibleNormalizationButton = domain.showMaximizedBibleNormalizationButton,
                controlPanel = ControlPanelPreferencesDto.from(domain.controlPanel),
                mainMenuArrangement = MainMenuArrangementDto.from(domain.mainMenuArrangement),
                dashboardArrangement = DashboardArrangementDto.from(domain.dashboardArrangement),
                bibleWindowControlButtons =
                    BibleWindowControlButtonArrangementDto.from(domain.bibleWindowControlButtons),
                commentaryWindowControlButtons =
                    CommentaryWindowControlButtonArrangementDto.from(domain.commentaryWindowControlButtons),
                dictionaryWindowControlButtons =
                    DictionaryWindowControlButtonArrangementDto.from(domain.dictionaryWindowControlButtons),
                noteWindowControlButtons =
                    NoteWindowControlButtonArrangementDto.from(domain.noteWindowControlButtons),
                noteFormattingControlButtons =
                    NoteFormattingControlButtonArrangementDto.from(domain.noteFormattingControlButtons),
                bibleActionModeButtons =
                    BibleActionModeButtonArrangementsDto.from(domain.bibleActionModeButtons),
                notesSelectListAreaPercentage = domain.notesSelectListAreaPercentage,
                memorizeReminderEnabled = domain.memorizeReminderEnabled,
                memorizeReminderHour = domain.memorizeReminderHour,
                memorizeReminderMinute = domain.memorizeReminderMinute,
                contentScalePercentage = domain.contentScalePercentage,
                notesContentScalePercentage = domain.notesContentScalePercentage,
                interfaceScalePercentage = domain.interfaceScalePercentage,
                wideWindowTextContentMaxWidthDp = domain.wideWindowTextContentMaxWidthDp,
                findInBibleBookPanelPositionXPercent = domain.findInBibleBookPanelPosition?.xPercent,
                findInBibleBookPanelPositionYPercent = domain.findInBibleBookPanelPosition?.yPercent,
            )
        }
    }
}
