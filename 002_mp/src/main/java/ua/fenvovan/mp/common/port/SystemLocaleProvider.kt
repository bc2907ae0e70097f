/*
 * Port for the device language, where systemLanguageCode returns the platform code after
 * LanguageCodes.normalize.
 */
package ua.fenvovan.mp.common.port

import ua.fenvovan.mp.common.locale.LanguageCodes

interface SystemLocaleProvider {
    fun platformLanguageCode(): String

    fun systemLanguageCode(): String = LanguageCodes.normalize(platformLanguageCode())
}
