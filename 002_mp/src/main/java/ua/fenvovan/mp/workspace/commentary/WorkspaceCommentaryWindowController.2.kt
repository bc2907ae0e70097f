package ua.fenvovan.mp.workspace.commentary

/** Delay before a commentary window is opened. */
private const val COMMENTARY_OPENING_DELAY_MS: Long = 200

/** Extra items added to the dictionary navigation history popup. */
private const val DICTIONARY_NAVIGATION_HISTORY_POPUP_ADDITIONAL_ITEMS_COUNT: Int = 1
