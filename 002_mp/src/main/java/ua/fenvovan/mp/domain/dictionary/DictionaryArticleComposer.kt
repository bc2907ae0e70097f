/*
 * Builds the HTML for a dictionary article. It puts a morphology paragraph, resolved from the
 * requested topic, in front of the definition. For Strong lexicon modules it then adds lines of
 * links to cognate and synonymous Strong numbers. augmentDefinition drives the whole flow and
 * reaches the repository through morphologyMeaning and the suffix builder. Replacement texts are
 * loaded at most once per call and shared by both the cognate and the synonym suffix.
 */
package ua.fenvovan.mp.domain.dictionary

import ua.fenvovan.mp.domain.bible.strong.StrongNumberReplacementText
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlCssClassNames
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings

class DictionaryArticleComposer(
    private val dictionaryRepository: DictionaryRepository,
) {
    suspend fun augmentDefinition(
        moduleAbbreviation: String,
        moduleInfo: DictionaryModuleInfo,
        requestedTopic: String,
        resolvedTopic: String,
        definition: String,
        strongNumberShowingSettings: StrongNumberShowingSettings = StrongNumberShowingSettings.DEFAULT,
        bibleMorphologyData: MorphologyModuleData = MorphologyModuleData.EMPTY,
        uiLanguageCode: String = "",
    ): String {
        // A blank definition comes back unchanged, with no morphology prefix, even when the topic
        // carries a morphology code.
        if (definition.isBlank()) return definition

        var result = buildString {
            append(
                buildMorphologyPrefix(
                    morphologyCode = morphologyCodeFromDictionaryTopic(requestedTopic),
                    dictionaryAbbreviation = moduleAbbreviation,
                    dictionaryLanguage = moduleInfo.language,
                    bibleMorphologyData = bibleMorphologyData,
                    uiLanguageCode = uiLanguageCode,
                ),
            )
            append(definition)
        }
        // Modules of any other type stop here and return the definition with only its prefix.
        if (moduleInfo.type != DictionaryType.STRONG_LEXICON) return result

        // The resolved topic, not the requested one, supplies the number; a topic that is not
        // Strong-shaped gives an empty string and ends the work.
        val strongNumber = extractStrongNumber(resolvedTopic)
        if (strongNumber.isEmpty()) return result

        // Each section needs both the user setting and a non-blank template in the module info.
        val showCognates = strongNumberShowingSettings.showCognates &&
            moduleInfo.cognateStrongNumbersInfo.isNotBlank()
        val showSynonyms = strongNumberShowingSettings.showSynonyms &&
            moduleInfo.synonymousStrongNumbersInfo.isNotBlank()
        if (!showCognates && !showSynonyms) return result

        // Keys are trimmed and uppercased so they match the normalized numbers looked up in the
        // suffix builder, e.g. " g26 " is stored as "G26". The load is skipped when extras are
        // off, because the suffix builder then never reads the map.
        val replacementsByTopic = if (!strongNumberShowingSettings.hasLexiconBackedExtrasEnabled()) {
            emptyMap()
        } else {
            dictionaryRepository.loadStrongNumberReplacements(moduleAbbreviation)
                .associateBy { it.topic.trim().uppercase() }
        }
        // Cognates are always appended before synonyms.
        if (showCognates) {
            result += buildRelatedStrongNumbersSuffix(
                formattingTemplate = moduleInfo.cognateStrongNumbersInfo,
                moduleAbbreviation = moduleAbbreviation,
                strongNumber = strongNumber,
                strongNumberShowingSettings = strongNumberShowingSettings,
                replacementsByTopic = replacementsByTopic,
                loadRelated = dictionaryRepository::loadCognateStrongNumbers,
            )
        }
        if (showSynonyms) {
            result += buildRelatedStrongNumbersSuffix(
                formattingTemplate = moduleInfo.synonymousStrongNumbersInfo,
                moduleAbbreviation = moduleAbbreviation,
                strongNumber = strongNumber,
                strongNumberShowingSettings = strongNumberShowingSettings,
                replacementsByTopic = replacementsByTopic,
                loadRelated = dictionaryRepository::loadSynonymousStrongNumbers,
            )
        }
        return result
    }

    suspend fun morphologyMeaning(
        morphologyCode: String,
        dictionaryAbbreviation: String,
        dictionaryLanguage: String,
        bibleMorphologyData: MorphologyModuleData,
        uiLanguageCode: String,
    ): MorphologyFindResult {
        // An empty code gives a not-found result with empty HTML, so the prefix builder emits
        // nothing.
        if (morphologyCode.isEmpty()) {
            return MorphologyFindResult(found = false, html = "")
        }

        // A blank abbreviation skips the repository load and uses empty dictionary data.
        val dictionaryData = if (dictionaryAbbreviation.isBlank()) {
            MorphologyModuleData.EMPTY
        } else {
            dictionaryRepository.loadMorphologyModuleData(dictionaryAbbreviation)
        }
        // takeIf turns data without indications and blank language codes into null, so the
        // resolver sees them as absent rather than empty.
        return MorphologyMeaningResolver.resolve(
            morphologyIndication = morphologyCode,
            bibleData = bibleMorphologyData.takeIf { it.hasIndications },
            dictionaryData = dictionaryData.takeIf { it.hasIndications },
            dictionaryLanguage = dictionaryLanguage.trim().takeIf { it.isNotEmpty() },
            uiLanguage = uiLanguageCode.trim().takeIf { it.isNotEmpty() },
        )
    }

    private suspend fun buildMorphologyPrefix(
        morphologyCode: String,
        dictionaryAbbreviation: String,
        dictionaryLanguage: String,
        bibleMorphologyData: MorphologyModuleData,
        uiLanguageCode: String,
    ): String {
        val html = morphologyMeaning(
            morphologyCode = morphologyCode,
            dictionaryAbbreviation = dictionaryAbbreviation,
            dictionaryLanguage = dictionaryLanguage,
            bibleMorphologyData = bibleMorphologyData,
            uiLanguageCode = uiLanguageCode,
        ).html
        // No resolved HTML means no empty paragraph is emitted.
        if (html.isEmpty()) return ""

        return "<p${ModuleHtmlCssClassNames.classAttribute("strong_morphology")}>$html</p>"
    }

    private suspend fun buildRelatedStrongNumbersSuffix(
        formattingTemplate: String,
        moduleAbbreviation: String,
        strongNumber: String,
        strongNumberShowingSettings: StrongNumberShowingSettings,
        replacementsByTopic: Map<String, DictionaryStrongNumberReplacement>,
        loadRelated: suspend (String, String) -> List<String>,
    ): String {
        // Blank entries and the article's own number are dropped, ignoring case, e.g. for G25 the
        // list [g25, G26, ""] becomes [G26].
        val relatedStrongNumbers = loadRelated(moduleAbbreviation, strongNumber)
            .filter { it.isNotBlank() && !it.equals(strongNumber, ignoreCase = true) }
        // An empty result adds no line break to the article.
        if (relatedStrongNumbers.isEmpty()) return ""

        val appendReplacements = strongNumberShowingSettings.hasLexiconBackedExtrasEnabled()
        val relatedLinks = relatedStrongNumbers.joinToString(", ") { number ->
            val normalized = number.trim().uppercase()
            val basic = "<a href='S:$normalized'>$normalized</a>"
            if (!appendReplacements) return@joinToString basic

            // A number with no map entry passes null; the text is added in parentheses only when
            // non-empty.
            val info = StrongNumberReplacementText.compose(
                normalized,
                replacementsByTopic[normalized],
                strongNumberShowingSettings,
                false,
            )
            if (info.isEmpty()) basic else "$basic ($info)"
        }
        // Each "%s" in the template is replaced with the joined links, e.g. "Cognates: %s." gives
        // "Cognates: <a href='S:G26'>G26</a>."; a template without one gets the links after a
        // space.
        val text = if (FORMAT_PLACEHOLDER in formattingTemplate) {
            formattingTemplate.replace(FORMAT_PLACEHOLDER, relatedLinks)
        } else {
            "$formattingTemplate $relatedLinks"
        }
        return prefixWithLineBreakIfNeeded(text)
    }

    private fun prefixWithLineBreakIfNeeded(html: String): String {
        if (html.isEmpty()) return ""
        val text = html.trim()
        // The check is case-insensitive, so a template that already opens with a break such as
        // "<BR>" gets no second one.
        return if (text.startsWith("<br", ignoreCase = true)) text else "<br/>$text"
    }

    private companion object {
        const val FORMAT_PLACEHOLDER = "%s"

        fun extractStrongNumber(topic: String): String {
            val baseTopic = topicForExactDictionaryLoad(topic).uppercase()
            if (!isStrongShapedTopic(baseTopic)) return ""

            return baseTopic
        }

        // A Strong number is 'H' or 'G' followed by one or more digits.
        fun isStrongShapedTopic(topic: String): Boolean {
            // Single characters such as "H" are rejected, and so is "H12A", because every
            // character after the prefix must be a digit.
            if (topic.length < 2) return false
            val prefix = topic.first()
            if (prefix != 'H' && prefix != 'G') return false

            return topic.drop(1).all { it.isDigit() }
        }
    }
}
