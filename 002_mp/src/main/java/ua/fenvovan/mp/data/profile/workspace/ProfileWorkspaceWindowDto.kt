package ua.fenvovan.mp.data.profile.workspace

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import ua.fenvovan.mp.data.profile.bible.BibleShownFeaturesDto
import ua.fenvovan.mp.data.profile.bible.position.SavedBibleNavigationHistoryDto
import ua.fenvovan.mp.data.profile.bible.position.SavedBiblePositionDto
import ua.fenvovan.mp.data.profile.dictionary.SavedPairedTopicNavigationHistoryDto
import ua.fenvovan.mp.data.profile.dictionary.SavedTopicNavigationHistoryDto
import ua.fenvovan.mp.domain.profile.dictionary.SavedPairedTopicNavigationHistory
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspaceWindow
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspaceWindowType
import ua.fenvovan.mp.domain.style.AppearanceStyleNames

/**
 * Fields marked EncodeDefault NEVER are left out of the output whenever they hold their default,
 * whatever the Json instance's encodeDefaults setting is. Decoding a record without them gives the
 * defaults shown here.
 */
@Serializable
data class ProfileWorkspaceWindowDto(
    val id: String,
    val type: ProfileWorkspaceWindowTypeDto,
    @SerialName("module_abbreviation")
    @JsonNames("module_id")
    val moduleAbbreviation: String,
    val position: SavedBiblePositionDto? = null,
    @SerialName("synchronize_bible_window")
    val synchronizeBibleWindow: Boolean = false,
    val shown: Boolean = true,
    @SerialName("navigation_history")
    val navigationHistory: SavedBibleNavigationHistoryDto =
        SavedBibleNavigationHistoryDto(),
    @SerialName("favorite_module_abbreviation")
    val favoriteModuleAbbreviation: String = "",
    @SerialName("pre_favorite_module_abbreviation")
    val preFavoriteModuleAbbreviation: String = "",
    val topic: String = "",
    @SerialName("topic_navigation_history")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val topicNavigationHistory: SavedTopicNavigationHistoryDto =
        SavedTopicNavigationHistoryDto(),
    @SerialName("strong_lexicon_mode")
    val strongLexiconMode: Boolean = false,
    @SerialName("dictionary_module_abbreviation")
    val dictionaryModuleAbbreviation: String = "",
    @SerialName("lexicon_module_abbreviation")
    val lexiconModuleAbbreviation: String = "",
    @SerialName("dictionary_topic")
    val dictionaryTopic: String = "",
    @SerialName("lexicon_topic")
    val lexiconTopic: String = "",
    @SerialName("dictionary_topic_navigation_history")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val dictionaryTopicNavigationHistory: SavedTopicNavigationHistoryDto =
        SavedTopicNavigationHistoryDto(),
    @SerialName("lexicon_topic_navigation_history")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val lexiconTopicNavigationHistory: SavedTopicNavigationHistoryDto =
        SavedTopicNavigationHistoryDto(),
    @SerialName("paired_topic_navigation_history")
    val pairedTopicNavigationHistory: SavedPairedTopicNavigationHistoryDto =
        SavedPairedTopicNavigationHistoryDto(),
    @SerialName("countdown_info")
    val countdownInfo: String? = null,
    @SerialName("countdown_end_time_ms")
    val countdownEndTimeMs: Long = 0L,
    @SerialName("bible_shown_features")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val bibleShownFeatures: BibleShownFeaturesDto? = null,
    @SerialName("appearance_style_name")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val appearanceStyleName: String? = null,
    @SerialName("appearance_style_auto_selected")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val appearanceStyleAutoSelected: Boolean = false,
    @SerialName("inherits_common_style_colors")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val inheritsCommonStyleColors: Boolean = true,
) {
    fun toDomain(): ProfileWorkspaceWindow =
        toDomainWithoutOverrides().copy(
            bibleShownFeatures = bibleShownFeatures?.toDomain(),
            appearanceStyleName = AppearanceStyleNames.normalizeStyleReference(appearanceStyleName),
            appearanceStyleAutoSelected = appearanceStyleAutoSelected,
            inheritsCommonStyleColors = inheritsCommonStyleColors,
        )

    // The dictionary branch builds the window through defaultDictionary. Position, Bible
    // navigation history, favorite modules and countdown values are therefore not passed on for
    // dictionary windows.
    private fun toDomainWithoutOverrides(): ProfileWorkspaceWindow {
        // A legacy lexicon window is treated as a dictionary window in Strong's lexicon mode.
        val legacyLexiconTile = type == ProfileWorkspaceWindowTypeDto.LEXICON
        // Either the stored flag or the older LEXICON type turns on Strong's mode for the rest of
        // the conversion.
        val strongMode = strongLexiconMode || legacyLexiconTile
        val domainType = type.toDomain()
        return if (domainType == ProfileWorkspaceWindowType.DICTIONARY) {
            ProfileWorkspaceWindow.defaultDictionary(
                id = id,
                moduleAbbreviation = moduleAbbreviation,
                topic = topic,
                shown = shown,
                strongLexiconMode = strongMode,
                dictionaryModuleAbbreviation = dictionaryModuleAbbreviation.ifBlank {
                    // A value stored in the split fields always wins; the single field only fills
                    // in a blank one. Example: module "X", topic "T", blank split fields and
                    // strongMode false give dictionary module "X", dictionary topic "T" and blank
                    // lexicon fields. With strongMode true the lexicon fields get "X" and "T"
                    // instead.
                    if (!strongMode) moduleAbbreviation else ""
                },
                lexiconModuleAbbreviation = lexiconModuleAbbreviation.ifBlank {
                    if (strongMode) moduleAbbreviation else ""
                },
                dictionaryTopic = dictionaryTopic.ifBlank {
                    if (!strongMode) topic else ""
                },
                lexiconTopic = lexiconTopic.ifBlank {
                    if (strongMode) topic else ""
                },
                pairedTopicNavigationHistory = resolvePairedTopicNavigationHistory(strongMode),
            )
        } else {
            // For a non-dictionary window the countdown is cleaned up. Blank info becomes null,
            // and an end time of zero or below, such as -5, is stored as 0.
            ProfileWorkspaceWindow(
                id = id,
                type = domainType,
                moduleAbbreviation = moduleAbbreviation,
                position = position?.toDomain(),
                synchronizeBibleWindow = synchronizeBibleWindow,
                shown = shown,
                navigationHistory = navigationHistory.toDomain(),
                favoriteModuleAbbreviation = favoriteModuleAbbreviation,
                preFavoriteModuleAbbreviation = preFavoriteModuleAbbreviation,
                topic = topic,
                countdownInfo = countdownInfo?.takeIf { it.isNotBlank() },
                countdownEndTimeMs = if (countdownEndTimeMs > 0L) countdownEndTimeMs else 0L,
            )
        }
    }

    // Falls back to the older separate or single topic histories when no paired history is stored.
    private fun resolvePairedTopicNavigationHistory(
        strongMode: Boolean,
    ): SavedPairedTopicNavigationHistory {
        val paired = pairedTopicNavigationHistory.toDomain()
        // The paired history counts as stored if it has items or a current index of 0 or more. An
        // empty list with a negative index falls through to the older fields.
        if (paired.items.isNotEmpty() || paired.currentIndex >= 0) {
            return paired
        }
        // If either separate history is present, both are merged, even when only one of them holds
        // data.
        if (
            dictionaryTopicNavigationHistory.isPresent() ||
            lexiconTopicNavigationHistory.isPresent()
        ) {
            val dict = dictionaryTopicNavigationHistory
            val lex = lexiconTopicNavigationHistory
            return SavedPairedTopicNavigationHistory.fromDualStacks(
                dictionaryItems = dict.toLegacyItems(),
                lexiconItems = lex.toLegacyItems(),
                dictionaryIndex = dict.currentIndex,
                lexiconIndex = lex.currentIndex,
            )
        }
        // The oldest single history is put on the dictionary or lexicon side chosen by strongMode.
        return if (topicNavigationHistory.isPresent()) {
            SavedPairedTopicNavigationHistory.fromLegacyActiveFace(
                items = topicNavigationHistory.toLegacyItems(),
                currentIndex = topicNavigationHistory.currentIndex,
                strongLexiconMode = strongMode,
            )
        } else {
            // No history was found in any of the three forms, so the window starts with an empty
            // paired history.
            SavedPairedTopicNavigationHistory.EMPTY
        }
    }

    companion object {
        /**
         * Builds the main Bible window with the fixed id "main_bible" and an empty module
         * abbreviation. Every other field keeps its default.
         */
        fun defaultBible(): ProfileWorkspaceWindowDto =
            ProfileWorkspaceWindowDto(
                id = "main_bible",
                type = ProfileWorkspaceWindowTypeDto.BIBLE,
                moduleAbbreviation = "",
            )

        fun from(domain: ProfileWorkspaceWindow): ProfileWorkspaceWindowDto =
            ProfileWorkspaceWindowDto(
                id = domain.id,
                type = ProfileWorkspaceWindowTypeDto.from(domain.type),
                moduleAbbreviation = domain.moduleAbbreviation,
                position = domain.position?.let(SavedBiblePositionDto::from),
                synchronizeBibleWindow = domain.synchronizeBibleWindow,
                shown = domain.shown,
                navigationHistory = SavedBibleNavigationHistoryDto.from(domain.navigationHistory),
                favoriteModuleAbbreviation = domain.favoriteModuleAbbreviation,
                preFavoriteModuleAbbreviation = domain.preFavoriteModuleAbbreviation,
                topic = domain.topic,
                strongLexiconMode = domain.strongLexiconMode,
                dictionaryModuleAbbreviation = domain.dictionaryModuleAbbreviation,
                lexiconModuleAbbreviation = domain.lexiconModuleAbbreviation,
                dictionaryTopic = domain.dictionaryTopic,
                lexiconTopic = domain.lexiconTopic,
                pairedTopicNavigationHistory = SavedPairedTopicNavigationHistoryDto.from(
                    domain.pairedTopicNavigationHistory,
                ),
                countdownInfo = domain.countdownInfo?.takeIf { it.isNotBlank() },
                countdownEndTimeMs = if (domain.countdownEndTimeMs > 0L) domain.countdownEndTimeMs else 0L,
                bibleShownFeatures = domain.bibleShownFeatures?.let(BibleShownFeaturesDto::from),
                appearanceStyleName = AppearanceStyleNames.normalizeStyleReference(
                    domain.appearanceStyleName,
                ),
                appearanceStyleAutoSelected = domain.appearanceStyleAutoSelected,
                inheritsCommonStyleColors = domain.inheritsCommonStyleColors,
            )
    }
}
