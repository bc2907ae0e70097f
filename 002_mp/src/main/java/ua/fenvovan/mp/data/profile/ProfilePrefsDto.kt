package ua.fenvovan.mp.data.profile

import ua.fenvovan.mp.domain.bible.versification.VersificationMode
import ua.fenvovan.mp.domain.bible.versification.canonicalizeVersificationId

private const val LEGACY_NATIVE_PER_MODULE_NUMBERING = "native_per_module"

/**
 * Blank ids and the legacy "native_per_module" id become null. An id that does not canonicalize is
 * kept as given.
 */
fun String?.toDomainProfileId(): String? =
    this?.takeIf { it.isNotBlank() && it != LEGACY_NATIVE_PER_MODULE_NUMBERING }
        ?.let { raw -> canonicalizeVersificationId(raw) ?: raw }

/**
 * With no known mode, a non-null versificationId gives SAME_FOR_ALL. For example, a null mode with
 * id "x" gives SAME_FOR_ALL.
 */
fun resolveVersificationMode(
    modeRaw: String?,
    versificationId: String?,
): VersificationMode =
    when (modeRaw?.trim()?.lowercase()) {
        "module_keep_combined", "module_as_stored" -> VersificationMode.MODULE_KEEP_COMBINED
        "module_split_combined", "module_versification" -> VersificationMode.MODULE_SPLIT_COMBINED
        "same_for_all" -> VersificationMode.SAME_FOR_ALL
        else -> if (versificationId != null) VersificationMode.SAME_FOR_ALL else VersificationMode.MODULE_KEEP_COMBINED
    }

/**
 * Only the current names are written, never the alias names.
 */
fun VersificationMode.toDtoValue(): String =
    when (this) {
        VersificationMode.MODULE_KEEP_COMBINED -> "module_keep_combined"
        VersificationMode.MODULE_SPLIT_COMBINED -> "module_split_combined"
        VersificationMode.SAME_FOR_ALL -> "same_for_all"
    }
