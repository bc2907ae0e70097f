package ua.fenvovan.mp.common.ui.locale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.key
import androidx.compose.runtime.staticCompositionLocalOf
import ua.fenvovan.mp.common.locale.AppUiLanguages
import java.util.Locale

/**
 * Holds the app-level **localization** locale as a BCP 47 language tag.
 *
 * On desktop, [LocalAppLocale.provides] also calls [Locale.setDefault] so that string resources
 * resolve to the chosen locale; a null or blank value restores the locale that was the JVM
 * default when [provides] was first called.
 */
object LocalAppLocale {
    private var defaultLocale: Locale? = null

    private val LocalOverride = staticCompositionLocalOf { Locale.getDefault().toLanguageTag() }

    val current: String
        @Composable get() = LocalOverride.current

    @Composable
    fun provides(value: String?): ProvidedValue<*> {
        // Captured only on the first call, so a blank value later restores the JVM default from
        // before any override, not a previously chosen locale.
        if (defaultLocale == null) defaultLocale = Locale.getDefault()
        val locale = if (value.isNullOrBlank()) defaultLocale!!
        else Locale.forLanguageTag(AppUiLanguages.toBcp47Tag(value))
        // Runs during composition on every call because string resources resolve through the
        // process default, not through this composition local.
        Locale.setDefault(locale)
        return LocalOverride.provides(locale.toLanguageTag())
    }
}

/**
 * Wraps [content] with [LocalAppLocale] and keyed on the locale code so it recomposes from scratch
 * on language switch.
 */
@Composable
fun ProvideAppLocalizationLocale(
    customLocaleStorageCode: String?,
    content: @Composable () -> Unit,
) {
    // Whitespace-only codes become null and select the captured default locale.
    val localeKey = customLocaleStorageCode?.trim().takeIf { !it.isNullOrEmpty() }
    CompositionLocalProvider(LocalAppLocale.provides(localeKey)) {
        key(localeKey) {
            content()
        }
    }
}
