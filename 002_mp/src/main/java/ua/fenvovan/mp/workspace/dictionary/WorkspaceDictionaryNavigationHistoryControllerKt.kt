package ua.fenvovan.mp.workspace.dictionary

/** Popup layout for dictionary paired-topic history uses one clear action before history entries. */
private const val DICTIONARY_NAVIGATION_HISTORY_POPUP_ADDITIONAL_ITEMS_COUNT = 1

private const val COMMENTARY_OPENING_DELAY_MS = 200L
