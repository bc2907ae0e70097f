/*
 * Carries one request for dictionary topic candidates: a window id, candidate groups, optional
 * anchors for the activating word, paired topics, preferred module abbreviations and two flags,
 * from which the class derives just one value.
 */
package ua.fenvovan.mp.feature.dictionary.topiccandidates

import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidateGroup
import ua.fenvovan.mp.domain.dictionary.DualDictionaryLookupSide
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

data class DictionaryTopicCandidatesRequest(
    val windowId: String,
    val queryLabel: String = "",
    val groups: List<DictionaryTopicCandidateGroup>,
    val anchorWordKey: BibleWordKey? = null,
    val anchorScrollWordLocation: BibleScrollWordLocation? = null,
    val htmlWordAnchor: ModuleHtmlWordActivation? = null,
    val fanOutSide: DualDictionaryLookupSide? = null,
    val pairedWordTopic: String = "",
    val pairedStrongTopic: String = "",
    val preferredDictionaryAbbreviation: String = "",
    val preferredLexiconAbbreviation: String = "",
    val isPrimaryActivation: Boolean = false,
    val pushAncillaryHtmlBalloonStack: Boolean = false,
) {
    /**
     * Trims both preferred abbreviations, drops blank ones and merges them into a set, so " ABC "
     * and "ABC" yield {"ABC"}, and the empty defaults yield an empty set.
     */
    fun preferredModuleAbbreviations(): Set<String> = buildSet {
        preferredDictionaryAbbreviation.trim().takeIf(String::isNotEmpty)?.let(::add)
        preferredLexiconAbbreviation.trim().takeIf(String::isNotEmpty)?.let(::add)
    }
}
