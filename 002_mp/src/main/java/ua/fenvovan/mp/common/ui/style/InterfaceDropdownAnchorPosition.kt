/*
 * Where an interface dropdown opens relative to its anchor.
 */
package ua.fenvovan.mp.common.ui.style

enum class InterfaceDropdownAnchorPosition { BELOW, ABOVE, AUTO, END }
