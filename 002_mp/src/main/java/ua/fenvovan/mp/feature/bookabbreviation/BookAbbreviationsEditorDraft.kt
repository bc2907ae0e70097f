package ua.fenvovan.mp.feature.bookabbreviation

/**
 * Editor state for a set of book abbreviations: the values being edited
 * together with the last saved values they are compared against.
 */
data class BookAbbreviationsEditorDraft(
    val originalName: String?,
    val name: String,
    val description: String,
    val language: String,
    val active: Boolean,
    val abbreviationByBookNumber: Map<Int, String>,
    val books: List<BookAbbreviationEditorBookRow>,
    val savedName: String,
    val savedDescription: String,
    val savedLanguage: String,
    val savedActive: Boolean,
    val savedAbbreviations: Map<Int, String>,
    val nameTaken: Boolean = false,
    val isSaving: Boolean = false,
) {
    // No original name means a new set is being created.
    val isCreate: Boolean get() = originalName == null

    /**
     * Map equality compares entries, not order, so re-entering a saved abbreviation clears
     * dirtiness; books, nameTaken and isSaving never count toward it.
     */
    val isDirty: Boolean
        get() = name != savedName ||
            description != savedDescription ||
            language != savedLanguage ||
            active != savedActive ||
            abbreviationByBookNumber != savedAbbreviations

    /**
     * A whitespace-only name or description disables confirm; an unchanged draft can still be
     * confirmed.
     */
    val confirmEnabled: Boolean
        get() = name.isNotBlank() && description.isNotBlank() && !nameTaken && !isSaving
}
