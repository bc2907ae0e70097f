/*
 * Starts loading, with an empty filter, no rows and no draft; rows are not filtered by filterText
 * here.
 */
package ua.fenvovan.mp.feature.memorize

data class MemorizeSpeechSubstitutionsEditorState(
    val filterText: String = "",
    val rows: List<MemorizeSpeechSubstitutionRow> = emptyList(),
    val isLoading: Boolean = true,
    val draft: MemorizeSpeechSubstitutionDraft? = null,
)
