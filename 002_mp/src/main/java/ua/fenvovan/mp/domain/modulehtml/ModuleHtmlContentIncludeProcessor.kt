/*
 * Replaces every include marker in module HTML with its stored fragment, after expanding that
 * fragment's own markers by recursion. Each loop pass rescans from the start. This works because
 * an inserted fragment comes back with no markers left. The parents set holds the chain of
 * ancestor includes, so a cyclic include collapses to an empty string.
 */
package ua.fenvovan.mp.domain.modulehtml

class ModuleHtmlContentIncludeProcessor(
    private val moduleAbbreviation: String,
    private val storage: ModuleHtmlContentFragmentStorage,
) {
    fun expand(contentHtml: String, textualOnly: Boolean = false): String {
        if (contentHtml.isEmpty()) return contentHtml
        return expand(contentHtml, emptySet(), textualOnly)
    }

    private fun expand(
        contentHtml: String,
        parents: Set<IncludeIdentity>,
        textualOnly: Boolean,
    ): String {
        var processed = contentHtml

        while (true) {
            val marker = ModuleHtmlContentIncludeMarker.findFirst(processed, moduleAbbreviation) ?: break
            // The identity uses the abbreviation, so 'ab.x' and 'ab.y' with the same id count as
            // the same include.
            val identity = IncludeIdentity(marker.fragmentId, marker.moduleAbbreviation())
            val fragment = storage.fragment(marker.module, marker.fragmentId)
            // Recursive includes and, in textual-only mode, non-textual fragments are dropped.
            val value = when {
                identity in parents -> ""
                textualOnly && !marker.textual -> ""
                else -> expand(fragment, parents + identity, textualOnly)
            }
            processed = marker.replaceWith(processed, value)
        }

        return processed
    }

    private data class IncludeIdentity(
        val fragmentId: String,
        val moduleAbbreviation: String,
    )
}
