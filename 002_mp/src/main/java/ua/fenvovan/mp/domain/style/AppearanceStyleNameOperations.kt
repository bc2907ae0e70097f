/*
 * Checks and generates appearance style names, and carries renames and deletions into style
 * inheritance fields and into the per-window style names of a workspace layout. Name checks trim
 * the input and compare case-insensitively under Locale.ROOT, and both name generators reuse that
 * check to find the first free candidate. Rename and delete helpers never mutate anything: they
 * rebuild data classes with copy and rewrite only values that exactly equal the old or deleted
 * name. Profile content updates go to AppearanceProfileContent's own methods, while workspace
 * windows are rewritten by the private extensions at the end.
 */
package ua.fenvovan.mp.domain.style

import java.util.Locale

import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayout
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceWindowLayout

/** Validation, naming and reference updates for appearance style names. */
internal object AppearanceStyleNameOperations {
    /**
     * Matches any single slash, backslash, colon, asterisk, question mark, double quote, angle
     * bracket or pipe; one occurrence anywhere makes a name invalid.
     */
    private val invalidCharacters = Regex("""[/\\:*?"<>|]""")

    /**
     * A name is valid when, once trimmed, it is non-empty, has no rejected character and matches
     * no catalog name ignoring case. excludingName lets a style keep its own current name:
     * renaming "Jeans" to "jeans" passes when excludingName is "Jeans".
     */
    fun isNameValid(
        name: String,
        catalog: List<AppearanceStyleCatalogEntry>,
        excludingName: String? = null,
    ): Boolean {
        val trimmed = name.trim()
        if (trimmed.isEmpty() || invalidCharacters.containsMatchIn(trimmed)) {
            return false
        }
        // Locale.ROOT keeps case folding the same whatever the device locale is.
        val normalized = trimmed.lowercase(Locale.ROOT)
        val excluded = excludingName?.trim()?.lowercase(Locale.ROOT)
        return catalog.none { style ->
            style.name.lowercase(Locale.ROOT) == normalized &&
                style.name.lowercase(Locale.ROOT) != excluded
        }
    }

    fun defaultNewStyleName(catalog: List<AppearanceStyleCatalogEntry>): String =
        uniqueNameWithBase("New style", catalog)

    fun defaultCopyStyleName(
        sourceName: String,
        catalog: List<AppearanceStyleCatalogEntry>,
    ): String = uniqueNameWithBase("Copy of $sourceName", catalog)

    /**
     * Exact, case-sensitive matching: the preferred name is tried first, then the active one, then
     * the first catalog entry. An empty catalog gives an empty string.
     */
    fun resolveDialogSelectionName(
        preferredName: String,
        activeStyleName: String,
        catalog: List<AppearanceStyleCatalogEntry>,
    ): String = when {
        preferredName.isNotBlank() && catalog.any { it.name == preferredName } -> preferredName
        activeStyleName.isNotBlank() && catalog.any { it.name == activeStyleName } -> activeStyleName
        else -> catalog.firstOrNull()?.name.orEmpty()
    }

    fun withAppearanceStyleRenamed(
        appearance: AppearanceProfileContent,
        oldName: String,
        newName: String,
    ): AppearanceProfileContent =
        appearance.withStyleRenamed(oldName, newName)

    fun withAppearanceStyleRenamed(
        profile: DeviceWorkspace,
        oldName: String,
        newName: String,
    ): DeviceWorkspace {
        // Identical names return the same profile instance without copying.
        if (oldName == newName) {
            return profile
        }
        return profile.copy(
            workspaceLayout = profile.workspaceLayout.withAppearanceStyleRenamed(
                oldName = oldName,
                newName = newName,
            ),
        )
    }

    /**
     * Redirects the colors and typography references of both bible and interfaceAppearance from
     * oldName to newName.
     */
    fun patchInheritanceReferences(
        style: AppearanceStyle,
        oldName: String,
        newName: String,
    ): AppearanceStyle {
        if (oldName == newName) {
            return style
        }
        val nextBible = style.bible.copy(
            colorsFromStyle = style.bible.colorsFromStyle.renameReference(oldName, newName),
            typographyFromStyle = style.bible.typographyFromStyle.renameReference(oldName, newName),
        )
        val nextInterface = style.interfaceAppearance.copy(
            colorsFromStyle = style.interfaceAppearance.colorsFromStyle.renameReference(oldName, newName),
            typographyFromStyle = style.interfaceAppearance.typographyFromStyle.renameReference(oldName, newName),
        )
        // When no reference matched, the original instance is returned rather than an equal copy.
        return if (nextBible == style.bible && nextInterface == style.interfaceAppearance) {
            style
        } else {
            style.copy(bible = nextBible, interfaceAppearance = nextInterface)
        }
    }

