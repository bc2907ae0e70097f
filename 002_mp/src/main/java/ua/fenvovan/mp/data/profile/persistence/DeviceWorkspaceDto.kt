package ua.fenvovan.mp.data.profile.persistence

import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import ua.fenvovan.mp.data.profile.bible.BibleWindowControlButtonArrangementDto
import ua.fenvovan.mp.data.profile.bible.LastBibleWindowSettingsDto
import ua.fenvovan.mp.data.profile.bible.actionmode.BibleActionModeButtonArrangementsDto
import ua.fenvovan.mp.data.profile.commentary.CommentaryWindowControlButtonArrangementDto
import ua.fenvovan.mp.data.profile.dictionary.DictionaryWindowControlButtonArrangementDto
import ua.fenvovan.mp.data.profile.mainmenu.MainMenuArrangementDto
import ua.fenvovan.mp.data.profile.note.NoteFormattingControlButtonArrangementDto
import ua.fenvovan.mp.data.profile.note.NoteWindowControlButtonArrangementDto
import ua.fenvovan.mp.data.profile.workspace.WorkspaceLayoutDto
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonIds
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceProfileContent

/**
 * Only a shorthand for the companion from, so both routes produce the same DTO.
 */
fun DeviceWorkspace.toDto(): DeviceWorkspaceDto = DeviceWorkspaceDto.from(this)

/** Per-device shard (`fenvovan.profile.device` v2): this device's saved layout and settings. */
@Serializable
data class DeviceWorkspaceDto(
    val kind: String = "fenvovan.profile.device",
    @SerialName("schema_version") val schemaVersion: Int = 2,
    @SerialName("profile_ref") val profileRef: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("workspace_layout") val workspaceLayout: WorkspaceLayoutDto = WorkspaceLayoutDto(),
    @EncodeDefault(EncodeDefault.Mode.NEVER) val settings: ProfileDeviceSettingsDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("last_adopted_push_id") val lastAdoptedPushId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("last_bible_window_settings") val lastBibleWindowSettings: LastBibleWindowSettingsDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("main_menu_arrangement") val mainMenuArrangement: MainMenuArrangementDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("bible_window_control_buttons") val bibleWindowControlButtons: BibleWindowControlButtonArrangementDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("commentary_window_control_buttons") val commentaryWindowControlButtons: CommentaryWindowControlButtonArrangementDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("dictionary_window_control_buttons") val dictionaryWindowControlButtons: DictionaryWindowControlButtonArrangementDto? = null,
    // Also reads the alternative key notes_window_control_buttons, but writes note_window_control_buttons.
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("note_window_control_buttons") @JsonNames("notes_window_control_buttons") val noteWindowControlButtons: NoteWindowControlButtonArrangementDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("note_formatting_control_buttons") val noteFormattingControlButtons: NoteFormattingControlButtonArrangementDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("bible_action_mode_buttons") @JsonNames("bibleActionModeButtons") val bibleActionModeButtons: BibleActionModeButtonArrangementsDto? = null,
    val extensions: Map<String, String> = emptyMap(),
) {
    // kind is passed as a fixed literal instead of the decoded value, so whatever kind was read is
    // dropped. schemaVersion, however, is passed through as it was decoded.
    // lastBibleWindowSettings and the seven arrangement fields do not reach the domain object, and
    // toChromeMigrationOrNull is the only reader of the arrangements.
    fun toDomain(): DeviceWorkspace =
        DeviceWorkspace(
            kind = "fenvovan.profile.device", schemaVersion = schemaVersion, profileRef = profileRef, updatedAt = updatedAt,
            workspaceLayout = workspaceLayout.toDomain(), settings = settings?.toDomain(),
            lastAdoptedPushId = lastAdoptedPushId, extensions = extensions,
        )

    /**
     * Lifts the per-device menu and button arrangements stored in this shard into profile content,
     * filling unset ones with defaults; returns null when none of them are set.
     */
    fun toChromeMigrationOrNull(): WorkspaceProfileContent? {
        // True when at least one of the seven arrangement fields was decoded.
        // lastBibleWindowSettings is not counted, so a shard holding only that field gives null.
        val hasLegacySelector = mainMenuArrangement != null ||
            bibleWindowControlButtons != null ||
            commentaryWindowControlButtons != null ||
            dictionaryWindowControlButtons != null ||
            noteWindowControlButtons != null ||
            noteFormattingControlButtons != null ||
            bibleActionModeButtons != null
        return if (hasLegacySelector) {
            // Starting from WorkspaceProfileContent.DEFAULT keeps every content field outside the
            // arrangements at its default value. Each stored arrangement is converted, and each
            // missing one gets its own default. For example, a shard with only
            // main_menu_arrangement yields that menu, default values for the other six
            // arrangements, and chromePersisted true.
            WorkspaceProfileContent.DEFAULT.copy(
                mainMenuArrangement = mainMenuArrangement?.toDomain() ?: MainMenuArrangement.DEFAULT,
                bibleWindowControlButtons = bibleWindowControlButtons?.toDomain() ?: BibleWindowControlButtonArrangement.DEFAULT,
                commentaryWindowControlButtons = commentaryWindowControlButtons?.toDomain() ?: CommentaryWindowControlButtonIds.defaultArrangement(),
                dictionaryWindowControlButtons = dictionaryWindowControlButtons?.toDomain() ?: DictionaryWindowControlButtonIds.defaultArrangement(),
                noteWindowControlButtons = noteWindowControlButtons?.toDomain() ?: NoteWindowControlButtonIds.defaultArrangement(),
                noteFormattingControlButtons = noteFormattingControlButtons?.toDomain() ?: NoteFormattingControlButtonIds.defaultArrangement(),
                bibleActionModeButtons = bibleActionModeButtons?.toDomain() ?: BibleActionModeButtonArrangements.DEFAULT,
                // Marks the content as carrying arrangements that were stored per device.
                chromePersisted = true,
            )
        } else {
            // Returning null rather than a content object full of defaults lets a shard with no
            // stored arrangements be told apart from one that stored only default ones.
            null
        }
    }

    companion object {
        /**
         * kind and schemaVersion come from the constructor defaults, "fenvovan.profile.device" and
         * 2, and not from the domain object, so every shard written here is labelled version 2.
         * Null domain settings stay null and are then omitted from the encoded output.
         */
        fun from(domain: DeviceWorkspace): DeviceWorkspaceDto =
            DeviceWorkspaceDto(
                profileRef = domain.profileRef, updatedAt = domain.updatedAt,
                workspaceLayout = WorkspaceLayoutDto.from(domain.workspaceLayout),
                settings = domain.settings?.let(ProfileDeviceSettingsDto::from),
                lastAdoptedPushId = domain.lastAdoptedPushId,
                extensions = domain.extensions,
            )
    }
}
