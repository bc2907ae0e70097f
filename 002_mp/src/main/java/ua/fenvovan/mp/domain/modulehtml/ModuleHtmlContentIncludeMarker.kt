/*
 * Finds and splices HTML comment markers that request a stored fragment. findFirst takes the first
 * marker, reads its fragment id and its optional FROM module and TEXTUAL flag, and records the
 * span the marker covers. replaceWith swaps that span for a fragment body, so it must get the same
 * html the marker was found in.
 */
package ua.fenvovan.mp.domain.modulehtml

/**
 * markerEndPosition is exclusive: it points just past ' -->', so substring(start, end) is the
 * whole marker.
 */
data class ModuleHtmlContentIncludeMarker(
    val markerStartPosition: Int,
    val markerEndPosition: Int,
    val fragmentId: String,
    val module: String,
    val textual: Boolean,
) {
    // Part of the module name before the first period, or the whole name if there is none.
    fun moduleAbbreviation(): String =
        module
            .substringBefore('.', module)
            .takeIf { it.isNotEmpty() }
            ?: module

    fun replaceWith(html: String, fragmentBody: String): String {
        if (markerStartPosition !in html.indices || markerEndPosition !in markerStartPosition..html.length) {
            return html
        }

        return html.substring(0, markerStartPosition) +
            fragmentBody +
            html.substring(markerEndPosition)
    }

    companion object {
        private const val BEGINNING = "<!-- INCLUDE("
        private const val END = ") -->"
        private const val FROM = " FROM("
        private const val TEXTUAL = " TEXTUAL("
        private const val VALUE_END = ")"

        // Finds a marker of the form <!-- INCLUDE(id) FROM(module) TEXTUAL(true) -->,
        // where the FROM and TEXTUAL parts are optional.
        fun findFirst(html: String, moduleBeingProcessed: String): ModuleHtmlContentIncludeMarker? {
            val markerStartPosition = html.indexOf(BEGINNING).takeIf { it >= 0 } ?: return null
            // For '<!-- INCLUDE(x) FROM(ab) -->' this finds 23, which is the ')' just before '
            // -->'.
            val markerEndPosition = html.indexOf(END, markerStartPosition + BEGINNING.length).takeIf { it > 0 } ?: return null
            val fragmentIdEndPosition = html.indexOf(VALUE_END, markerStartPosition + BEGINNING.length).takeIf { it >= 0 }
                ?: return null
            val fragmentId = html.substring(markerStartPosition + BEGINNING.length, fragmentIdEndPosition)
            var module = moduleBeingProcessed
            var textual = false

            // Without FROM or TEXTUAL, the first ')' is the one in ') -->'. The two positions are
            // then equal, and module keeps moduleBeingProcessed.
            if (fragmentIdEndPosition < markerEndPosition) {
                // The +1 keeps the last value's closing ')'. In the example this gives ')
                // FROM(ab)', from index 14 to 24, and module becomes 'ab'.
                val remainingPart = html.substring(fragmentIdEndPosition, markerEndPosition + 1)

                remainingPart.indexOf(FROM).takeIf { it >= 0 }?.let { fromBeginPosition ->
                    val fromModuleEndPosition = remainingPart.indexOf(VALUE_END, fromBeginPosition + FROM.length)
                    // If indexOf returns -1, this check fails, so an unclosed value keeps the
                    // default.
                    if (fromModuleEndPosition > fromBeginPosition) {
                        module = remainingPart.substring(fromBeginPosition + FROM.length, fromModuleEndPosition)
                    }
                }

                remainingPart.indexOf(TEXTUAL).takeIf { it >= 0 }?.let { textualBeginPosition ->
                    val textualValueEndPosition = remainingPart.indexOf(VALUE_END, textualBeginPosition + TEXTUAL.length)
                    if (textualValueEndPosition > textualBeginPosition) {
                        // Only 'true', in any letter case, sets the flag.
                        textual = remainingPart
                            .substring(textualBeginPosition + TEXTUAL.length, textualValueEndPosition)
                            .equals("true", ignoreCase = true)
                    }
                }
            }

            // Moving past ' -->' gives 28 in the example, which is the length of the whole marker.
            return ModuleHtmlContentIncludeMarker(
                markerStartPosition = markerStartPosition,
                markerEndPosition = markerEndPosition + END.length,
                fragmentId = fragmentId,
                module = module,
                textual = textual,
            )
        }
    }
}
