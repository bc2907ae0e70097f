/*
 * Holds one installed module's cached metadata both as flat fields and as the raw key/value map it
 * came from. The two factories fill the flat fields by parsing the map and keep a copy of it in
 * info. The readers return that stored map when it is non-empty and otherwise rebuild one from the
 * flat fields.
 */
package ua.fenvovan.mp.data.module.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.module.CommonModuleInfo
import ua.fenvovan.mp.domain.module.ModuleKind

/**
 * One cached local module metadata entry with flattened fields.
 * The Bible-specific fields have defaults, so other module kinds can omit them.
 */
@Serializable
data class CachedInstalledModule(
    val abbreviation: String,
    val kind: ModuleKind = ModuleKind.BIBLE,
    val description: String = "",
    val language: String = "",
    val region: String = "",
    @SerialName("detailed_info") val detailedInfo: String = "",
    @SerialName("russian_numbering") val russianNumbering: Boolean = false,
    @SerialName("contains_strong_numbers") val containsStrongNumbers: Boolean = false,
    @SerialName("right_to_left") val rightToLeft: Boolean = false,
    @SerialName("strong_numbers_prefix") val strongNumbersPrefix: String? = null,
    val info: Map<String, String>? = null
) {
    /**
     * A non-empty info map is returned as-is; otherwise a map is rebuilt from the fields, e.g.
     * description "Text" with russianNumbering true gives {description=Text,
     * russian_numbering=true}.
     */
    fun toBibleModuleInfo(): BibleModuleInfo =
        info?.takeIf { it.isNotEmpty() }?.let(::BibleModuleInfo) ?: BibleModuleInfo(
            buildMap {
                // Blank strings and false flags are left out rather than written as "" or "false",
                // so the rebuilt map carries only values that are set.
                if (description.isNotBlank()) put("description", description)
                if (language.isNotBlank()) put("language", language)
                if (region.isNotBlank()) put("region", region)
                if (detailedInfo.isNotBlank()) put("detailed_info", detailedInfo)
                if (russianNumbering) put("russian_numbering", "true")
                // The key is "strong_numbers", not the field's serial name, and it matches what
                // fromInfoValues reads back.
                if (containsStrongNumbers) put("strong_numbers", "true")
                if (rightToLeft) put("right_to_left", "true")
                strongNumbersPrefix?.takeIf { it.isNotBlank() }?.let { put("strong_numbers_prefix", it) }
            }
        )

    /**
     * An empty info map is treated like null and falls through to the rebuilt map.
     */
    fun infoValuesOrFlattened(): Map<String, String> =
        info?.takeIf { it.isNotEmpty() } ?: toBibleModuleInfo().values

    companion object {
        /**
         * Description, language, Strong's flag and prefix come from BibleModuleInfo; region,
         * detailed info and the other flags come from its raw values. A missing key compares
         * false, so its flag stays false; russian_numbering accepts "true" in any case or "1", and
         * right_to_left also accepts "yes".
         */
        fun fromBibleInfo(abbreviation: String, info: BibleModuleInfo): CachedInstalledModule {
            val raw = info.values
            return CachedInstalledModule(
                abbreviation = abbreviation,
                kind = ModuleKind.BIBLE,
                description = info.description ?: "",
                language = info.language ?: "",
                region = raw["region"].orEmpty(),
                detailedInfo = raw["detailed_info"].orEmpty(),
                russianNumbering = raw["russian_numbering"].equals("true", ignoreCase = true) || raw["russian_numbering"] == "1",
                containsStrongNumbers = info.containsStrongNumbers,
                rightToLeft = raw["right_to_left"].equals("true", ignoreCase = true) ||
                    raw["right_to_left"] == "1" ||
                    raw["right_to_left"].equals("yes", ignoreCase = true),
                strongNumbersPrefix = info.strongNumbersPrefix,
                info = raw.toMap()
            )
        }

        fun fromInfoValues(
            kind: ModuleKind,
            abbreviation: String,
            values: Map<String, String>
        ): CachedInstalledModule {
            // Shared fields come from CommonModuleInfo; strong_numbers and right_to_left accept
            // "true", "1" or "yes", and the prefix is copied even when blank.
            val common = CommonModuleInfo.fromInfoValues(abbreviation, values)
            return CachedInstalledModule(
                abbreviation = abbreviation,
                kind = kind,
                description = common.description,
                language = common.language,
                region = values["region"].orEmpty(),
                detailedInfo = common.detailedInfo,
                russianNumbering = values["russian_numbering"].equals("true", ignoreCase = true) || values["russian_numbering"] == "1",
                containsStrongNumbers = values["strong_numbers"].equals("true", ignoreCase = true) ||
                    values["strong_numbers"] == "1" ||
                    values["strong_numbers"].equals("yes", ignoreCase = true),
                rightToLeft = values["right_to_left"].equals("true", ignoreCase = true) ||
                    values["right_to_left"] == "1" ||
                    values["right_to_left"].equals("yes", ignoreCase = true),
                strongNumbersPrefix = values["strong_numbers_prefix"],
                info = values.toMap()
            )
        }
    }
}
