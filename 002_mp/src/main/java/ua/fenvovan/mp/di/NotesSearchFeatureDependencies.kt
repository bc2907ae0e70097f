/*
 * Holds a zero-argument factory that the caller invokes whenever it needs a NotesSearchViewModel.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.note.search.NotesSearchViewModel

data class NotesSearchFeatureDependencies(
    val viewModel: () -> NotesSearchViewModel,
)
