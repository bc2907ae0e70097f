package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every field defaults to null, so JSON lacking any of these keys still decodes, leaving that
 * attribute unset.
 */
@Serializable
data class TextStyleDto(
    @SerialName("font_name") val fontName: String? = null,
    // @JsonNames("size_sp") also accepts the legacy "size_sp" key when decoding;
    // encoding stays size_dp.
    @JsonNames("size_sp") @SerialName("size_dp") val sizeDp: Float? = null,
    val color: DayNightColorDto? = null,
    val bold: Boolean? = null,
    val italic: Boolean? = null,
    // Omitted from the output when unset.
    @EncodeDefault(EncodeDefault.Mode.NEVER) val underline: Boolean? = null,
)
