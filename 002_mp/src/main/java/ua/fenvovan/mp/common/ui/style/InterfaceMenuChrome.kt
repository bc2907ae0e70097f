package ua.fenvovan.mp.common.ui.style

/** Chrome styles available for interface menus. */
enum class InterfaceMenuChrome { INTERFACE_PANEL }
