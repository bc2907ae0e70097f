package ua.fenvovan.mp.data.profile.workspace

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspaceWindowType

// Both "dictionary" and "lexicon" load as the domain DICTIONARY type; saving a domain
// DICTIONARY always writes "dictionary".
@Serializable
enum class ProfileWorkspaceWindowTypeDto {
    @SerialName("bible") BIBLE,
    @SerialName("commentary") COMMENTARY,
    @SerialName("dictionary") DICTIONARY,
    @SerialName("lexicon") LEXICON,
    @SerialName("devotion") DEVOTION,
    @SerialName("notes") NOTES;

    /**
     * Adding a DTO constant without a branch here fails to compile, because the when has no else.
     */
    fun toDomain(): ProfileWorkspaceWindowType {
        return when (this) {
            BIBLE -> ProfileWorkspaceWindowType.BIBLE
            COMMENTARY -> ProfileWorkspaceWindowType.COMMENTARY
            DICTIONARY, LEXICON -> ProfileWorkspaceWindowType.DICTIONARY
            DEVOTION -> ProfileWorkspaceWindowType.DEVOTION
            NOTES -> ProfileWorkspaceWindowType.NOTES
        }
    }

    companion object {
        /**
         * No branch yields LEXICON, and a new domain type fails to compile until it gets a branch
         * here.
         */
        fun from(domain: ProfileWorkspaceWindowType): ProfileWorkspaceWindowTypeDto = when (domain) {
            ProfileWorkspaceWindowType.BIBLE -> BIBLE
            ProfileWorkspaceWindowType.COMMENTARY -> COMMENTARY
            ProfileWorkspaceWindowType.DICTIONARY -> DICTIONARY
            ProfileWorkspaceWindowType.DEVOTION -> DEVOTION
            ProfileWorkspaceWindowType.NOTES -> NOTES
        }
    }
}
