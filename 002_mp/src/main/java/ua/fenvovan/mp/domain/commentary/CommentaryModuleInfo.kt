/*
 * Wraps shared module info with a footnotes flag; the secondary constructor builds that info from
 * flat fields, and the getters read each field back from it.
 */
package ua.fenvovan.mp.domain.commentary

import ua.fenvovan.mp.domain.module.CommonModuleInfo

/**
 * Identity of a commentary module: the shared [common] module info plus the
 * commentary-specific [footnotes] flag.
 */
data class CommentaryModuleInfo(
  val common: CommonModuleInfo,
  val footnotes: Boolean = false,
) {
  /**
   * Arguments go to CommonModuleInfo by position, so their order must match its parameters.
   */
  constructor(
    abbreviation: String,
    description: String = "",
    detailedInfo: String = "",
    language: String = "",
    versificationId: String? = null,
    footnotes: Boolean = false,
  ) : this(CommonModuleInfo(abbreviation, description, detailedInfo, language, versificationId), footnotes)

  val abbreviation: String get() = common.abbreviation
  val description: String get() = common.description
  val detailedInfo: String get() = common.detailedInfo
  val language: String get() = common.language
  val versificationId: String? get() = common.versificationId
  /**
   * This constructor cannot set hyperlinkLanguages; CommonModuleInfo supplies it from the five
   * arguments.
   */
  val hyperlinkLanguages: List<String> get() = common.hyperlinkLanguages
}
