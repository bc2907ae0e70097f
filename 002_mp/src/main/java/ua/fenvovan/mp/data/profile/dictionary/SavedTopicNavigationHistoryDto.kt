/*
 * Reads an older saved topic history whose items are raw JSON elements, turns each into a
 * LegacyTopicHistoryItem, and reports whether any history was saved at all. Both fields are never
 * encoded at their defaults, so an empty history serializes as an empty object.
 */
package ua.fenvovan.mp.data.profile.dictionary

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import ua.fenvovan.mp.domain.profile.dictionary.LegacyTopicHistoryItem
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class SavedTopicNavigationHistoryDto(
    @SerialName("current_index")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val currentIndex: Int = -1,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val items: List<JsonElement> = emptyList(),
) {
    /**
     * Keeps the order and count of the stored elements, giving one legacy item per element.
     */
    fun toLegacyItems(): List<LegacyTopicHistoryItem> {
        return items.map { item ->
            item.toLegacyHistoryItem()
        }
    }

    /**
     * True when either field differs from its default: items empty but current_index 0 still
     * counts as present, while -1 with no items means nothing was stored.
     */
    fun isPresent(): Boolean {
        return items.isNotEmpty() || currentIndex >= 0
    }
}

// Older saved histories stored either a bare topic string or an object with topic and module abbreviation.
internal fun JsonElement.toLegacyHistoryItem(): LegacyTopicHistoryItem =
    when (this) {
        is JsonPrimitive -> LegacyTopicHistoryItem(topic = contentOrNull ?: "")
        is JsonObject -> LegacyTopicHistoryItem(
            topic = this["topic"]?.jsonPrimitive?.contentOrNull ?: "",
            moduleAbbreviation = this["module_abbreviation"]?.jsonPrimitive?.contentOrNull ?: "",
        )
        else -> LegacyTopicHistoryItem()
    }
