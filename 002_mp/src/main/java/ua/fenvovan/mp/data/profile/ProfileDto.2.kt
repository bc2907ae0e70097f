package ua.fenvovan.mp.data.profile

import ua.fenvovan.mp.data.profile.annotation.LegacyProfileCollectionsDto
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.ProfilePrefs

fun Profile.toDto(): ProfileDto = ProfileDto.from(this)

private fun ProfilePrefs.withReferenceTargetFallback(
    workspaceFallbackWindowId: String?,
): ProfilePrefs {
    val referenceTarget = bible.interaction.referenceTargetBibleWindowId
    // Without a workspace fallback the prefs come back unchanged, and an explicit reference target
    // is never overwritten.
    val fallbackWinId = workspaceFallbackWindowId ?: return this
    return if (referenceTarget == null) {
        copy(
            bible = bible.copy(
                interaction = bible.interaction.copy(referenceTargetBibleWindowId = fallbackWinId),
            ),
        )
    } else {
        this
    }
}

// Lift the device-level behavior block's copying/sharing sets into the profile’s bible sharing,
// each only where the profile itself is still on the default set.
private fun ProfilePrefs.withLegacyBehavior(behavior: LegacyProfileBehaviorDto?): ProfilePrefs {
    behavior ?: return this
    // Only a set still equal to "main" takes the device-level value, so a set the profile already
    // changed always wins.
    val defaultSet = "main"
    val sh = bible.sharing
    return copy(
        bible = bible.copy(
            sharing = sh.copy(
                copyingSetId = if (sh.copyingSetId == defaultSet) behavior.copyingSet else sh.copyingSetId,
                sharingSetId = if (sh.sharingSetId == defaultSet) behavior.sharingSet else sh.sharingSetId,
            ),
        ),
    )
}

// If the device-level collections block carried an active annotation collection, lift it into the
// profile’s annotation content only when the profile itself is still on the default collection.
private fun ProfilePrefs.withLegacyCollections(collections: LegacyProfileCollectionsDto?): ProfilePrefs {
    collections ?: return this
    val defaultCollection = "main"
    val ann = annotation
    // A profile already on a non-default collection keeps it whatever the legacy block says.
    if (ann.activeCollectionId != defaultCollection) return this
    // A blank legacy value counts as "main", which leads to returning this with no copy.
    val activeCollection = collections.activeAnnotationCollection.takeIf { it.isNotBlank() }
        ?: defaultCollection
    return if (activeCollection != defaultCollection) {
        copy(annotation = ann.copy(activeCollectionId = activeCollection))
    } else {
        this
    }
}
