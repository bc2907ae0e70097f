/*
 * Renders a Strong number as its bare number and ignores the withoutStrongNumberItself flag.
 */
package ua.fenvovan.mp.domain.bible.strong

class DefaultStrongNumberReplacementProvider : StrongNumberReplacementProvider {
    override fun getReplacement(strongNumber: String, withoutStrongNumberItself: Boolean): String {
        if (strongNumber.isEmpty()) {
            return strongNumber
        }
        return stripLanguagePrefix(strongNumber)
    }

    private fun stripLanguagePrefix(strongNumber: String): String {
        val normalized = strongNumber.trim()
        // Trims, then drops one leading non-digit character, so G25 becomes 25 and 25 stays 25;
        // blank input becomes empty.
        return if (normalized.isEmpty() || normalized[0].isDigit()) normalized else normalized.drop(1)
    }
}
