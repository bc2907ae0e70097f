/*
 * Holds the composite modules screen data: modules, installed physical modules, book infos and a
 * loading flag, plus the nullable editor, book-set flow and pending-deletion abbreviation.
 */
package ua.fenvovan.mp.feature.module.composite

import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModule
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo

data class CompositeBibleModulesState(
    val modules: List<CompositeBibleModule> = emptyList(),
    val physicalModules: List<InstalledModule> = emptyList(),
    val bookInfos: List<BookSetBookInfo> = emptyList(),
    val loading: Boolean = false,
    val editor: CompositeBibleModuleEditorState? = null,
    val bookSetFlow: CompositeBibleBookSetFlow? = null,
    val pendingDeleteAbbreviation: String? = null,
) {
    /**
     * Adding requires loading to be finished and at least one physical module to be installed.
     */
    val canAdd: Boolean get() = !loading && physicalModules.isNotEmpty()
}
