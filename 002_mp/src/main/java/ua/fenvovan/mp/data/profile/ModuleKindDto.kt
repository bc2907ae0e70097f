/*
 * Gives ModuleKind a serializable twin whose constants are written as lowercase snake_case names.
 * It converts between the two enums in both directions and from a raw name string to ModuleKind.
 */
package ua.fenvovan.mp.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import ua.fenvovan.mp.domain.module.ModuleKind

@Serializable
enum class ModuleKindDto {
    @SerialName("bible")
    BIBLE,

    @SerialName("commentary")
    COMMENTARY,

    @SerialName("dictionary")
    DICTIONARY,

    @SerialName("subheadings")
    SUBHEADINGS,

    @SerialName("cross_references")
    CROSS_REFERENCES,

    @SerialName("devotion")
    DEVOTION,

    @SerialName("reading_plan")
    READING_PLAN,

    @SerialName("bundle")
    BUNDLE,
    ;

    /**
     * Neither this when nor the one in from has an else branch, so a constant added to either enum
     * stops compilation until it is mapped here.
     */
    fun toDomain(): ModuleKind = when (this) {
        BIBLE -> ModuleKind.BIBLE
        DICTIONARY -> ModuleKind.DICTIONARY
        SUBHEADINGS -> ModuleKind.SUBHEADINGS
        CROSS_REFERENCES -> ModuleKind.CROSS_REFERENCES
        COMMENTARY -> ModuleKind.COMMENTARY
        READING_PLAN -> ModuleKind.READING_PLAN
        BUNDLE -> ModuleKind.BUNDLE
        DEVOTION -> ModuleKind.DEVOTION
    }

    companion object {
        fun from(domain: ModuleKind): ModuleKindDto = when (domain) {
            ModuleKind.BIBLE -> BIBLE
            ModuleKind.DICTIONARY -> DICTIONARY
            ModuleKind.SUBHEADINGS -> SUBHEADINGS
            ModuleKind.CROSS_REFERENCES -> CROSS_REFERENCES
            ModuleKind.COMMENTARY -> COMMENTARY
            ModuleKind.READING_PLAN -> READING_PLAN
            ModuleKind.BUNDLE -> BUNDLE
            ModuleKind.DEVOTION -> DEVOTION
        }

        /**
         * Scans entries in order and compares the serialName extension to name case-sensitively.
         * For example, "reading_plan" yields ModuleKind.READING_PLAN, while "Reading_Plan" or an
         * unknown string yields null.
         */
        fun fromSerialName(name: String): ModuleKind? = entries.firstOrNull { it.serialName == name }?.toDomain()
    }
}
