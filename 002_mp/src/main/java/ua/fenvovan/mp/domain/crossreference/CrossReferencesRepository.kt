package ua.fenvovan.mp.domain.crossreference

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceRangeNative

/**
 * Cross-reference modules (installed under modules/) and the user's own sets (under
 * user/crossreferences/). Verse addresses are native to the module's versification.
 */
interface CrossReferencesRepository {
    suspend fun readModuleInfo(abbreviation: String, loadDescription: Boolean = false): CrossReferencesModuleInfo?

    /** Every reference whose source lies in the given native chapter. */
    suspend fun loadCrossReferencesForChapter(
        abbreviation: String,
        nativeBookNumber: Int,
        nativeChapterNumber: Int,
    ): List<CrossReference>

    /** The references whose source covers [nativeSource]. */
    suspend fun loadCrossReferencesForVerse(
        abbreviation: String,
        nativeSource: BibleReferenceNative,
        forAllVersesInSourceRange: Boolean = false,
        userDefined: Boolean = false,
    ): List<CrossReference>

    /**
     * Reads the module info, maps the verse into the module with [nativeSourceFor] and returns
     * the references for that verse; null when the module cannot be read. With [keepOpen] the
     * database stays in the shared read cache.
     */
    suspend fun loadCrossReferencesForVerseSession(
        abbreviation: String,
        keepOpen: Boolean = false,
        nativeSourceFor: (CrossReferencesModuleInfo) -> BibleReferenceNative,
    ): CrossReferencesVerseSession?

    /** The references for [current], its numbers read as the module's own. */
    suspend fun listForVerse(abbreviation: String, current: BibleReference): List<CrossReference>

    /** Abbreviations of the user's sets, sorted ignoring case. */
    suspend fun listUserDefinedAbbreviations(): List<String>

    suspend fun getNumberOfEntries(abbreviation: String): Int

    suspend fun addCrossReference(
        abbreviation: String,
        from: BibleReferenceRangeNative,
        to: BibleReferenceRangeNative,
    ): Boolean

    suspend fun deleteCrossReference(
        abbreviation: String,
        from: BibleReferenceRangeNative,
        to: BibleReferenceRangeNative,
    ): Boolean

    /** Creates an empty user set; false when it already exists or cannot be written. */
    suspend fun addUserDefined(abbreviation: String, versificationId: String? = null): Boolean

    suspend fun createUserDefined(abbreviation: String, description: String?, versificationId: String?): Boolean

    /** Replaces the description of a user set. */
    suspend fun setUserDefinedInfo(abbreviation: String, description: String): Boolean

    /** Renames a user set's database file. */
    suspend fun setUserDefinedOtherAbbreviationInDebug(oldAbbreviation: String, newAbbreviation: String): Boolean

    /** Renames a user set when the abbreviation changed and replaces its description. */
    suspend fun updateUserDefined(oldAbbreviation: String, newAbbreviation: String, description: String): Boolean

    suspend fun deleteUserDefined(abbreviation: String): Boolean
}
