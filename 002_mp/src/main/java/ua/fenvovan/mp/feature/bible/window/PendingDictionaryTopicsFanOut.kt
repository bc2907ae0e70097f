/*
 * Holds a pending request as one immutable value. The word side and the strong side each carry
 * their own topic, target module abbreviation, per-module topic map, catalog-resolve flag and
 * search-miss flag. These sit beside shared activation, key and scroll-location data.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation

/**
 * Every property has a default, so a bare call gives empty topics and maps, false flags, both
 * apply flags true, activationId 0 and null face, key and location.
 */
data class PendingDictionaryTopicsFanOut(
    val wordTopic: String = "",
    val strongTopic: String = "",
    val wordTargetModuleAbbreviation: String = "",
    val strongTargetModuleAbbreviation: String = "",
    val wordTopicsByModule: Map<String, String> = emptyMap(),
    val strongTopicsByModule: Map<String, String> = emptyMap(),
    val wordNeedsCatalogResolve: Boolean = false,
    val strongNeedsCatalogResolve: Boolean = false,
    val wordCatalogSearchMiss: Boolean = false,
    val strongCatalogSearchMiss: Boolean = false,
    val applyWordFace: Boolean = true,
    val applyStrongFace: Boolean = true,
    val ensureTargetFace: DictionaryWindowKind? = null,
    val sameModeAsPrimary: Boolean = false,
    val activationId: Long = 0L,
    val wordKey: BibleWordKey? = null,
    val scrollWordLocation: BibleScrollWordLocation? = null,
)
