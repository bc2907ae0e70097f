/*
 * The appearance style screen has two modes, named SELECTION and EDIT.
 */
package ua.fenvovan.mp.feature.style

enum class AppearanceStyleScreenMode {
    SELECTION,
    EDIT
}
