package ua.fenvovan.mp.domain.bible

/** The Bible module is not available. */
class BibleModuleNotAvailableException(
  val moduleAbbreviation: String,
  cause: Throwable? = null,
) : RuntimeException("Bible module $moduleAbbreviation is not available.", cause)
