/*
 * Carries one find command with its query; the defaults form an idle request.
 */
package ua.fenvovan.mp.feature.modulehtml

data class ModuleHtmlFindRequest(
    val query: String = "",
    val requestId: Long = 0L,
    val action: ModuleHtmlFindAction = ModuleHtmlFindAction.NONE
)
