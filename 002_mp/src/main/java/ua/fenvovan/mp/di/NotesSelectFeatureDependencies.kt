/*
 * Holds a factory that takes a String and returns a NotesSelectViewModel for that argument.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.note.selection.NotesSelectViewModel

data class NotesSelectFeatureDependencies(
    val viewModelForWindow: (String) -> NotesSelectViewModel,
)
