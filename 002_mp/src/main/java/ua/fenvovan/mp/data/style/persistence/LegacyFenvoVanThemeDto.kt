/*
 * Decodes a legacy theme with Bible-text and ancillary-window appearance sections; both default to
 * null, so either key may be missing from the input.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LegacyFenvoVanThemeDto(
    @SerialName("bibleTextAppearance")
    val bibleTextAppearance: LegacyBibleAppearanceDto? = null,
    @SerialName("ancillaryWindowsAppearance")
    val ancillaryWindowsAppearance: LegacyAncillaryWindowsAppearanceDto? = null,
)
