/*
 * Gives each ModuleKindDto constant the same string as its @SerialName annotation, so name lookups
 * match the serialized form; both lists must change together.
 */
@file:kotlin.jvm.JvmName("ModuleKindDtoKt")

package ua.fenvovan.mp.data.profile

internal val ModuleKindDto.serialName: String
    get() = when (this) {
        ModuleKindDto.BIBLE -> "bible"
        ModuleKindDto.DICTIONARY -> "dictionary"
        ModuleKindDto.SUBHEADINGS -> "subheadings"
        ModuleKindDto.CROSS_REFERENCES -> "cross_references"
        ModuleKindDto.COMMENTARY -> "commentary"
        ModuleKindDto.READING_PLAN -> "reading_plan"
        ModuleKindDto.BUNDLE -> "bundle"
        ModuleKindDto.DEVOTION -> "devotion"
    }
