/*
 * Enumerates the three pages of the appearance style editor.
 */
package ua.fenvovan.mp.feature.style

enum class AppearanceStyleEditPage { INTERFACE, BIBLE, STUDY }
