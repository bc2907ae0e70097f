/*
 * Exposes the view model's sharePreviewText as a plain function value by delegating the function
 * type to that bound method reference.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings

private class SharePreviewTextFunction(
    viewModel: BibleSearchViewModel,
) : (VersesSharingSettings) -> String by viewModel::sharePreviewText
