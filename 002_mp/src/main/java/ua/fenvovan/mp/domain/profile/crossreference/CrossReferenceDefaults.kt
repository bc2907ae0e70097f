package ua.fenvovan.mp.domain.profile.crossreference

/** uk: Значення за замовчуванням для параметрів перехресних посилань. */
val DEFAULT_CROSS_REFERENCES_SHOWN_IN_BIBLE_TEXT = listOf("RST-x")
