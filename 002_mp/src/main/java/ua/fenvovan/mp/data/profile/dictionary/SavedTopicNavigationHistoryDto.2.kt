package ua.fenvovan.mp.data.profile.dictionary

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import ua.fenvovan.mp.domain.profile.dictionary.LegacyTopicHistoryItem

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
