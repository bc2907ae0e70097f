/*
 * Looks up, through java.util.Locale, the name of one language as written in another, and returns
 * null when the name comes back blank.
 */
package ua.fenvovan.mp.platform

import java.util.Locale
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider

class DesktopLanguageDisplayNameProvider : LanguageDisplayNameProvider {

    override fun localizedLanguageName(
        languageCode: String,
        displayLanguageCode: String,
    ): String? {
        val target = Locale.forLanguageTag(languageCode)
        val inLocale = Locale.forLanguageTag(displayLanguageCode)
        val name = target.getDisplayLanguage(inLocale)
        // A locale with no language gives an empty name, so blank results become null.
        return name.takeIf { it.isNotBlank() }
    }
}
