/*
 * Pairs of opening and closing strings wrapped around cited verse text; some pairs put a no-break
 * space inside the marks, and some use the same mark on both sides.
 */
package ua.fenvovan.mp.domain.bible.sharing

enum class EnclosingQuotes(val left: String, val right: String) {
    DOUBLE_SYMMETRICAL("\"", "\""),
    DOUBLE_BRITISH("\u201C", "\u201D"),
    DOUBLE_GERMAN("\u201E", "\u201C"),
    DOUBLE_POLISH("\u201E", "\u201D"),
    DOUBLE_FINNISH("\u201D", "\u201D"),
    DOUBLE_ANGULAR_RUSSIAN("\u00AB", "\u00BB"),
    DOUBLE_ANGULAR_FRENCH("\u00AB\u00A0", "\u00A0\u00BB"),
    DOUBLE_ANGULAR_GERMAN("\u00BB", "\u00AB"),
    DOUBLE_ANGULAR_FINNISH("\u00BB", "\u00BB"),
    SINGLE_BRITISH("\u2018", "\u2019"),
    SINGLE_GERMAN("\u201A", "\u2018"),
    SINGLE_POLISH("\u201A", "\u2019"),
    SINGLE_FINNISH("\u2019", "\u2019"),
    SINGLE_ANGULAR_RUSSIAN("\u2039", "\u203A"),
    SINGLE_ANGULAR_FRENCH("\u2039\u00A0", "\u00A0\u203A"),
    SINGLE_ANGULAR_DANISH("\u203A", "\u2039"),
    DOUBLE_ANGULAR_CHINESE("\u300A", "\u300B"),
    CORNER_CHINESE("\u300C", "\u300D"),
    CORNER_JAPANESE("\u300E", "\u300F");

    companion object {

        /**
         * Looks up a constant by its exact name; null, an unknown name or any thrown error falls
         * back to DOUBLE_SYMMETRICAL.
         */
        fun safeValueOf(valueString: String?): EnclosingQuotes {
            return try {
                valueOf(valueString ?: "")
            } catch (th: Throwable) {
                DOUBLE_SYMMETRICAL
            }
        }
    }
}
