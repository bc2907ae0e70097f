/*
 * Immutable input for a dictionary lookup, naming the module and topic plus options that shape the
 * rendered HTML.
 */
package ua.fenvovan.mp.feature.dictionary.window

import ua.fenvovan.mp.domain.dictionary.DictionaryTopicAbbreviationHeaderHtml
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDisplaySurface

/**
 * Only the module abbreviation and topic are required; the rest default to the WINDOW surface, no
 * abbreviation header, empty strings and full (non-morphology-only) output.
 */
data class DictionaryWindowRequest(
    val moduleAbbreviation: String,
    val topic: String,
    val surface: ModuleHtmlDisplaySurface = ModuleHtmlDisplaySurface.WINDOW,
    val topicAbbreviationHeader: DictionaryTopicAbbreviationHeaderHtml.Request? = null,
    val bibleModuleAbbreviation: String = "",
    val uiLanguageCode: String = "",
    val morphologyOnly: Boolean = false,
)
