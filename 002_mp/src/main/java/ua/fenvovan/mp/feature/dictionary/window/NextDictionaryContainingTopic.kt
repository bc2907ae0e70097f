/*
 * Finds the next module in quick-selection order whose dictionary loader shows an article for the
 * topic, by passing WindowModuleQuickSelection.nextModuleWithTopic a predicate built from the
 * loader.
 */
package ua.fenvovan.mp.feature.dictionary.window

import ua.fenvovan.mp.domain.module.WindowModuleQuickSelection
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.module.nextModuleWithTopic

/**
 * Finds the next dictionary after [currentAbbreviation] in the module quick-selection order
 * whose loader shows an article for [topic].
 */
object NextDictionaryContainingTopic {
    /**
     * The lambda captures loader and topic, so the helper only supplies each abbreviation to test;
     * currentAbbreviation, even null, passes through unchanged.
     */
    suspend fun find(
        loader: DictionaryWindowLoader,
        input: WindowModuleQuickSelectionInput,
        currentAbbreviation: String?,
        topic: String,
    ): String? = WindowModuleQuickSelection.nextModuleWithTopic(
        input,
        currentAbbreviation,
        { abbreviation ->
            loader.hasTopic(abbreviation, topic)
        },
    )
}
