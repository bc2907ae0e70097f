/*
 * Classifies a widget line as verse text, reference or comment.
 */
package ua.fenvovan.mp.domain.widget

enum class WidgetVerseLineKind {
    VERSE,
    REFERENCE,
    COMMENT,
}
