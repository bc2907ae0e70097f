/*
 * Names the two list kinds a paragraph style can carry, bullet or number.
 */
package ua.fenvovan.mp.domain.note.html

enum class NoteListKind { BULLET, NUMBER }
