package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey

/** Loads verse texts of the given Bible module by native verse keys. */
internal class CommentaryForVerseSourceTextLoader(
    private val loader: CommentaryForVerseLoader,
    private val bibleModule: String,
) {
    /**
     * Binds one Bible module per instance; callers pass only the native verse keys they need.
     */
    suspend operator fun invoke(needed: Collection<NativeVerseKey>): Map<NativeVerseKey, String> =
        loader.moduleDataSource.loadVerseTextsByNativeKeys(bibleModule, needed)
}