    /**
     * Sets each of the four inheritance references that exactly equal deletedName to null, and
     * returns the same instance when none matched.
     */
    fun clearInheritanceReferences(style: AppearanceStyle, deletedName: String): AppearanceStyle {
        val nextBible = style.bible.copy(
            colorsFromStyle = style.bible.colorsFromStyle.clearReference(deletedName),
            typographyFromStyle = style.bible.typographyFromStyle.clearReference(deletedName),
        )
        val nextInterface = style.interfaceAppearance.copy(
            colorsFromStyle = style.interfaceAppearance.colorsFromStyle.clearReference(deletedName),
            typographyFromStyle = style.interfaceAppearance.typographyFromStyle.clearReference(deletedName),
        )
        return if (nextBible == style.bible && nextInterface == style.interfaceAppearance) {
            style
        } else {
            style.copy(bible = nextBible, interfaceAppearance = nextInterface)
        }
    }

    fun withAppearanceStyleDeleted(
        appearance: AppearanceProfileContent,
        deletedName: String,
        fallbackName: String,
    ): AppearanceProfileContent =
        appearance.withStyleDeleted(deletedName, fallbackName)

    /**
     * There is no early return here, so the profile and layout are copied even when no window uses
     * deletedName.
     */
    fun withAppearanceStyleDeleted(
        profile: DeviceWorkspace,
        deletedName: String,
        fallbackName: String,
    ): DeviceWorkspace =
        profile.copy(
            workspaceLayout = profile.workspaceLayout.withAppearanceStyleDeleted(
                deletedName = deletedName,
                fallbackName = fallbackName,
            ),
        )

    /**
     * A null reference stays null, because it never equals a String.
     */
    private fun String?.renameReference(oldName: String, newName: String): String? =
        if (this == oldName) newName else this

    private fun String?.clearReference(deletedName: String): String? =
        if (this == deletedName) null else this

    /**
     * Tries base, then base with " 2", " 3" and so on up to " 9999", and returns the first
     * candidate isNameValid accepts. With "New style" and "new style 2" in the catalog, the result
     * is "New style 3".
     */
    private fun uniqueNameWithBase(
        base: String,
        catalog: List<AppearanceStyleCatalogEntry>,
    ): String {
        if (isNameValid(base, catalog)) {
            return base
        }
        var index = 2
        while (index < 10_000) {
            val candidate = "$base $index"
            if (isNameValid(candidate, catalog)) {
                return candidate
            }
            index += 1
        }
        // Reached when every candidate was rejected, for example when a source name containing a
        // slash makes each "Copy of" candidate invalid.
        return base
    }

    private fun WorkspaceLayout.withAppearanceStyleRenamed(
        oldName: String,
        newName: String,
    ): WorkspaceLayout =
        copy(windows = windows.map { it.withAppearanceStyleRenamed(oldName, newName) })

    private fun WorkspaceLayout.withAppearanceStyleDeleted(
        deletedName: String,
        fallbackName: String,
    ): WorkspaceLayout =
        copy(windows = windows.map { it.withAppearanceStyleDeleted(deletedName, fallbackName) })

    private fun WorkspaceWindowLayout.withAppearanceStyleRenamed(
        oldName: String,
        newName: String,
    ): WorkspaceWindowLayout =
        copy(appearanceStyleName = appearanceStyleName.renameReference(oldName, newName))

    /**
     * Windows that used the deleted style are pointed at fallbackName instead of being cleared to
     * null.
     */
    private fun WorkspaceWindowLayout.withAppearanceStyleDeleted(
        deletedName: String,
        fallbackName: String,
    ): WorkspaceWindowLayout =
        copy(appearanceStyleName = appearanceStyleName.replaceDeletedReference(deletedName, fallbackName))

    private fun String?.replaceDeletedReference(
        deletedName: String,
        fallbackName: String,
    ): String? = if (this == deletedName) fallbackName else this
}
