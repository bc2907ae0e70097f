/*
 * Loads a legacy theme's bytes from Compose resources. Names outside the bundled list and any read
 * failure both yield null. Coroutine cancellation is rethrown so that callers still stop.
 */
package ua.fenvovan.mp.data.style.bundled

import kotlin.coroutines.cancellation.CancellationException
import org.jetbrains.compose.resources.ExperimentalResourceApi
import ua.fenvovan.mp.domain.style.BundledAppearanceStyles
import ua.fenvovan.mp.shared.generated.resources.Res

@OptIn(ExperimentalResourceApi::class)
object ComposeBundledLegacyThemeSource : BundledLegacyThemeSource {

    override suspend fun readLegacyTheme(styleName: String): ByteArray? {
        if (styleName !in BundledAppearanceStyles.legacyThemeNames) return null
        return try {
            Res.readBytes(BundledAppearanceStyles.bundledLegacyThemeResourcePath(styleName))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    }
}
