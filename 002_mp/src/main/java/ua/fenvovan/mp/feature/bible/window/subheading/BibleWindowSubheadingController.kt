package ua.fenvovan.mp.feature.bible.window.subheading

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.hyperlink.parseHtmlContentHyperlink
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleInteractionPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleProfileContent
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.subheading.SubheadingProfileContent
import ua.fenvovan.mp.domain.subheading.BibleChapterExternalSubheadingsLoader
import ua.fenvovan.mp.domain.subheading.BibleExternalSubheading
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.footnote.BibleWindowFootnoteController
import ua.fenvovan.mp.feature.bible.window.loading.BibleWindowContentLoader
import ua.fenvovan.mp.feature.subheading.CurrentSubheadingBalloonContent
import ua.fenvovan.mp.feature.subheading.SubheadingsLoader

/**
 * Handles the Bible window's subheadings: the current-passage subheading balloon
 * ([showCurrentSubheading]/[dismissCurrentSubheading]), `B:` hyperlinks tapped inside a subheading,
 * the per-chapter external subheadings loader and the mirrored subheading profile settings.
 *
 * Shares the window's state core through [store]; the content loader and footnote controller are
 * reached through [viewModel]. [toNativeLoadReference] resolves a module reference to its native
 * verse numbering.
 */
