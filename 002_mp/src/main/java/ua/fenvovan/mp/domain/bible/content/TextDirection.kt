package ua.fenvovan.mp.domain.bible.content

enum class TextDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT;

    companion object {
        /** Heuristic: RIGHT_TO_LEFT if the text contains any character from the right-to-left
         * script ranges (Hebrew, Arabic and related, including presentation forms). */
        fun forScript(text: String): TextDirection =
            if (text.any { ch ->
                    ch.code in 0x0590..0x08FF || ch.code in 0xFB1D..0xFDFF || ch.code in 0xFE70..0xFEFF
                }) {
                // A single character from these ranges is enough, so mostly left-to-right text
                // with one Hebrew word returns RIGHT_TO_LEFT.
                RIGHT_TO_LEFT
            } else {
                LEFT_TO_RIGHT
            }
    }
}
