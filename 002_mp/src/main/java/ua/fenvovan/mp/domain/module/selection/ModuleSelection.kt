/*
 * Filters installed modules by an optional language and a parsed search query, then sorts them
 * with a chain of per-column comparators built from the table state. Callers pass textForModule,
 * which supplies the text used both for searching and for sorting. selectionText is one such
 * projection, built straight from the module's own fields. selectionLanguages derives the distinct
 * language list from the same modules.
 */
package ua.fenvovan.mp.domain.module.selection

import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.domain.module.InstalledModule

object ModuleSelection {
    fun filteredForSelection(
        modules: List<InstalledModule>,
        filter: ModuleSelectionFilter,
        tableState: ModuleSelectionTableState,
        textForModule: (InstalledModule) -> ModuleSelectionText
    ): List<InstalledModule> {
        val normalizedQuery = filter.query.trim()
        val query = SearchQuery.parse(normalizedQuery)
        // A null or blank language turns the language filter off; for example "  " trims to "" and
        // every module passes.
        val requiredLanguage = filter.language?.trim().orEmpty()

        return modules.asSequence()
            .filter {
                // The match ignores case, so "en" matches "EN"; only the filter value is trimmed,
                // not the module's language.
                requiredLanguage.isBlank() ||
                    it.language.equals(requiredLanguage, ignoreCase = true)
            }
            .filterBySearchQuery(query) { module -> searchFields(textForModule(module)) }
            .sortedWith(comparator(tableState, textForModule))
            .toList()
    }

    fun selectionText(module: InstalledModule): ModuleSelectionText = ModuleSelectionText(
        abbreviation = module.abbreviation,
        language = module.language,
        languageCode = module.language,
        description = module.description
    )

    /**
     * Trims, drops blanks, removes duplicates by lowercase keeping the first spelling, then sorts
     * ignoring case; for example ["en", " EN", "de"] gives ["de", "en"].
     */
    fun selectionLanguages(modules: List<InstalledModule>): List<String> = modules
        .map { it.language.trim() }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase() }
        .sortedWith(String.CASE_INSENSITIVE_ORDER)

    // Missing fields are left out of the search.
    private fun searchFields(text: ModuleSelectionText): List<String> = listOfNotNull(
        text.abbreviation,
        text.language,
        text.languageCode,
        text.description
    )

    private fun comparator(
        tableState: ModuleSelectionTableState,
        textForModule: (InstalledModule) -> ModuleSelectionText
    ): Comparator<InstalledModule> {
        // Columns missing from the table state are appended in default order as tie-breakers.
        val normalizedOrder = (tableState.columnOrder + ModuleSelectionColumn.DEFAULT_ORDER).distinct()
        // Comparators are chained with then, so each later column only breaks ties left by earlier
        // ones. Appending DEFAULT_ORDER keeps the list non-empty, which reduce requires; for
        // example [LANGUAGE] becomes [LANGUAGE, ABBREVIATION, DESCRIPTION].
        return normalizedOrder
            .map { column -> comparator(column, textForModule) }
            .reduce { left, right -> left.then(right) }
    }

    /**
     * textForModule is called on both sides of every comparison, so it runs many times during a
     * single sort.
     */
    private fun comparator(
        column: ModuleSelectionColumn,
        textForModule: (InstalledModule) -> ModuleSelectionText
    ): Comparator<InstalledModule> = when (column) {
        ModuleSelectionColumn.ABBREVIATION -> Comparator { left, right ->
            String.CASE_INSENSITIVE_ORDER.compare(
                textForModule(left).abbreviation,
                textForModule(right).abbreviation
            )
        }
        ModuleSelectionColumn.LANGUAGE -> Comparator { left, right ->
            String.CASE_INSENSITIVE_ORDER.compare(
                textForModule(left).language,
                textForModule(right).language
            )
        }
        ModuleSelectionColumn.DESCRIPTION -> Comparator { left, right ->
            String.CASE_INSENSITIVE_ORDER.compare(
                textForModule(left).description,
                textForModule(right).description
            )
        }
    }
}
