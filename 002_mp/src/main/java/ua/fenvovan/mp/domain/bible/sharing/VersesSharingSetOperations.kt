/*
 * Pure operations over verse-sharing preferences. Each changing function takes a
 * VersesSharingPreferences value and returns a new copy, or returns null or the unchanged input
 * when a rule blocks the change. Sets live in a map keyed by id. The "main" set is listed first
 * when present, can't be renamed or deleted, and doesn't count toward the alternative limit. Names
 * are compared case-insensitively after trimming, using displayName's fallback chain. New sets get
 * the lowest free "set-N" id and become the active set for the given action.
 */
package ua.fenvovan.mp.domain.bible.sharing

import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences

object VersesSharingSetOperations {
    /**
     * Limits only non-main sets: with three alternatives already present, canAddSet is false, so
     * addSet and duplicateSetAsDraft return null.
     */
    const val MAX_ALTERNATIVE_SETS: Int = 3

    fun orderedSetIds(
        preferences: VersesSharingPreferences,
        defaultNames: VersesSharingDefaultSetNames,
    ): List<String> {
        val sets = preferences.sets.sets
        val main = "main"
        val alternatives = sets.filterKeys { it != main }
            .entries
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { displayName(it.value, it.key, defaultNames) })
            .map { it.key }
        return buildList {
            if (sets.containsKey(main)) add(main)
            addAll(alternatives)
        }
    }

    fun displayName(
        settings: VersesSharingSettings,
        setId: String,
        defaultNames: VersesSharingDefaultSetNames,
    ): String = settings.setName.takeIf { it.isNotBlank() } ?: defaultNames.forSetId(setId) ?: setId

    fun canAddSet(preferences: VersesSharingPreferences): Boolean = alternativeSetCount(preferences) < MAX_ALTERNATIVE_SETS

    fun canModifySet(setId: String): Boolean = setId != "main"

    fun isNameUnique(
        preferences: VersesSharingPreferences,
        name: String,
        defaultNames: VersesSharingDefaultSetNames,
        excludingSetId: String? = null,
    ): Boolean {
        val normalized = name.trim().lowercase()
        // Blank or whitespace-only names never count as unique, so addSet and renameSet reject
        // them.
        if (normalized.isEmpty()) return false
        return preferences.sets.sets.entries.none { (setId, settings) ->
            setId != excludingSetId && displayName(settings, setId, defaultNames).lowercase() == normalized
        }
    }

    fun addSet(
        preferences: VersesSharingPreferences,
        name: String,
        action: VersesSharingAction,
        defaultNames: VersesSharingDefaultSetNames,
        copyFromSetId: String? = null,
    ): VersesSharingPreferences? {
        if (!canAddSet(preferences) || !isNameUnique(preferences, name, defaultNames)) return null

        // With copyFromSetId the new set starts as a copy of that set's settings; otherwise it
        // starts from default settings.
        val sourceSettings = copyFromSetId?.let(preferences.sets::settingsFor) ?: VersesSharingSettings()
        val newSetId = nextAlternativeSetId(preferences)
        val newSettings = sourceSettings.copy(setName = name.trim())
        return preferences.copy(
            sets = preferences.sets.copy(sets = preferences.sets.sets + (newSetId to newSettings)),
        ).withActiveSetId(action, newSetId)
    }

    fun renameSet(
        preferences: VersesSharingPreferences,
        setId: String,
        name: String,
        defaultNames: VersesSharingDefaultSetNames,
    ): VersesSharingPreferences? {
        if (!canModifySet(setId) || !isNameUnique(preferences, name, defaultNames, excludingSetId = setId)) return null

        val current = preferences.sets.settingsFor(setId)
        return updateSetSettings(preferences, setId, current.copy(setName = name.trim()))
    }

    fun duplicateSet(
        preferences: VersesSharingPreferences,
        sourceSetId: String,
        name: String,
        action: VersesSharingAction,
        defaultNames: VersesSharingDefaultSetNames,
    ): VersesSharingPreferences? {
        return addSet(
            preferences = preferences,
            name = name,
            action = action,
            defaultNames = defaultNames,
            copyFromSetId = sourceSetId,
        )
    }

    fun duplicateSetAsDraft(
        preferences: VersesSharingPreferences,
        sourceSetId: String,
        action: VersesSharingAction,
    ): VersesSharingPreferences? {
        // No name check is done here: the draft gets an empty name, so displayName shows its
        // default name or id until it is renamed.
        if (!canAddSet(preferences) || !preferences.sets.sets.containsKey(sourceSetId)) return null

        val sourceSettings = preferences.sets.settingsFor(sourceSetId)
        val newSetId = nextAlternativeSetId(preferences)
        val newSettings = sourceSettings.copy(setName = "")
        return preferences.copy(
            sets = preferences.sets.copy(sets = preferences.sets.sets + (newSetId to newSettings)),
        ).withActiveSetId(action, newSetId)
    }

    fun deleteSet(
        preferences: VersesSharingPreferences,
        setId: String,
    ): VersesSharingPreferences? {
        if (!canModifySet(setId)) return null

        val remaining = preferences.sets.sets - setId
        // Since "main" was already refused, an empty result means the deleted set was the only
        // one, and that deletion is refused.
        if (remaining.isEmpty()) return null

        // Any copying or sharing selection that pointed at the deleted set is moved to "main".
        val fallbackSetId = "main"
        return preferences.copy(
            copyingSetId = if (preferences.copyingSetId == setId) fallbackSetId else preferences.copyingSetId,
            sharingSetId = if (preferences.sharingSetId == setId) fallbackSetId else preferences.sharingSetId,
            sets = preferences.sets.copy(sets = remaining),
        )
    }

    fun updateSetSettings(
        preferences: VersesSharingPreferences,
        setId: String,
        settings: VersesSharingSettings,
    ): VersesSharingPreferences {
        // Unknown ids return the input unchanged instead of creating a set, so new keys come only
        // through the add and duplicate paths.
        if (!preferences.sets.sets.containsKey(setId)) return preferences
        return preferences.copy(
            sets = preferences.sets.copy(sets = preferences.sets.sets + (setId to settings)),
        )
    }

    /**
     * Makes [setId] the active set for [action]; unknown set ids leave the preferences unchanged.
     */
    fun selectSet(
        preferences: VersesSharingPreferences,
        setId: String,
        action: VersesSharingAction,
    ): VersesSharingPreferences {
        if (!preferences.sets.sets.containsKey(setId)) return preferences
        return preferences.withActiveSetId(action, setId)
    }

    private fun alternativeSetCount(preferences: VersesSharingPreferences): Int =
        preferences.sets.sets.keys.count { it != "main" }

    private fun nextAlternativeSetId(preferences: VersesSharingPreferences): String {
        var index = 1
        // Probes upward for the lowest free index: with keys main, set-1 and set-3 the result is
        // set-2, so ids freed by deletion are reused.
        while (preferences.sets.sets.containsKey("set-$index")) {
            index += 1
        }
        return "set-$index"
    }
}
