/*
 * Turns the view model's share-preview text into a plain function value that maps sharing settings
 * to text.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings

private data class SharePreviewTextFunction(
    private val viewModel: StrongNumberUsageViewModel,
) : (VersesSharingSettings) -> String {
    override fun invoke(settings: VersesSharingSettings): String =
        viewModel.sharePreviewText(settings)
}
