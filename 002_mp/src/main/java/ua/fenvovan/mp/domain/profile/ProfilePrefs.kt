/*
 * Holds one user profile as an immutable tree, with a nullable localization override next to one
 * content object per feature area. Callers never change an instance. The update helpers return a
 * new ProfilePrefs built with nested data-class copy calls, and every field they do not replace
 * keeps the same references. The localization resolver chooses between the stored override and the
 * device language passed in by the caller. The companion object supplies starting profiles from
 * ProfilePrefsDefaults.
 */
package ua.fenvovan.mp.domain.profile

import ua.fenvovan.mp.common.locale.LanguageCodeRemapping
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.annotation.AnnotationProfileContent
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.domain.profile.bible.BibleProfileContent
import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition
import ua.fenvovan.mp.domain.profile.bookabbreviation.BookAbbreviationProfileContent
import ua.fenvovan.mp.domain.profile.bookset.BookSetProfileContent
import ua.fenvovan.mp.domain.profile.commentary.CommentaryProfileContent
import ua.fenvovan.mp.domain.profile.crossreference.CrossReferenceProfileContent
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryProfileContent
import ua.fenvovan.mp.domain.profile.memorize.MemorizeProfileContent
import ua.fenvovan.mp.domain.profile.moduleselection.ModulesProfileContent
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent
import ua.fenvovan.mp.domain.profile.readingplace.ReadingPlaceProfileContent
import ua.fenvovan.mp.domain.profile.readingplan.ReadingPlanProfileContent
import ua.fenvovan.mp.domain.profile.subheading.SubheadingProfileContent
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceProfileContent

/**
 * The profile preferences model — a grouped tree of per-area substructs.
 */
data class ProfilePrefs(
    /** The explicit app localization language tag. Null = auto — the localization
     *  language follows the device language; a non-null tag is an explicit user override. */
    val localizationLanguage: String?,
    val bookSets: BookSetProfileContent,
    val modules: ModulesProfileContent,
    val workspace: WorkspaceProfileContent,
    val appearance: AppearanceProfileContent,
    val bible: BibleProfileContent,
    val commentary: CommentaryProfileContent,
    val dictionary: DictionaryProfileContent,
    val crossReference: CrossReferenceProfileContent,
    val subheading: SubheadingProfileContent,
    val annotation: AnnotationProfileContent,
    val memorize: MemorizeProfileContent,
    val note: NoteProfileContent,
    val readingPlan: ReadingPlanProfileContent,
    val readingPlace: ReadingPlaceProfileContent,
    val bookAbbreviation: BookAbbreviationProfileContent,
    val tts: TtsProfileContent,
) {
    /**
     * The app-localization language tag. Resolution order:
     *  1. an explicit, non-blank [localizationLanguage] override, trimmed and remapped
     *     legacy → canonical ([LanguageCodeRemapping]), then
     *  2. the device language ([LanguageCodes.primary] of [systemLanguageCode]) when auto.
     */
    fun appLocalizationLanguage(systemLanguageCode: String): String {
        // Trimming before the emptiness check turns a whitespace-only value into null, so "  "
        // resolves the same as auto. A stored " uk " becomes "uk" before remapping.
        val stored = localizationLanguage?.trim()?.takeIf { it.isNotEmpty() }
        // Only the stored override goes through LanguageCodeRemapping. The system code is passed
        // to LanguageCodes.primary and is never remapped.
        return stored?.let { LanguageCodeRemapping.remap(it) } ?: LanguageCodes.primary(systemLanguageCode)
    }

    /**
     * Every overload changes bible.position alone. The outer copy and the bible copy both have to
     * be rebuilt because the nested substructs are immutable.
     */
    fun withBiblePositionBookLastPosition(
        position: SavedBiblePosition,
    ): ProfilePrefs = copy(
        bible = bible.copy(
            position = bible.position.withBookLastPosition(position),
        ),
    )

    /**
     * How the reference becomes a saved position is decided by the position content's own
     * withBookLastPosition.
     */
    fun withBiblePositionBookLastPosition(
        reference: BibleReference,
    ): ProfilePrefs = copy(
        bible = bible.copy(
            position = bible.position.withBookLastPosition(reference),
        ),
    )

    /**
     * A null verseNumber is passed through unchanged. Named arguments keep the two Int parameters
     * from being swapped.
     */
    fun withBiblePositionBookLastPosition(
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int?,
    ): ProfilePrefs = copy(
        bible = bible.copy(
            position = bible.position.withBookLastPosition(
                bookNumber = bookNumber,
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
            ),
        ),
    )

    companion object {
        // Builds the profile from configuration-specific defaults instead of the shared DEFAULT.
        fun forConfiguration(configuration: ProfileDefaultsConfiguration): ProfilePrefs =
            ProfilePrefsDefaults.forConfiguration(configuration)

        // This is a getter, so each access reads ProfilePrefsDefaults.common again instead of
        // keeping a value captured when the companion was initialized.
        val DEFAULT: ProfilePrefs get() = ProfilePrefsDefaults.common
    }
}
