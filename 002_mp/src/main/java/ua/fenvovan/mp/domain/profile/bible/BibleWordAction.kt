package ua.fenvovan.mp.domain.profile.bible

/**
 * What a tap on a Bible word does:
 *  - [STRONG_LEXICONS_THEN_DICTIONARIES]: Strong's lexicons first, then dictionaries.
 *  - [DICTIONARIES_THEN_STRONG_LEXICONS]: dictionaries first, then Strong's lexicons.
 *  - [STRONG_LEXICONS_ONLY]: Strong's lexicons only.
 *  - [DICTIONARIES_ONLY]: dictionaries only.
 *  - [ALL_DICTIONARIES_AND_STRONG_LEXICONS]: every dictionary and Strong's lexicon.
 *  - [NO_ACTION]: no-op.
 */
enum class BibleWordAction(
    /** Whether the word's Strong's number is looked up before any word match. */
    val isLookingUpStrongNumberFirst: Boolean,
) {
    /**
     * safeValueOf matches stored strings against these names, so renaming a constant makes stored
     * values read back as NO_ACTION.
     */
    NO_ACTION(false),
    STRONG_LEXICONS_THEN_DICTIONARIES(true),
    DICTIONARIES_THEN_STRONG_LEXICONS(false),
    /**
     * STRONG_LEXICONS_ONLY looks up the Strong's number first as well, though
     * isLookingUpBothFacesInOrder is false for it.
     */
    STRONG_LEXICONS_ONLY(true),
    DICTIONARIES_ONLY(false),
    ALL_DICTIONARIES_AND_STRONG_LEXICONS(false),
    ;

    /**
     * Whether both Strong's lexicons and dictionaries are looked up, in a fixed order. Only
     * STRONG_LEXICONS_THEN_DICTIONARIES and DICTIONARIES_THEN_STRONG_LEXICONS do so.
     */
    val isLookingUpBothFacesInOrder: Boolean
        get() = when (this) {
            // No else branch, so adding a constant forces a decision here.
            STRONG_LEXICONS_THEN_DICTIONARIES,
            DICTIONARIES_THEN_STRONG_LEXICONS,
            -> true
            STRONG_LEXICONS_ONLY,
            DICTIONARIES_ONLY,
            ALL_DICTIONARIES_AND_STRONG_LEXICONS,
            -> false
            NO_ACTION -> false
        }

    /**
     * The match is trimmed and case-insensitive, so " dictionaries_only " gives DICTIONARIES_ONLY.
     */
    companion object {
        /** A safe parse for a stored string: an unknown or blank value is [NO_ACTION]. */
        fun safeValueOf(raw: String?): BibleWordAction =
            raw?.takeIf { it.isNotBlank() }
                ?.let { value -> entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) } }
                ?: NO_ACTION
    }
}
