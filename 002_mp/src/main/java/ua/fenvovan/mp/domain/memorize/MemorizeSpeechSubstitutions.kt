/*
 * Holds an immutable map from a normalized recognized word to its accepted substitution
 * candidates; every change returns a new instance and leaves the receiver untouched. Keys are
 * trimmed and lowercased with Locale.ROOT so lookups do not depend on the device locale, while
 * candidates keep their trimmed original casing but are compared ignoring case.
 */
package ua.fenvovan.mp.domain.memorize

import java.util.Locale

/**
 * User-added speech recognition substitutions.
 *
 * Keys are recognized words, trimmed and lowercased; values are the accepted substitution candidates.
 */
data class MemorizeSpeechSubstitutions(
    val substitutions: Map<String, List<String>> = emptyMap(),
) {

    /**
     * Blank input after trimming, or a candidate already present ignoring case, returns the same
     * instance; e.g. adding "  Cat " then "KAT" under "cat" yields ["Kat"] only if "Kat" came
     * first.
     */
    fun withAdded(
        recognizedWord: String,
        substitutionCandidate: String,
    ): MemorizeSpeechSubstitutions {
        val recognizedKey = recognizedWord.trim().lowercase(Locale.ROOT)
        val value = substitutionCandidate.trim()
        if (recognizedKey.isEmpty() || value.isEmpty()) {
            return this
        }
        val existing = substitutions[recognizedKey].orEmpty()
        if (existing.any { it.equals(value, ignoreCase = true) }) {
            return this
        }
        // The candidate is appended, so the order of insertion is kept.
        return copy(substitutions = substitutions + (recognizedKey to (existing + value)))
    }

    fun withReplaced(
        previousRecognizedWord: String?,
        previousSubstitution: String?,
        recognizedWord: String,
        substitutionCandidate: String,
    ): MemorizeSpeechSubstitutions {
        // Removal runs before the add so that re-entering the same pair with new casing is not
        // dropped as a duplicate and then deleted.
        val withoutPrevious = if (previousRecognizedWord != null && previousSubstitution != null) {
            withRemoved(previousRecognizedWord, previousSubstitution)
        } else {
            this
        }
        return withoutPrevious.withAdded(recognizedWord, substitutionCandidate)
    }

    /**
     * The candidate is not trimmed here and matches ignoring case; when nothing is left, the key
     * is dropped rather than kept with an empty list.
     */
    fun withRemoved(recognizedWord: String, substitutionToDelete: String): MemorizeSpeechSubstitutions {
        val recognizedKey = recognizedWord.trim().lowercase(Locale.ROOT)
        val existing = substitutions[recognizedKey].orEmpty()
        val updated = existing.filterNot { it.equals(substitutionToDelete, ignoreCase = true) }
        return if (updated.isEmpty()) {
            copy(substitutions = substitutions - recognizedKey)
        } else {
            copy(substitutions = substitutions + (recognizedKey to updated))
        }
    }

    companion object {
        val EMPTY = MemorizeSpeechSubstitutions()
    }
}
