/*
 * Holds a single function that callers invoke to obtain a VersesSharingViewModel.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.sharing.VersesSharingViewModel

data class VersesSharingFeatureDependencies(
    val viewModel: () -> VersesSharingViewModel,
)
