/*
 * Declares two plural-string handles and a collector that stores both in a caller's map under
 * their bare keys. Each handle is built on first read from a key and a byte range inside the
 * shared compiled strings file. Reading them in the collector forces both lazy initializers to
 * run.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

internal val Res.plurals.module_management_extra_registry_modules_count: PluralStringResource by lazy { PluralStringResource("plurals:module_management_extra_registry_modules_count", "module_management_extra_registry_modules_count", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152923, 98))) }
/**
 * Begins one byte after the previous entry ends: 152923 + 98 + 1 = 153022.
 */
internal val Res.plurals.reading_plans_by_days: PluralStringResource by lazy { PluralStringResource("plurals:reading_plans_by_days", "reading_plans_by_days", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153022, 73))) }

@InternalResourceApi
internal fun _collectCommonMainPlurals0Resources(map: MutableMap<String, PluralStringResource>) {
  map.put("module_management_extra_registry_modules_count", Res.plurals.module_management_extra_registry_modules_count)
  map.put("reading_plans_by_days", Res.plurals.reading_plans_by_days)
}
