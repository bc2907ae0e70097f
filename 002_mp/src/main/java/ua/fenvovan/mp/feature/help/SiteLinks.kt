package ua.fenvovan.mp.feature.help

import ua.fenvovan.mp.common.locale.LanguageCodes

/**
 * Site URL resolution for in-app help links. Interface languages that have a translated site version
 * get a language prefix; all other interface languages fall back to the English version.
 */
object SiteLinks {

    /** Site origin, with trailing slash. */
    const val BASE_URL: String = "https://helpsite.example/"

    /** Site-language directories that have a translated version of the site. */
    private val LOCALIZED_SITE_LANGUAGES: Set<String> = setOf("uk", "ru")

    /**
     * Absolute site URL for [page] in the given BCP-47 interface-language code (language part used;
     * region is irrelevant for the site). Supported variants get a `<lang>/` prefix, not `<lang>-<REGION>/`;
     * unsupported codes fall back to the English URL.
     */
    fun url(page: SitePage, interfaceLanguageCode: String): String =
        BASE_URL + languagePrefix(interfaceLanguageCode) + page.path

    /** `uk/` or `ru/` for supported interface languages, empty for the English fallback — derived from the locale's primary language subtag. */
    private fun languagePrefix(interfaceLanguageCode: String): String {
        // For "uk-UA" and GUIDES the result is BASE_URL + "uk/mp/guides/"; for "de-DE" the prefix
        // is empty, giving BASE_URL + "mp/guides/".
        val language = LanguageCodes.primary(interfaceLanguageCode)
        // The prefix ends in a slash because page paths have no leading slash.
        return if (language in LOCALIZED_SITE_LANGUAGES) "$language/" else ""
    }
}
