package ua.fenvovan.mp.domain.bible

/** The requested book is absent from the Bible module. */
class BibleBookNotInModuleException(
  val moduleAbbreviation: String,
  val bookNumber: Int,
  cause: Throwable? = null,
) : RuntimeException("Bible module $moduleAbbreviation does not contain book $bookNumber.", cause)
