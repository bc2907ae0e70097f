package ua.fenvovan.mp.platform

import java.util.Locale
import ua.fenvovan.mp.common.port.SystemLocaleProvider

/**
 * JVM `java.util.Locale` reflects the system default. Captured once at construction.
 */
class DesktopSystemLocaleProvider : SystemLocaleProvider {
    /**
     * Later Locale.setDefault calls do not change the tag this returns.
     */
    private val systemLanguageTag: String = Locale.getDefault().toLanguageTag()

    override fun platformLanguageCode(): String = systemLanguageTag
}
