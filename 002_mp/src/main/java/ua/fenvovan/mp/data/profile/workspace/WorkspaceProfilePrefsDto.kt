package ua.fenvovan.mp.data.profile.workspace

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import ua.fenvovan.mp.data.profile.bible.BibleWindowControlButtonArrangementDto
import ua.fenvovan.mp.data.profile.bible.actionmode.BibleActionModeButtonArrangementsDto
import ua.fenvovan.mp.data.profile.commentary.CommentaryWindowControlButtonArrangementDto
import ua.fenvovan.mp.data.profile.dashboard.DashboardArrangementDto
import ua.fenvovan.mp.data.profile.dictionary.DictionaryWindowControlButtonArrangementDto
import ua.fenvovan.mp.data.profile.mainmenu.MainMenuArrangementDto
import ua.fenvovan.mp.data.profile.note.NoteFormattingControlButtonArrangementDto
import ua.fenvovan.mp.data.profile.note.NoteWindowControlButtonArrangementDto
import ua.fenvovan.mp.data.profile.resolveVersificationMode
import ua.fenvovan.mp.data.profile.toDomainProfileId
import ua.fenvovan.mp.data.profile.toDtoValue
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.dashboard.DashboardArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonIds
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceProfileContent

/**
 * Every property has a default, so JSON with any keys missing still decodes. The nullable
 * appearance properties carry EncodeDefault NEVER, so a null value is left out of the encoded
 * object instead of being written as null, whatever the Json instance's encodeDefaults setting is.
 * JsonNames adds alternate keys that are only accepted when decoding; encoding always writes the
 * SerialName key.
 */
@Serializable
data class WorkspaceProfilePrefsDto(
    @SerialName("primary_bible_module_abbreviation")
    @JsonNames("primary_bible_module_id")
    val primaryBibleModuleAbbreviation: String = "",
    @SerialName("versification_mode")
    val versificationMode: String? = null,
    @SerialName("versification_id")
    @JsonNames("reference_numbering_profile", "reference_numbering")
    val versificationId: String? = null,
    @SerialName("show_module_versification_where_differs")
    val showModuleVersificationWhereDiffers: Boolean = false,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("show_menu_tab")
    val showMenuTab: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("show_window_resize_grips")
    val showWindowResizeGrips: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("show_maximized_bible_normalization_button")
    val showMaximizedBibleNormalizationButton: Boolean? = null,
    @SerialName("confirm_app_exit")
    val confirmAppExit: Boolean = false,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("control_panel")
    val controlPanel: ControlPanelPreferencesDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("main_menu_arrangement")
    val mainMenuArrangement: MainMenuArrangementDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("dashboard_arrangement")
    val dashboardArrangement: DashboardArrangementDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("bible_window_control_buttons")
    val bibleWindowControlButtons: BibleWindowControlButtonArrangementDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("commentary_window_control_buttons")
    val commentaryWindowControlButtons: CommentaryWindowControlButtonArrangementDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("dictionary_window_control_buttons")
    val dictionaryWindowControlButtons: DictionaryWindowControlButtonArrangementDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("note_window_control_buttons")
    val noteWindowControlButtons: NoteWindowControlButtonArrangementDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("note_formatting_control_buttons")
    val noteFormattingControlButtons: NoteFormattingControlButtonArrangementDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("bible_action_mode_buttons")
    val bibleActionModeButtons: BibleActionModeButtonArrangementsDto? = null,
) {
    fun toDomain(): WorkspaceProfileContent {
        // The id is resolved once and used for both the mode resolution and the stored id, so the
        // chosen versification mode is always derived from the same id that ends up in the result.
        val resolvedVersificationId = versificationId.toDomainProfileId()
        // These fallbacks cover only the three nullable booleans and the control panel; each
        // arrangement field falls back to its own type's default instead.
        val defaults = WorkspaceProfileContent.DEFAULT
        // True when any of the optional appearance settings was present in the stored data.
        val chromePersisted =
            showMenuTab != null ||
                showWindowResizeGrips != null ||
                showMaximizedBibleNormalizationButton != null ||
                controlPanel != null ||
                mainMenuArrangement != null ||
                dashboardArrangement != null ||
                bibleWindowControlButtons != null ||
                commentaryWindowControlButtons != null ||
                dictionaryWindowControlButtons != null ||
                noteWindowControlButtons != null ||
                noteFormattingControlButtons != null ||
                bibleActionModeButtons != null

        // showModuleVersificationWhereDiffers and confirmAppExit have no null state, so a missing
        // key has already become false during decoding and cannot be told apart from a stored
        // false. That is why neither of them counts toward chromePersisted.
        return WorkspaceProfileContent(
            primaryBibleModuleAbbreviation = primaryBibleModuleAbbreviation,
            versificationMode = resolveVersificationMode(versificationMode, resolvedVersificationId),
            versificationId = resolvedVersificationId,
            showModuleVersificationWhereDiffers = showModuleVersificationWhereDiffers,
            showMenuTab = showMenuTab ?: defaults.showMenuTab,
            showWindowResizeGrips = showWindowResizeGrips ?: defaults.showWindowResizeGrips,
            showMaximizedBibleNormalizationButton =
                showMaximizedBibleNormalizationButton ?: defaults.showMaximizedBibleNormalizationButton,
            confirmAppExit = confirmAppExit,
            controlPanel = controlPanel?.toDomain() ?: defaults.controlPanel,
            mainMenuArrangement = mainMenuArrangement?.toDomain() ?: MainMenuArrangement.DEFAULT,
            dashboardArrangement = dashboardArrangement?.toDomain() ?: DashboardArrangement.DEFAULT,
            bibleWindowControlButtons = bibleWindowControlButtons?.toDomain()
                ?: BibleWindowControlButtonArrangement.DEFAULT,
            commentaryWindowControlButtons = commentaryWindowControlButtons?.toDomain()
                ?: CommentaryWindowControlButtonIds.defaultArrangement(),
            dictionaryWindowControlButtons = dictionaryWindowControlButtons?.toDomain()
                ?: DictionaryWindowControlButtonIds.defaultArrangement(),
            noteWindowControlButtons = noteWindowControlButtons?.toDomain()
                ?: NoteWindowControlButtonIds.defaultArrangement(),
            noteFormattingControlButtons = noteFormattingControlButtons?.toDomain()
                ?: NoteFormattingControlButtonIds.defaultArrangement(),
            bibleActionModeButtons = bibleActionModeButtons?.toDomain()
                ?: BibleActionModeButtonArrangements.DEFAULT,
            chromePersisted = chromePersisted,
        )
    }

    companion object {
        fun from(domain: WorkspaceProfileContent): WorkspaceProfilePrefsDto =
            WorkspaceProfilePrefsDto(
                primaryBibleModuleAbbreviation = domain.primaryBibleModuleAbbreviation,
                versificationMode = domain.versificationMode.toDtoValue(),
                versificationId = domain.versificationId,
                showModuleVersificationWhereDiffers = domain.showModuleVersificationWhereDiffers,
                confirmAppExit = domain.confirmAppExit,
            )
    }
}
