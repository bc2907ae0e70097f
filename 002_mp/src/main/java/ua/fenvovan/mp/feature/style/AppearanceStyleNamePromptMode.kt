/*
 * Two modes, NEW and COPY, for the style name prompt.
 */
package ua.fenvovan.mp.feature.style

enum class AppearanceStyleNamePromptMode {
    NEW,
    COPY,
}
