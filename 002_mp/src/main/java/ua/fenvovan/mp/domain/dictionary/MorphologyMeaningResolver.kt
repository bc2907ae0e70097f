/*
 * Looks up a morphology code's meaning across a Bible module and a dictionary module, trying
 * languages in a fixed order until one lookup succeeds. Each attempt builds a fresh
 * MorphologyProcessor over that module's data and records its result, so a failed search returns
 * the output of the last attempt made.
 */
package ua.fenvovan.mp.domain.dictionary

object MorphologyMeaningResolver {
    fun resolveHtml(
        morphologyIndication: String,
        bibleData: MorphologyModuleData?,
        dictionaryData: MorphologyModuleData?,
        dictionaryLanguage: String?,
        uiLanguage: String?
    ): String {
        return resolve(morphologyIndication, bibleData, dictionaryData, dictionaryLanguage, uiLanguage).html
    }

    fun resolve(
        morphologyIndication: String,
        bibleData: MorphologyModuleData?,
        dictionaryData: MorphologyModuleData?,
        dictionaryLanguage: String?,
        uiLanguage: String?
    ): MorphologyFindResult {
        val morphology = morphologyIndication.trim()
        if (morphology.isEmpty()) {
            return MorphologyFindResult(false, "")
        }

        // Starts as the bare bold code with no meaning, which is what comes back when neither
        // module has any indications.
        var lastResult = MorphologyFindResult(false, MorphologyProcessor.formatIndicationAndMeaning(morphology, null))
        // Skips null or empty modules without touching lastResult; otherwise the attempt's result
        // replaces it, even when nothing is found.
        fun tryModule(data: MorphologyModuleData?, languageCode: String?): Boolean {
            if (data == null || !data.hasIndications) {
                return false
            }
            val result = MorphologyProcessor(data).getMeaning(morphology, languageCode)
            lastResult = result
            return result.found
        }

        if (tryModule(bibleData, dictionaryLanguage)) return lastResult
        if (tryModule(dictionaryData, dictionaryLanguage)) return lastResult

        // Fall back to the Bible module with the UI language, then English, then any language
        if (bibleData != null && bibleData.hasIndications) {
            if (tryModule(bibleData, uiLanguage)) return lastResult
            if (tryModule(bibleData, "en")) return lastResult
            // A null code acts as a wildcard, because language filtering passes every entry when
            // the requested code is empty.
            if (tryModule(bibleData, null)) return lastResult
        }

        return lastResult
    }
}
