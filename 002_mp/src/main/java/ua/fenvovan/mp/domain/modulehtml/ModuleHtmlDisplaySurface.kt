/*
 * Lists the two display surfaces, BALLOON and WINDOW.
 */
package ua.fenvovan.mp.domain.modulehtml

enum class ModuleHtmlDisplaySurface {
    BALLOON,
    WINDOW,
}
