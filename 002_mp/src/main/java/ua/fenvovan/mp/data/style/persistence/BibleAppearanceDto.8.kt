/*
 * Defines a flat, serializable record of nullable style values (text styles, floats, day-night
 * colors, string lists, ints, a flag and strings) for encoding and decoding with
 * kotlinx.serialization.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable

@Serializable public data class BibleAppearanceDto(
    public val textStyle1: TextStyleDto? = null,
    public val textStyle2: TextStyleDto? = null,
    public val textStyle3: TextStyleDto? = null,
    public val textStyle4: TextStyleDto? = null,
    public val textStyle5: TextStyleDto? = null,
    public val textStyle6: TextStyleDto? = null,
    public val textStyle7: TextStyleDto? = null,
    public val textStyle8: TextStyleDto? = null,
    public val textStyle9: TextStyleDto? = null,
    public val textStyle10: TextStyleDto? = null,
    public val textStyle11: TextStyleDto? = null,
    public val textStyle12: TextStyleDto? = null,
    public val textStyle13: TextStyleDto? = null,
    public val textStyle14: TextStyleDto? = null,
    public val textStyle15: TextStyleDto? = null,
    public val textStyle16: TextStyleDto? = null,
    public val textStyle17: TextStyleDto? = null,
    public val textStyle18: TextStyleDto? = null,
    public val textStyle19: TextStyleDto? = null,
    public val textStyle20: TextStyleDto? = null,
    public val textStyle21: TextStyleDto? = null,
    public val float1: Float? = null,
    public val float2: Float? = null,
    public val float3: Float? = null,
    public val float4: Float? = null,
    public val float5: Float? = null,
    public val float6: Float? = null,
    public val float7: Float? = null,
    public val float8: Float? = null,
    public val float9: Float? = null,
    public val float10: Float? = null,
    public val color1: DayNightColorDto? = null,
    public val color2: DayNightColorDto? = null,
    public val color3: DayNightColorDto? = null,
    public val list1: List<String>? = null,
    public val list2: List<String>? = null,
    public val int1: Int? = null,
    public val int2: Int? = null,
    public val int3: Int? = null,
    public val color4: DayNightColorDto? = null,
    public val int4: Int? = null,
    public val float11: Float? = null,
    public val float12: Float? = null,
    public val textStyle22: TextStyleDto? = null,
    public val textStyle23: TextStyleDto? = null,
    public val textStyle24: TextStyleDto? = null,
    public val textStyle25: TextStyleDto? = null,
    public val textStyle26: TextStyleDto? = null,
    public val textStyle27: TextStyleDto? = null,
    public val textStyle28: TextStyleDto? = null,
    public val flag: Boolean? = null,
    public val string1: String? = null,
    public val string2: String? = null,
)
