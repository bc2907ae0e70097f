/*
 * Names the three alignments a paragraph style can hold; null there means none set.
 */
package ua.fenvovan.mp.domain.note.html

enum class NoteTextAlign { LEFT, RIGHT, CENTER }
