/*
 * Names the find command a request carries; NONE means no command.
 */
package ua.fenvovan.mp.feature.modulehtml

enum class ModuleHtmlFindAction {
    NONE,
    FIND,
    NEXT,
    PREVIOUS,
    CLEAR
}
