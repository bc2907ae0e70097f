package ua.fenvovan.mp.data.profile.note

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent

/**
 * Serialized note profile preferences.
 */
@Serializable
data class NoteProfilePrefsDto(
    @SerialName("last_open_note_path") val lastOpenNotePath: String? = null,
    @SerialName("show_nested_notes_when_selecting") val showNestedNotesWhenSelecting: Boolean = false,
    @SerialName("notes_template_relative_path") val notesTemplateRelativePath: String? = null,
    /**
     * Only written when set; [from] never sets it. [toDomain] falls back to 50 and clamps to 15..80.
     */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("notes_select_list_area_percentage") val notesSelectListAreaPercentage: Float? = null,
    @SerialName("show_system_selection_menu_in_html_notes") val showSystemSelectionMenuInHtmlNotes: Boolean = false,
    @SerialName("spell_checking_notes") val spellCheckingNotes: Boolean = true,
    @SerialName("notes_countdown_minutes") val notesCountdownMinutes: Int = 30,
    val search: NotesSearchPrefsDto = NotesSearchPrefsDto(),
) {
    /**
     * Normalizes values that may come from hand-edited or older stored data: a path of "  "
     * becomes null, a percentage of 10 becomes 15, and a countdown of 2000 becomes 1440 while -5
     * becomes 0.
     */
    fun toDomain(): NoteProfileContent = NoteProfileContent(
        lastOpenNotePath = lastOpenNotePath?.trim()?.ifEmpty { null },
        showNestedNotesWhenSelecting = showNestedNotesWhenSelecting,
        notesTemplateRelativePath = notesTemplateRelativePath?.trim()?.ifEmpty { null },
        notesSelectListAreaPercentage = (notesSelectListAreaPercentage ?: 50f).coerceIn(15f, 80f),
        showSystemSelectionMenuInHtmlNotes = showSystemSelectionMenuInHtmlNotes,
        spellCheckingNotes = spellCheckingNotes,
        notesCountdownMinutes = notesCountdownMinutes.coerceIn(0, 1440),
        search = search.toDomain(),
    )

    companion object {
        fun from(domain: NoteProfileContent): NoteProfilePrefsDto = NoteProfilePrefsDto(
            lastOpenNotePath = domain.lastOpenNotePath?.trim()?.ifEmpty { null },
            showNestedNotesWhenSelecting = domain.showNestedNotesWhenSelecting,
            notesTemplateRelativePath = domain.notesTemplateRelativePath?.trim()?.ifEmpty { null },
            showSystemSelectionMenuInHtmlNotes = domain.showSystemSelectionMenuInHtmlNotes,
            spellCheckingNotes = domain.spellCheckingNotes,
            notesCountdownMinutes = domain.notesCountdownMinutes.coerceIn(0, 1440),
            search = NotesSearchPrefsDto.from(domain.search),
        )
    }
}
