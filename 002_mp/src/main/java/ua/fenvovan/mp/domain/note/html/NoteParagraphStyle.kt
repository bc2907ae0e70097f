/*
 * Holds optional block attributes where null means unset, and merge keeps the overlay's set values
 * over the base ones.
 */
package ua.fenvovan.mp.domain.note.html

/** Block-level style of a paragraph: alignment and list kind. */
data class NoteParagraphStyle(
    val alignment: NoteTextAlign? = null,
    val listKind: NoteListKind? = null,
) {
    val isDefault: Boolean
        get() = alignment == null && listKind == null

    /**
     * Example: CENTER/BULLET merged with an overlay of RIGHT gives RIGHT/BULLET; a null overlay
     * field never clears a set one.
     */
    fun merge(overlay: NoteParagraphStyle): NoteParagraphStyle = NoteParagraphStyle(
        alignment = overlay.alignment ?: alignment,
        listKind = overlay.listKind ?: listKind,
    )

    companion object {
        val Default: NoteParagraphStyle = NoteParagraphStyle()
    }
}
