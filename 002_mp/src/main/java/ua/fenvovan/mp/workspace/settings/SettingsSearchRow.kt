package ua.fenvovan.mp.workspace.settings

/** A searchable row: its id, kind, optional owning group, and pre-resolved search texts. */
data class SettingsSearchRow(
    /** Identifier for this row ([SettingEntry.id] name or pointer id). */
    val id: String,
    /** Whether this row represents a setting entry or a pointer. */
    val kind: SettingsSearchRowKind,
    /** Owning group, or `null` for pointer rows. */
    val groupId: SettingsGroupId?,
    /** Pre-resolved searchable strings (title, group title, keywords, where-hint, etc.). */
    val texts: List<String>,
)
