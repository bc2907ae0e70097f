/*
 * Contract for loading a bundled legacy theme's raw bytes by style name.
 */
package ua.fenvovan.mp.data.style.bundled

interface BundledLegacyThemeSource {
    suspend fun readLegacyTheme(styleName: String): ByteArray?
}
