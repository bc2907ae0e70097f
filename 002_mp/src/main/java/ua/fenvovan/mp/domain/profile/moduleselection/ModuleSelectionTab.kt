package ua.fenvovan.mp.domain.profile.moduleselection

/** [ModuleSelectionPreferences.mode]: selection from the list or from a set. */
enum class ModuleSelectionTab { LIST, SET }
