/*
 * Names four exercise modes and maps them to and from lowercase text values. toDtoValue and
 * fromDtoValue round-trip every mode, and fromClassicName also accepts the alias VOICE_CORRECTION.
 */
package ua.fenvovan.mp.domain.memorize

import java.util.Locale

/**
 * Exercise modes.
 */
enum class ExerciseType {
    WORD_HIDING,
    TEXT_ORDERING,
    FIRST_LETTER,
    RECITATION,
    ;

    fun toDtoValue(): String =
        when (this) {
            WORD_HIDING -> "word_hiding"
            TEXT_ORDERING -> "text_ordering"
            FIRST_LETTER -> "first_letter"
            RECITATION -> "recitation"
        }

    companion object {
        /**
         * Trims and lowercases with Locale.ROOT before matching, so " Recitation " gives
         * RECITATION; null or unknown text gives null.
         */
        fun fromDtoValue(raw: String?): ExerciseType? =
            when (raw?.trim()?.lowercase(Locale.ROOT)) {
                "word_hiding" -> WORD_HIDING
                "text_ordering" -> TEXT_ORDERING
                "first_letter" -> FIRST_LETTER
                "recitation" -> RECITATION
                else -> null
            }

        /**
         * Blank or null input gives null. Because fromDtoValue already ignores case, the uppercase
         * branch only adds the VOICE_CORRECTION alias.
         */
        fun fromClassicName(raw: String?): ExerciseType? =
            raw
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { normalized ->
                    fromDtoValue(normalized)
                        ?: when (normalized.uppercase(Locale.ROOT)) {
                            "RECITATION", "VOICE_CORRECTION" -> RECITATION
                            "WORD_HIDING" -> WORD_HIDING
                            "TEXT_ORDERING" -> TEXT_ORDERING
                            "FIRST_LETTER" -> FIRST_LETTER
                            else -> null
                        }
                }
    }
}
