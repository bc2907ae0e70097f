@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix for every item path below. It matches the directory that Res.readBytes and Res.getUri
 * prepend.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

@ResourceContentHash(1473450152)
internal val Res.drawable.fenvovan_mp: DrawableResource by lazy {
      // A single item with an empty qualifier set, so this file serves every configuration.
      DrawableResource("drawable:fenvovan_mp", setOf(
        ResourceItem(setOf(), "${MD}drawable/fenvovan_mp.png", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key omits the "drawable:" prefix used in the resource id.
  map.put("fenvovan_mp", Res.drawable.fenvovan_mp)
}
