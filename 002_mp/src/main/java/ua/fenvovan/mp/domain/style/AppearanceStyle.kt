/*
 * Holds one complete appearance style as an immutable record of bible, study, interface and books
 * sections. The resolved accessors hand the interface section to the bible or study section, so
 * those colors and the body text style are resolved against it.
 */
package ua.fenvovan.mp.domain.style

/**
 * kind and schemaVersion default to fixed values, while createdAt, updatedAt and bible must always
 * be supplied.
 */
data class AppearanceStyle(
    val kind: String = "fenvovan.appearance_style",
    val schemaVersion: Int = 1,
    val createdAt: String,
    val updatedAt: String,
    val bible: BibleAppearance,
    val study: StudyAppearance = StudyAppearance(),
    val interfaceAppearance: InterfaceAppearance = InterfaceAppearance(),
    val books: BooksAppearance = BooksAppearance(),
    val generation: AppearanceStyleGenerationParams? = null
) {
    fun resolvedBibleBackgroundColor(): DayNightColor =
        bible.resolvedBackgroundColor(interfaceAppearance)

    fun resolvedStudyBackgroundColor(): DayNightColor =
        study.resolvedBackgroundColor(interfaceAppearance)

    fun resolvedStudyForegroundColor(): DayNightColor =
        study.resolvedForegroundColor(interfaceAppearance)

    fun resolvedStudyBodyTextStyle(): StyleTextStyle =
        study.resolvedBodyTextStyle(interfaceAppearance)
}