class BibleWindowSubheadingController(
    private val store: BibleWindowStateStore,
    private val viewModel: BibleWindowViewModel,
    private val logger: Logger,
    private val toNativeLoadReference: (suffix: String, reference: BibleReference) -> BibleReferenceNative,
    // When null the feature is off and [showCurrentSubheading] early-returns, publishing nothing.
    private val subheadingsLoader: SubheadingsLoader?,
) {
    private val scope = store.scope
    private val stateFlow = store.stateFlow

    // The in-flight current-subheading balloon load, cancelled whenever it is invoked again before
    // the previous one finishes.
    private var currentSubheadingJob: Job? = null

    // Mirrored from [BibleWindowUiEvent.SubheadingsProfileChanged] so a profile change applies to
    // the next subheading fetch without rebuilding the loader.
    private var subheadingsMatchingLanguageOnly = true
    private var subheadingsBuiltinReplacingOthers = true
    private var subheadingsExcludedByLanguage: Map<String, List<String>> = emptyMap()

    /**
     * This is read through viewModel on each access rather than captured at construction.
     */
    private val contentLoader: BibleWindowContentLoader
        get() = viewModel.contentLoader

    private val footnotes: BibleWindowFootnoteController
        get() = viewModel.footnotes

    /**
     * Follows a hyperlink tapped inside a subheading: a `B:` marker is parsed into a reference and
     * handed to the footnote controller's Bible hyperlink handling; the tapped word is highlighted
     * either way.
     */
    internal fun onSubheadingBibleHyperlinkActivated(
        wordKey: BibleWordKey,
        markerContent: String?,
        scrollWordLocation: BibleScrollWordLocation? = null,
    ) {
        // This state snapshot supplies the module abbreviation that replaces the one parsed from
        // the hyperlink.
        val current = stateFlow.value
        // Only a `B:` marker carries a reference to navigate to.
        val reference = markerContent
            ?.trim()
            ?.takeIf { hyperlink -> hyperlink.startsWith(BIBLE_REFERENCE_HYPERLINK_MARKER, ignoreCase = true) }
            ?.let(::parseHtmlContentHyperlink)
            ?.bibleReference
            // Navigate within the current module.
            ?.copy(moduleAbbreviation = current.moduleAbbreviation)
        if (reference == null) {
            logger.log("Subheading Bible hyperlink skipped: no B: marker for $wordKey")
            // Still highlight the tapped subheading, without a navigation target.
            store.highlightWord(wordKey, BibleContentWordKind.CROSS_REFERENCE, scrollWordLocation)
            return
        }
        // Highlight the tapped subheading anchor, then follow the reference.
        store.highlightWord(wordKey, BibleContentWordKind.CROSS_REFERENCE, scrollWordLocation)
        footnotes.onFootnoteBibleHyperlinkActivated(reference)
    }

    /**
     * Returns a per-chapter external subheadings loader for the given module and book, built around
     * [SubheadingsLoader.loadChapter] with the given shown features and the mirrored profile values.
     * Its results are keyed by native verse; a failed load is logged and yields an empty map. Returns
     * null when there is no [subheadingsLoader] or subheadings are not shown.
     */
    internal fun externalSubheadingsLoaderFor(
        moduleAbbreviation: String,
        bookNumber: Int,
        loadShownFeatures: BibleShownFeatures,
    ): BibleChapterExternalSubheadingsLoader? {
        val loader = subheadingsLoader ?: return null
        // This is checked before any preferences are built, so a hidden feature costs nothing per
        // chapter.
        if (!loadShownFeatures.showSubheadings) return null
        // Build a per-call preferences snapshot from the given shown features plus the mirrored
        // profile values.
        val profilePrefs = ProfilePrefs.DEFAULT.copy(
            bible = BibleProfileContent.DEFAULT.copy(
                interaction = BibleInteractionPreferences.DEFAULT.copy(bibleShownFeatures = loadShownFeatures),
            ),
            subheading = SubheadingProfileContent.DEFAULT.copy(
                matchingLanguageOnly = subheadingsMatchingLanguageOnly,
                builtinReplacingOthers = subheadingsBuiltinReplacingOthers,
                excludedByLanguage = subheadingsExcludedByLanguage,
            ),
        )
        // The returned loader keeps the preferences snapshot built above. A later profile change
        // does not reach it, which is why onSubheadingsProfileChanged reloads the content.
        return object : BibleChapterExternalSubheadingsLoader {
            override suspend fun load(
                chapterNumber: Int,
                verseNumbers: Collection<Int>,
            ): Map<Int, List<BibleExternalSubheading>> {
                // runCatching catches every Throwable here, CancellationException included. A
                // cancelled load is therefore logged like a failure and returns an empty map
                // instead of propagating.
                val result = runCatching {
                    loader.loadChapter(moduleAbbreviation, bookNumber, chapterNumber, verseNumbers, profilePrefs)
                }
                result.exceptionOrNull()?.let { error ->
                    logger.log(
                        "Subheadings load failed for $moduleAbbreviation/$bookNumber/$chapterNumber: ${error.message.orEmpty()}",
                    )
                }
                // A failed or cancelled load gives a null result, which becomes an empty map. Each
                // item keeps only its text and text style.
                return result.getOrNull()?.itemsByNativeVerse
                    ?.mapValues { (_, items) -> items.map { item -> BibleExternalSubheading(item.text, item.textStyle) } }
                    ?: emptyMap()
            }
        }
    }

    // Mirrors the subheading profile settings. A change that actually moves a value reloads the
    // content so the new settings take effect, but only once a chapter is showing.
    internal fun onSubheadingsProfileChanged(event: BibleWindowUiEvent.SubheadingsProfileChanged) {
        // This must be computed before the assignments below, or every comparison would see equal
        // values. The map comparison is structural, so an equal map in a new instance does not
        // count as a change.
        val changed = event.matchingLanguageOnly != subheadingsMatchingLanguageOnly ||
            event.builtinReplacingOthers != subheadingsBuiltinReplacingOthers ||
            event.excludedByLanguage != subheadingsExcludedByLanguage
        subheadingsMatchingLanguageOnly = event.matchingLanguageOnly
        subheadingsBuiltinReplacingOthers = event.builtinReplacingOthers
        subheadingsExcludedByLanguage = event.excludedByLanguage
        // With no chapter shown there is nothing to reload. The new values are picked up by the
        // next loader built through externalSubheadingsLoaderFor.
        if (changed && stateFlow.value.chapterContents.isNotEmpty()) {
            contentLoader.reloadContent()
        }
    }

    /**
     * Loads and publishes the current-passage subheading balloon content. No-op when the feature is
     * off (no [subheadingsLoader]) or no module is open.
     *
     * Uses the content loader's live reading reference, else [BibleWindowState.currentReference],
     * resolves it to the native verse numbering, and loads the module's book abbreviations and the
     * nearest subheading plain texts via [SubheadingsLoader.nearestSubheadingPlainTexts]. A failed
     * load yields empty content.
     */
    internal fun showCurrentSubheading() {
        val loader = subheadingsLoader ?: return
        // This snapshot is read once. The launched job uses this module abbreviation even if the
        // window switches modules before the job finishes.
        val current = stateFlow.value
        if (current.moduleAbbreviation.isBlank()) return
        val reference = contentLoader.liveReadingReference ?: current.currentReference
        val place = reference.withDefaultVerse()
        // The native reference and the preferences are resolved on the calling thread before
        // launch. Later state changes do not affect this request.
        val brn = toNativeLoadReference(current.moduleAbbreviation, place)
        val profilePrefs = ProfilePrefs.DEFAULT.copy(
            bible = BibleProfileContent.DEFAULT.copy(
                interaction = BibleInteractionPreferences.DEFAULT.copy(
                    bibleShownFeatures = contentLoader.shownFeatures,
                ),
            ),
            subheading = SubheadingProfileContent.DEFAULT.copy(
                matchingLanguageOnly = subheadingsMatchingLanguageOnly,
                builtinReplacingOthers = subheadingsBuiltinReplacingOthers,
                excludedByLanguage = subheadingsExcludedByLanguage,
            ),
        )
        // Cancelling first leaves at most one balloon load running. Only the latest call can
        // publish.
        currentSubheadingJob?.cancel()
        currentSubheadingJob = scope.launch {
            // The two loads fail independently. With no abbreviations the subheading texts are
            // still published, and with no texts the abbreviations still are.
            val bookAbbreviationByNumber = runCatching {
                loader.loadBookAbbreviationByNumber(current.moduleAbbreviation)
            }.getOrElse { emptyMap() }
            val texts = runCatching {
                // A missing native verse number falls back to verse 1.
                val verseNumber = brn.verseNumber
                loader.nearestSubheadingPlainTexts(current.moduleAbbreviation, brn.bookNumber, brn.chapterNumber, if (verseNumber > 0) verseNumber else 1, profilePrefs)
            }.getOrElse { emptyList() }
            // runCatching also catches CancellationException, so a job cancelled mid-load still
            // reaches this point with empty results. This check stops a superseded job from
            // publishing over the content of the newer one.
            ensureActive()
            stateFlow.update { state ->
                state.copy(currentSubheadingBalloon = CurrentSubheadingBalloonContent(texts, bookAbbreviationByNumber))
            }
        }
    }

    /**
     * Resets the current-subheading balloon content so the balloon is dismissed.
     */
    internal fun dismissCurrentSubheading() {
        currentSubheadingJob?.cancel()
        currentSubheadingJob = null
        stateFlow.update { it.copy(currentSubheadingBalloon = null) }
    }

}

/**
 * This is matched after trimming and without regard to case, so " b:..." is followed as well.
 */
private const val BIBLE_REFERENCE_HYPERLINK_MARKER = "B:"
