/*
 * Turns ISO, BCP-47, underscore or Android resource-qualifier codes into hyphenated tags, and
 * splits module codes into a code and an optional qualifier. Both primary and
 * parseModuleLanguageCode go through normalize, which maps `in` and `ji` itself and then passes
 * the primary subtag to LanguageCodeRemapping.
 */
package ua.fenvovan.mp.common.locale

/**
 * Matches `-rCN` or `-r419` only when followed by the end or another hyphen, turning `zh-rCN` into
 * `zh-CN`.
 */
private val ANDROID_REGION_QUALIFIER_REGEX: Regex =
    Regex("""-r([A-Za-z]{2}|\d{3})(?=$|-)""")

object LanguageCodes {
    fun normalize(rawLanguageCode: String): String {
        val withoutAndroidRegion = rawLanguageCode
            .trim()
            .replace('_', '-')
            .replace(ANDROID_REGION_QUALIFIER_REGEX) { match -> "-${match.groupValues[1]}" }
        // Input that is blank after trimming is returned as the empty string.
        if (withoutAndroidRegion.isBlank()) return withoutAndroidRegion

        val subtags = withoutAndroidRegion.split('-').toMutableList()
        // Only the primary subtag is lowercased; later subtags keep their case, e.g. `JI_Hebr`
        // becomes `yi-Hebr`.
        val primary = when (subtags[0].lowercase()) {
            "in" -> "id"
            "ji" -> "yi"
            else -> subtags[0].lowercase()
        }
        subtags[0] = LanguageCodeRemapping.remap(primary)
        return subtags.joinToString("-")
    }

    // primary("zh-rTW") gives `zh`; primary("iw_IL") gives `he`, because `iw` is remapped.
    fun primary(isoLanguageCode: String): String =
        normalize(isoLanguageCode).substringBefore('-').lowercase()

    fun parseModuleLanguageCode(moduleLanguageCode: String): ParsedModuleLanguageCode {
        val trimmedCode = moduleLanguageCode.trim()
        val languageCode = normalize(trimmedCode.substringBefore(' '))
        // The split happens at the first space: "iw extra" gives languageCode `he` and qualifier
        // `extra`. With no space, or only spaces after it, the qualifier is null.
        val qualifier = trimmedCode.substringAfter(' ', missingDelimiterValue = "")
            .trim()
            .takeIf(String::isNotBlank)
        return ParsedModuleLanguageCode(languageCode = languageCode, qualifier = qualifier)
    }
}
