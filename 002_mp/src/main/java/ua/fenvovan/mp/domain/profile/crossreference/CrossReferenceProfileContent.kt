package ua.fenvovan.mp.domain.profile.crossreference

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults
import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition

/**
 * uk: Налаштування перехресних посилань поточного профілю.
 *
 * en: A profile's cross reference settings.
 */
data class CrossReferenceProfileContent(
    /**
     * uk: Абревіатури перехресних посилань, що показуються в тексті Біблії.
     *
     * en: Abbreviations of cross references which are shown in a Bible text.
     */
    public val abbreviationsShownInBibleText: List<String>,
    /**
     * uk: Абревіатури перехресних посилань, що виключаються у окремому вікні.
     *
     * en: Abbreviations of cross references, excluded in a separate window.
     */
    public val abbreviationsExcludedInSeparateWindow: List<String>,
    /**
     * uk: Добір книг для перехресних посилань.
     *
     * en: A set of books for cross references.
     */
    public val bookSet: BookSetSelection,
    /**
     * uk: Вказівник, чи сортуються перехресні посилання за релевантністю.
     *
     * en: A flag telling if cross references are sorted by relevance.
     */
    public val sortedByRelevance: Boolean,
    /**
     * uk: Вказівник, чи копіювати при натисканні на вірш; null, якщо не задано.
     *
     * en: A flag telling whether to copy on a click for a verse; null if not set.
     */
    public val copyingOnClickForVerse: Boolean?,
    /**
     * uk: Поточна абревіатура, визначена користувачем.
     *
     * en: The current user-defined abbreviation.
     */
    public val currentUserDefinedAbbreviation: String,
    /**
     * uk: Остання позиція в Біблії.
     *
     * en: Last Bible position.
     */
    public val lastPosition: SavedBiblePosition?,
    /**
     * uk: Вказівник, чи відкривали перехресні посилання хоча б раз.
     *
     * en: A flag telling whether cross references have been accessed at least once.
     */
    public val accessedAtLeastOnce: Boolean,
    /**
     * uk: Добір книг окремо для кожного модуля, що показує перехресні посилання в тексті Біблії,
     * ключ = абревіатура модуля.
     *
     * en: A per-module book selection for displaying cross references in Bible text, key = module abbreviation.
     */
    public val bookSetsInBibleText: Map<String, BookSetSelection> = emptyMap(),
    /**
     * uk: Вказівник, чи автоматично показувати в тексті Біблії перехресні посилання з тією самою абревіатурою.
     *
     * en: A flag telling whether to automatically show cross references with the same abbreviation in Bible text.
     */
    public val autoShowingWithSameAbbreviationInBibleText: Boolean = true,
) {
    /**
     * DEFAULT has a custom getter instead of a stored value, so every read goes back to
     * ProfilePrefsDefaults.common.crossReference and is never fixed when this class is
     * initialized. Whether two reads give the same instance depends on what that property returns.
     * Callers wanting to change one setting should call copy() on the result rather than build the
     * full constructor call. That way bookSetsInBibleText and
     * autoShowingWithSameAbbreviationInBibleText keep the profile's defaults instead of falling
     * back to the constructor's emptyMap() and true.
     */
    public companion object {
        /** uk: Значення параметрів перехресних посилань за замовчуванням. */
        public val DEFAULT: CrossReferenceProfileContent
            get() = ProfilePrefsDefaults.common.crossReference
    }
}
