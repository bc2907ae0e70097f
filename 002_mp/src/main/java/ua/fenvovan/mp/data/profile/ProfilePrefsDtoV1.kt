package ua.fenvovan.mp.data.profile

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

/**
 * Converts the legacy remarks book numbers into a [BookSetSelection]: non-positive numbers are dropped,
 * and an empty result means the entire Bible; otherwise the remaining books are selected individually.
 */
internal fun legacyRemarksBookSet(bookNumbers: List<Int>): BookSetSelection {
    // Order and duplicates are kept. For example, [0, -1] gives the entire Bible and [0, 40, 43]
    // gives individual [40, 43].
    val useful = bookNumbers.filter { it > 0 }
    return if (useful.isEmpty()) BookSetSelection.entireBible else BookSetSelection.individual(useful)
}

/**
 * Parses a legacy JSON **array** of module set entries into [ModuleSet]s, each entry a set object —
 * `[{"name":"Compare profile","kind":"bible","module_abbreviations":["MOB","MOZ"]}, …]`.
 *
 * The entry has three keys:
 *  - `name` — the set name; entries without a non-blank name are skipped;
 *  - `kind` — the module kind, using the [ModuleKindDto] serial names; defaulted to `BIBLE` when absent/unknown;
 *  - `module_abbreviations` — the module abbreviations in order; blank ones are skipped.
 *
 * A bare string entry recovers as an empty Bible set with that name. Anything that is not an array yields
 * an empty list.
 */
internal fun JsonElement.toModuleSets(): List<ModuleSet> =
    if (this is JsonArray) mapNotNull { it.toModuleSetOrNull() } else emptyList()

private fun JsonElement.toModuleSetOrNull(): ModuleSet? {
    if (this is JsonPrimitive) {
        // Recovered bare entry: name only (empty set), Bible.
        val name = contentOrNull
        // JsonNull is a JsonPrimitive, so a null array element ends here with null content and is
        // dropped.
        return if (name.isNullOrBlank()) null else ModuleSet(ModuleKind.BIBLE, name, emptyList())
    }
    val obj = this as? JsonObject ?: return null
    // A missing, JSON null or blank name returns null, so mapNotNull drops the whole entry.
    val name = obj["name"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: return null
    // A missing key, JSON null or a null result from fromSerialName all fall back to BIBLE.
    val kind = obj["kind"]?.jsonPrimitive?.contentOrNull?.let(ModuleKindDto::fromSerialName) ?: ModuleKind.BIBLE
    // Explicit JSON null is treated like an absent key, because jsonArray throws on JsonNull.
    val slots = obj["module_abbreviations"]?.takeIf { it !is JsonNull }?.jsonArray
        ?.mapNotNull { it.jsonPrimitive.contentOrNull?.takeIf { s -> s.isNotBlank() } } ?: emptyList()
    return ModuleSet(kind, name, slots)
}
